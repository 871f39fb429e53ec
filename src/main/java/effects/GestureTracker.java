package effects;

/**
 * Tracks touch input patterns (drags, directional swipes, taps) across
 * multiple active targets and reports per-target zone/direction flags
 * plus overall gesture classification for the screen.
 */
public final class GestureTracker {

	// State constants
	private static final int DRAG = 2;

	// All registered interactive targets (rectangles, joysticks, etc.)
	ChannelPool targets;

	// Result of the most recent gesture evaluation
	int resultX, resultY;
	// Anchor position (last position of a released pointer that did not drift)
	int anchorX, anchorY;
	// Last known position of the tracked pointer
	int lastX, lastY;
	// Whether the current drag has drifted far enough to be treated as a swipe
	int drifted;
	// Currently tracked pointer id (-1 if none)
	int pointerId;
	// Touch-down anchor position for the current gesture
	int downX, downY;
	// Gesture classification: -1 = none, 0 = hold or long move, 1 = tap near the touch-down point
	int state;
	// Timestamps for hold/swipe timing detection
	long pendingTime;
	long touchStartTime;

	public GestureTracker() {
		targets = null;
		resultX = 0; resultY = 0; anchorX = 0; anchorY = 0;
		lastX = 0; lastY = 0; drifted = 0; pointerId = 0; downX = 0; downY = 0; state = -1;
		pendingTime = 0; touchStartTime = 0;
		// The pool is built with this tracker passed in. reset() only rewinds cursor, so slots are
		// reused and addTarget must reinitialise every field it depends on.
		targets = new ChannelPool(this);
	}

	// Number of active tracked channels
	int getCount() { return targets.cursor; }

	// X coordinate for the given track slot (head position or last drag position)
	int getX(int i) { return targets.states[i].flag == DRAG ? targets.states[i].tails[0] : targets.states[i].heads[0]; }
	// Flag bits for track slot i. When i < 0, returns 0 (no channel).
	int getFlag(int i, int j) { return (i >= 0 ? targets.states[i].flags[j] : 0); }

	// Registers a new tracked zone and returns its slot index
	int addTarget(int x, int y, int w, int h, int trackType, int defaultFlag)
	{
		// addTarget writes at cursor without a bounds check, so callers must keep the number of
		// targets within the pool's states array.
		int idx = targets.cursor;
		targets.states[idx].depth = 0;
		targets.states[idx].counter = 0;

		// Set head position
		targets.states[idx].heads[0] = x;
		targets.states[idx].heads[1] = y;

		// Types 2, 3, 5, 6 and 7 use full width/height;
		// all other markers use half-dimensions.
		if (trackType == 7 || trackType == 5 || trackType == 2 || trackType == 3 || trackType == 6)
		{
			targets.states[idx].ends[0] = w;
			targets.states[idx].ends[1] = h;

			// Drag position to off-screen sentinel
			targets.states[idx].tails[0] = -100;
			targets.states[idx].tails[1] = -100;
		}
		else
		{
			// Half-dimensions: w>>1, h>>1
			targets.states[idx].ends[0] = w >> 1;
			targets.states[idx].ends[1] = h >> 1;
		}

		// Marker type
		targets.states[idx].flag = trackType;
		// Default key or direction for this marker
		targets.states[idx].buffer[0] = defaultFlag;
		// Clear track state
		targets.states[idx].rate = 0;
		targets.states[idx].index = 0;
		// Zero out the flags block (flags[0], flags[1], flags[2])
		targets.states[idx].flags[0] = 0;
		targets.states[idx].flags[1] = 0;
		targets.states[idx].flags[2] = 0;

		targets.cursor++;
		return idx;
	}

	// Resets the tracker (removes all registered channels)
	void reset()
	{
		targets.cursor = 0;
	}

	// Processes all screen pointers and evaluates hit tests against each channel.
	// Each channel is processed independently via a per-channel switch on its flag.
	void update(SlotTable touch)
	{
		// state and result are cleared on every call, so a classification is visible only during
		// the frame that produced it.
		state = -1;
		resultX = 0;
		resultY = 0;

		// Overall pointer tracking logic
		// If no pointer is active, check for new touches
		if (downX == 0 || downY == 0)
		{
			// Zero in downX or downY means no gesture is in progress, so a touch landing exactly
			// on x = 0 or y = 0 cannot start one. Clearing the anchor here means getAnchorX/Y
			// report a released point only until the next idle frame.
			pendingTime = 0;
			downX = 0;
			downY = 0;
			anchorX = 0;
			anchorY = 0;

			// Scan all touch pointers for an active finger
			for (int p = 0; p < 10; p++)
			{
				int pointerId = touch.keys[p];
				if (!touch.isActive(pointerId))
				{
					continue;
				}
				int idx = touch.findById(pointerId);
				if (idx < 0)
				{
					continue;
				}

				// Start of the 200 ms window that the tracking branch measures against.
				touchStartTime = System.currentTimeMillis();
				// The local pointerId shadows the field, so the field must be set through this.
				this.pointerId = pointerId;
				// A new gesture starts undrifted. Only a move of more than 20 px on either axis
				// sets drifted again.
				drifted = 0;
				downX = touch.x[idx];
				downY = touch.y[idx];
				break;
			}
		}
		else
		{
			// Tracking an existing pointer
			int finger = touch.findById(pointerId);

			// Pointer still down -> update drift state and last known position
			if (finger >= 0)
			{
				int xMoved = touch.x[finger];
				int yMoved = touch.y[finger];
				// Check if pointer has moved beyond a threshold (20 px)
				if (xMoved != 0 && yMoved != 0)
				{
					int dx = Math.abs(downX - xMoved);
					int dy = Math.abs(downY - yMoved);
					// Example: down at (100,100) and now at (125,105) gives dx = 25, which marks
					// the gesture as drifted.
					if (dx > 20 || dy > 20)
					{
						// Pointer has drifted - mark as swipe, clear anchor
						drifted = 1;
						anchorX = 0;
						anchorY = 0;
					}
				}
				// Update last known position
				lastX = touch.x[finger];
				lastY = touch.y[finger];
			}

			// Pointer lifted
			if (finger < 0 && pointerId >= 0)
			{
				// Released the tracked pointer
				this.pointerId = -1;
				// Save anchor only if pointer did not drift significantly
				if (drifted == 0)
				{
					anchorX = lastX;
					anchorY = lastY;
				}
			}
			// Hold/tap/swipe timing logic
			if (System.currentTimeMillis() - touchStartTime > 200)
			{
				// More than 200 ms since touch-down - stop tracking
				pointerId = -1;
				state = -1;
				if (drifted == 0)
				{
					// Held without drift -> report the touch-down position
					resultX = downX;
					resultY = downY;
					state = 0;
				}
				// Reset anchors for next touch
				downX = 0;
				downY = 0;
			}
			else
			{
				// Not yet past hold threshold - look for an active pointer
				for (int i = 0; i < 10; i++)
				{
					int pointerId = touch.keys[i];
					// Skip inactive slots
					if (!touch.isActive(pointerId))
					{
						continue;
					}
					int idx = touch.findById(pointerId);
					if (idx < 0)
					{
						continue;
					}

					// Stop tracking the pointer
					this.pointerId = -1;
					int xOffset = Math.abs(downX - touch.x[idx]);
					int yOffset = Math.abs(downY - touch.y[idx]);
					// Within 35 px of the touch-down point counts as a tap
					if (xOffset < 35 && yOffset < 35)
					{
						// Small movement -> direct tap
						resultX = touch.x[idx];
						resultY = touch.y[idx];
						state = 1;
					}
					else
					{
						// Larger movement -> report touch-down position unless drifted
						if (drifted == 0)
						{
							resultX = downX;
							resultY = downY;
						}
						state = 0;
					}
					// Reset anchors for next touch
					downX = 0;
					downY = 0;
					break;
				}
			}
		}

		// Process each channel individually with per-marker hit-test panels.
		for (int i = 0; i < targets.cursor; i++)
		{
			// flags[2] from the previous frame is kept so that a release can report in flags[1]
			// the last held value.
			int lastPressFlags = targets.states[i].flags[2];
			// Reset per-channel flags before re-evaluating
			targets.states[i].flags[0] = 0;
			targets.states[i].flags[1] = 0;
			targets.states[i].flags[2] = 0;
			// Skip channels whose index has bit 0x2 set
			if ((targets.states[i].index & 2) != 0)
			{
				continue;
			}

			switch (targets.states[i].flag)
			{
			case 1: // Joystick (dpad)
			{
				// Iterate pointers with a non-negative id
				boolean found = false;
				// Here the loop slot t is used directly to index x and y. Any non-negative key
				// counts as a pointer.
				for (int t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					if (pointerId < 0)
					{
						continue;
					}
					// Compute displacement from the joystick center
					double dx = (double) (touch.x[t] - 10) - targets.states[i].heads[0];
					double dy = (double) (touch.y[t] - 10) - targets.states[i].heads[1];
					int adx = Math.abs((int) dx);
					int ady = Math.abs((int) dy);
					// Check if within joystick bounds and beyond center dead zone
					if (targets.states[i].ends[0] > adx &&
					    targets.states[i].ends[0] > ady &&
					    (adx > 16 || ady > 16))
					{
						// Compute angle in degrees (atan2)
						int angle = (int) (Math.atan2(dy, dx) * 180.0 / Math.PI) + 90;
						if (angle < 0)
						{
							angle += 360;
						}
						targets.states[i].mode = angle;

						// left direction: 110 < angle < 260
						if (angle > 110 && angle < 260)
						{
							targets.states[i].flags[2] |= 2;
						}
						// right direction: angle > 300 || angle < 60
						if (angle > 300 || angle < 60)
						{
							targets.states[i].flags[2] |= 1;
						}
						// up direction: angle > 20 && angle < 160
						if (angle > 20 && angle < 160)
						{
							targets.states[i].flags[2] |= 8;
						}
						// down direction: angle > 200 && angle < 340
						if (angle > 200 && angle < 340)
						{
							targets.states[i].flags[2] |= 4;
						}

						targets.states[i].counter++;
						// No new press unless this is the first frame
						targets.states[i].flags[0] = 0;
						// Not pressed on previous frame
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].index |= 1;
							// Bump flags[0] with first direction
							targets.states[i].flags[0] = targets.states[i].flags[2];
						}
						found = true;
						break;
					}
				}
				// No pointer found hovering over this joystick
				if (!found)
				{
					// counter counts consecutive frames held and restarts at zero when no pointer
					// is found.
					targets.states[i].counter = 0;
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						// Release direction signaled via flags[1]
						targets.states[i].flags[1] = lastPressFlags;
					}
				}
				break;
			}
			case 2: // Drag
			{
				// Look for a pointer hovering over the drag area
				boolean found = false;
				for (int t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					if (pointerId < 0)
					{
						continue;
					}
					// Reset drag position to off-screen sentinel before checking
					targets.states[i].tails[0] = -100;
					targets.states[i].tails[1] = -100;

					// Pointer is inside the drag area bounds
					if (targets.states[i].heads[0] < touch.x[t] &&
					    targets.states[i].heads[0] + targets.states[i].ends[0] > touch.x[t] &&
					    targets.states[i].heads[1] < touch.y[t] &&
					    targets.states[i].heads[1] + targets.states[i].ends[1] > touch.y[t])
					{
						// Record dragged position
						targets.states[i].tails[0] = touch.x[t];
						targets.states[i].tails[1] = touch.y[t];

						// Mark as pressed
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].index |= 1;

							// Start of a new drag - record starting position
							targets.states[i].starts[0] = touch.x[t];
							targets.states[i].starts[1] = touch.y[t];
							// Reset direction accumulators (slots[0] and slots[2])
							targets.states[i].flags[2] = 0;
							targets.states[i].flags[0] = 0;
							// Reset direction snapshot
							targets.states[i].values[2] = 0;
						}
						else
						{
							// Already dragging - compute direction from start
							double dx = touch.x[t] - targets.states[i].starts[0];
							double dy = touch.y[t] - targets.states[i].starts[1];
							int adx = Math.abs((int) dx);
							int ady = Math.abs((int) dy);
							// Require more than 10 px movement to compute direction
							if (adx > 10 || ady > 10)
							{
								int angle = (int) (Math.atan2(dy, dx) * 180.0 / Math.PI) + 90;
								if (angle < 0)
								{
									angle += 360;
								}
								targets.states[i].mode = angle;

								// Clear the change notification before recomputing
								targets.states[i].flags[0] = 0;
								int dir = 0;
								// up: angle > 20 && angle < 160
								if (angle > 20 && angle < 160)
								{
									dir |= 8;
								}
								// left: angle > 110 && angle < 260
								if (angle > 110 && angle < 260)
								{
									dir |= 2;
								}
								// down: angle > 200 && angle < 340
								if (angle > 200 && angle < 340)
								{
									dir |= 4;
								}
								// right: angle > 300 || angle < 60
								if (angle > 300 || angle < 60)
								{
									dir |= 1;
								}
								// Compose new composite direction
								int nextFlags = dir;
								// Only notify if direction changed since last frame
								if (nextFlags != targets.states[i].values[2])
								{
									targets.states[i].flags[0] = nextFlags;
								}
								// Save direction for next-frame comparison
								targets.states[i].values[2] = nextFlags;
								// Store direction
								targets.states[i].flags[2] = nextFlags;
							}
						}

						targets.states[i].counter++;
						found = true;
						break;
					}
				}

				// No pointer found on this drag area
				if (!found)
				{
					targets.states[i].counter = 0;
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						// Signal "direction released"
						targets.states[i].flags[1] = lastPressFlags;
						// Reset drag start position
						targets.states[i].starts[0] = -65535;
						targets.states[i].starts[1] = -65535;
						// Reset current drag position
						targets.states[i].tails[0] = -100;
						targets.states[i].tails[1] = -100;
					}
				}
				break;
			}
			case 3: // Pinch zone
			{
				boolean straddle = false;
				for (int p = 0; p < 10; p++)
				{
					int pointerId = touch.keys[p];
					if (pointerId < 0)
					{
						continue;
					}
					// Pointer is inside the pinch zone bounds
					if (targets.states[i].heads[0] < touch.x[p] &&
					    targets.states[i].heads[0] + targets.states[i].ends[0] > touch.x[p] &&
					    targets.states[i].heads[1] < touch.y[p] &&
					    targets.states[i].heads[1] + targets.states[i].ends[1] > touch.y[p])
					{
						// Mark as pressed
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].index |= 1;
							// Record start position
							targets.states[i].starts[0] = touch.x[p];
							targets.states[i].starts[1] = touch.y[p];
							// Reset step counter and axis. -1 means not yet
							// established; later a +/- difference resolves the axis.
							targets.states[i].position = 0;
							targets.states[i].length = -1;
							// Reset direction accumulators
							targets.states[i].flags[2] = 0;
							targets.states[i].flags[0] = 0;
							// Record last pointer position
							targets.states[i].steps[0] = touch.x[p];
							targets.states[i].steps[1] = touch.y[p];
							// Reset pinch offset distance
							targets.states[i].offset = 0;
						}
						else
						{
							// Already pinching - track the established direction
							// Axis not yet resolved (-1).
							if (targets.states[i].length < 0)
							{
								// Check X vs Y separation from start position
								if (Math.abs(touch.x[p] - targets.states[i].starts[0]) >
								    Math.abs(touch.y[p] - targets.states[i].starts[1]))
								{
									// Horizontal motion
									if (targets.states[i].starts[0] + 5 < touch.x[p])
									{
										// Right-pinch axis
										targets.states[i].length = 2;
									}
									else if (targets.states[i].starts[0] - 5 > touch.x[p])
									{
										// Left-pinch axis
										targets.states[i].length = 3;
									}
								}
								else if (targets.states[i].starts[1] + 5 < touch.y[p])
								{
									// Vertical motion
									// Down-pinch axis
									targets.states[i].length = 0;
								}
								else if (targets.states[i].starts[1] - 5 > touch.y[p])
								{
									// Up-pinch axis
									targets.states[i].length = 1;
								}
							}

							// Increment pinch step-counter. On the 10th step
							// the gesture is closed (length = 255).
							targets.states[i].position++;
							if (targets.states[i].position == 10)
							{
								targets.states[i].length = 255;
							}

							// Resolve pinch axis → fill direction accumulators
							if (targets.states[i].length >= 0 && targets.states[i].length != 255)
							{
								switch (targets.states[i].length)
								{
								case 0:
									// Downward pinch
									if (targets.states[i].starts[0] - 35 < touch.x[p] &&
									    targets.states[i].starts[0] + 25 > touch.x[p] &&
									    targets.states[i].starts[1] + 50 < touch.y[p])
									{
										// A bit is set only where the same bit of depth is clear.
										// depth is 0 after addTarget.
										targets.states[i].flags[2] |= ~targets.states[i].depth & 1;
										// Close the gesture (255 = done)
										targets.states[i].length = 255;
										// offset is start minus current, so it is negative for
										// downward and rightward pinches and positive for upward
										// and leftward ones.
										targets.states[i].offset = targets.states[i].starts[1] - touch.y[p];
									}
									break;
								case 1:
									// Upward pinch
									if (targets.states[i].starts[0] - 35 < touch.x[p] &&
									    targets.states[i].starts[0] + 25 > touch.x[p] &&
									    targets.states[i].starts[1] - 50 > touch.y[p])
									{
										targets.states[i].flags[2] |= ~targets.states[i].depth & 2;
										targets.states[i].length = 255;
										targets.states[i].offset = targets.states[i].starts[1] - touch.y[p];
									}
									break;
								case 2:
									// Right-facing pinch
									if (targets.states[i].starts[1] - 25 < touch.y[p] &&
									    targets.states[i].starts[1] + 35 > touch.y[p] &&
									    targets.states[i].starts[0] + 50 < touch.x[p])
									{
										targets.states[i].flags[2] |= ~targets.states[i].depth & 4;
										targets.states[i].length = 255;
										targets.states[i].offset = targets.states[i].starts[0] - touch.x[p];
									}
									break;
								case 3:
									// Left-facing pinch
									if (targets.states[i].starts[1] - 25 < touch.y[p] &&
									    targets.states[i].starts[1] + 35 > touch.y[p] &&
									    targets.states[i].starts[0] - 50 > touch.x[p])
									{
										targets.states[i].flags[2] |= ~targets.states[i].depth & 8;
										targets.states[i].length = 255;
										targets.states[i].offset = targets.states[i].starts[0] - touch.x[p];
									}
									break;
								}
								// Record latest pointer position
								targets.states[i].steps[0] = touch.x[p];
								targets.states[i].steps[1] = touch.y[p];
							}
						}

						targets.states[i].counter++;
						straddle = true;
						break;
					}
				}

				// No pointer found on this pinch zone
				if (!straddle)
				{
					targets.states[i].counter = 0;
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						// Signal "direction released"
						targets.states[i].flags[1] = lastPressFlags;
					}
				}
				break;
			}
			case 4: // Rectangular touch area
			{
				// Hit-test an area centered at heads[0], heads[1]. flags[2]
				// gets the channel's buffer[0] (key/mask) on press.
				boolean found = false;

				// Iterate touch pointers
				for (int t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					if (pointerId < 0)
					{
						continue;
					}
					// Compute hit test: abs(heads - pos)
					int dx = Math.abs(targets.states[i].heads[0] - touch.x[t]);
					int dy = Math.abs(targets.states[i].heads[1] - touch.y[t]);
					// Within the rectangular bounds?
					if (targets.states[i].ends[0] > dx && targets.states[i].ends[0] > dy)
					{
						// Pressed this frame - store the channel's buffer[0]
						// in the held-key slot.
						targets.states[i].flags[2] = targets.states[i].buffer[0];
						// Reset pressed-key slot at the top of each press frame
						targets.states[i].flags[0] = 0;
						targets.states[i].counter++;
						found = true;
						// Signal "key pressed" on first press
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].index |= 1;
							// Signal the direction of the press
							targets.states[i].flags[0] = targets.states[i].buffer[0];
						}
						break;
					}
				}

				// Released zone
				if (!found)
				{
					// Reset press counter
					targets.states[i].counter = 0;
					// On release, signal the key released.
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						targets.states[i].flags[1] = targets.states[i].buffer[0];
					}
				}
				break;
			}
			case 5: // Tilt L
			{
				// Unlike the other cases, tails here holds the offset from heads rather than the
				// absolute point.
				int t = 0;
				boolean inside = false;
				for (t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					// Skip pointers with a negative id
					if (pointerId < 0)
					{
						continue;
					}
					// Reset tilt position to off-screen sentinel before check
					targets.states[i].tails[0] = -100;
					targets.states[i].tails[1] = -100;

					// Pointer hovering over a tilt zone.
					if (targets.states[i].heads[0] < touch.x[t] &&
					    targets.states[i].heads[0] + targets.states[i].ends[0] > touch.x[t] &&
					    targets.states[i].heads[1] < touch.y[t] &&
					    targets.states[i].heads[1] + targets.states[i].ends[1] > touch.y[t])
					{
						inside = true;
						// Record tilt offset relative to heads
						targets.states[i].tails[0] = touch.x[t] - targets.states[i].heads[0];
						targets.states[i].tails[1] = touch.y[t] - targets.states[i].heads[1];
						// Set slot[2] to the channel's key
						targets.states[i].flags[2] = targets.states[i].buffer[0];

						// Rising edge: cache in slot[0].
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].index |= 1;
							targets.states[i].flags[0] = targets.states[i].buffer[0];
						}

						targets.states[i].counter++;
						break;
					}
				}

				// No pointer on tilt
				if (!inside)
				{
					targets.states[i].counter = 0;
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						// Inactive state - signal "key released" in slots[1].
						targets.states[i].flags[1] = targets.states[i].buffer[0];
					}
				}
				break;
			}
			case 6: // Balance
			{
				// Balance markers: heads position + size → on release, set slot[2]
				// to buffer[N] based on counter range
				boolean balanced = false;
				for (int t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					// Skip pointers with a negative id
					if (pointerId < 0)
					{
						continue;
					}
					// Reset tilt offset before hit-test
					targets.states[i].tails[0] = -100;
					targets.states[i].tails[1] = -100;

					if (targets.states[i].heads[0] < touch.x[t] &&
					    targets.states[i].heads[0] + targets.states[i].ends[0] > touch.x[t] &&
					    targets.states[i].heads[1] < touch.y[t] &&
					    targets.states[i].heads[1] + targets.states[i].ends[1] > touch.y[t])
					{
						// Record tilt offset
						targets.states[i].tails[0] = touch.x[t] - targets.states[i].heads[0];
						targets.states[i].tails[1] = touch.y[t] - targets.states[i].heads[1];

						// Increment press counter
						targets.states[i].counter++;
						balanced = true;
						// Rising edge: store offset as reference if first press
						if ((targets.states[i].index & 1) == 0)
						{
							targets.states[i].starts[0] = touch.x[t] - targets.states[i].heads[0];
							targets.states[i].starts[1] = touch.y[t] - targets.states[i].heads[1];
							targets.states[i].index |= 1;
						}
						break;
					}
				}

				// No pointer balancing
				if (!balanced)
				{
					// Inactive state
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						// Falling edge: pick direction based on press counter
						if (targets.states[i].counter >= 0 && targets.states[i].counter <= 5)
						{
							targets.states[i].flags[2] = targets.states[i].buffer[0];
						}
						else if (targets.states[i].counter >= 6 && targets.states[i].counter <= 10)
						{
							targets.states[i].flags[2] = targets.states[i].buffer[1];
						}
						else if (targets.states[i].counter >= 11 && targets.states[i].counter <= 15)
						{
							targets.states[i].flags[2] = targets.states[i].buffer[2];
						}
						else if (targets.states[i].counter >= 16 && targets.states[i].counter <= 20)
						{
							targets.states[i].flags[2] = targets.states[i].buffer[3];
						}
						else if (targets.states[i].counter >= 21)
						{
							targets.states[i].flags[2] = targets.states[i].buffer[4];
						}

						// Mirror into slots[0] for upstream consumer.
						targets.states[i].flags[0] = targets.states[i].flags[2];
					}
					// Reset press counter
					targets.states[i].counter = 0;
					// Reset reference offset
					targets.states[i].starts[0] = -65535;
					targets.states[i].starts[1] = -65535;
				}
				break;
			}
			case 7: // Double tap
			{
				boolean hit = false;
				for (int t = 0; t < 10; t++)
				{
					int pointerId = touch.keys[t];
					// Skip pointers with a negative id
					if (pointerId < 0)
					{
						continue;
					}
					// Only the first pointer with a non-negative id is evaluated
					boolean inside = targets.states[i].heads[0] < touch.x[t] &&
					    targets.states[i].heads[0] + targets.states[i].ends[0] > touch.x[t] &&
					    targets.states[i].heads[1] < touch.y[t] &&
					    targets.states[i].heads[1] + targets.states[i].ends[1] > touch.y[t];
					hit = inside;

					// rate 0 means idle and 1 means waiting for a second tap. The first tap sets
					// index bit 1, so case 1 can match only after a frame with no hit has cleared
					// it.
					switch (targets.states[i].rate)
					{
					// Touch down on the zone after idle
					case 0:
						if (inside)
						{
							// Reset tap position before recording new position
							targets.states[i].tails[0] = -100;
							targets.states[i].tails[1] = -100;

							// Record first tap position
							targets.states[i].tails[0] = touch.x[t];
							targets.states[i].tails[1] = touch.y[t];
							targets.states[i].rate = 1;
							targets.states[i].index |= 1;
						}
						break;

					// Waiting for the second tap
					case 1:
						// Second touch within 10 px of the first tap
						if ((targets.states[i].index & 1) == 0 &&
						    touch.x[t] < targets.states[i].tails[0] + 10 &&
						    touch.x[t] > targets.states[i].tails[0] - 10 &&
						    touch.y[t] < targets.states[i].tails[1] + 10 &&
						    touch.y[t] > targets.states[i].tails[1] - 10)
						{
							// Set slot[2] first, then cache to slot[0] on rising edge.
							targets.states[i].flags[2] = targets.states[i].buffer[0];
							if ((targets.states[i].index & 1) == 0)
							{
								targets.states[i].index |= 1;
								targets.states[i].flags[0] = targets.states[i].buffer[0];
								targets.states[i].counter = 0;
								targets.states[i].rate = 0;
								// Clearing hit makes the release code below clear index bit 1 in
								// this same frame.
								hit = false;
							}
						}
						break;
					}
					break;
				}

				// Released zone / outside tap bounds
				if (!hit)
				{
					// While waiting for the second tap, give up after more than 10 frames
					if (targets.states[i].rate != 0)
					{
						targets.states[i].counter++;
						if (targets.states[i].counter > 10)
						{
							targets.states[i].counter = 0;
							targets.states[i].rate = 0;
						}
					}

					// Pressed -> released
					if ((targets.states[i].index & 1) != 0)
					{
						targets.states[i].index &= ~1;
						targets.states[i].flags[1] = targets.states[i].buffer[0];
					}
				}
				break;
			}
			}
		}
	}

	// Returns the anchor X of the most recently active pointer
	int getAnchorX() { return anchorX; }

	// Y coordinate for the given track slot
	int getY(int i) { return targets.states[i].flag == DRAG ? targets.states[i].tails[1] : targets.states[i].heads[1]; }

	// Returns the anchor Y of the most recently active pointer
	int getAnchorY() { return anchorY; }

	// Returns the current gesture state classification
	int getState() { return state; }

	// Returns the resolved tap/swipe X coordinate
	int getResultX() { return resultX; }

	// Returns the resolved tap/swipe Y coordinate
	int getResultY() { return resultY; }
}
