/*
 * Unit tests for the touch layer, with no Android involved. SlotTable keeps per-contact positions
 * fed by update(x, y, mode, id): mode 1 adds a contact and mode 0 moves one. Each
 * GestureTracker.update call reads that table once and acts as one frame. Targets made with
 * addTarget(x, y, w, h, kind, key) are checked one kind per test through getFlag(target, slot).
 */
package effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty table and
	 * tracker.
	 */
	private final SlotTable touches = new SlotTable();
	private final GestureTracker tracker = new GestureTracker();

	@Test
	public void slotTableTracksContactsMovesAndReleases() {
		// A contact at (10, 20) moves to (15, 18). dx and deltaX are 15 - 10 = 5, and dy is 18 -
		// 20 = -2.
		touches.update(10, 20, 1, 5);
		touches.update(15, 18, 0, 5);
		final int slot = touches.findById(5);
		assertEquals(5, touches.dx[slot]);
		assertEquals(-2, touches.dy[slot]);
		assertEquals(5, touches.deltaX[slot]);
		assertFalse("a move is no new contact", touches.isActive(5));

		// Ids 10 to 19 add ten contacts to id 5. The table holds ten, so id 19, the eleventh, gets
		// no slot.
		for (int id = 10; id < 20; id++) touches.update(id, id, 1, id);
		assertEquals("the eleventh contact is dropped", -1, touches.findById(19));
		// Releasing id 5 zeroes its position and frees its slot. The next new contact, id 19, must
		// take that same slot.
		touches.release(5);
		assertEquals(0, touches.getX(5));
		touches.update(1, 2, 1, 19);
		assertEquals(slot, touches.findById(19));
		touches.clearModes();
		assertFalse(touches.isActive(19));
	}

	@Test
	public void aHoldWithoutDriftReportsTheTouchDownPoint() {
		touches.update(100, 100, 1, 0);
		tracker.update(touches);
		touches.update(110, 105, 0, 0);
		// Moving the start time back 300 ms makes the touch old enough without waiting. A drift of
		// (10, 5) must still count as a hold, so state 0 and the touch-down x of 100 are reported.
		tracker.touchStartTime -= 300;
		tracker.update(touches);
		assertEquals(0, tracker.getState());
		assertEquals(100, tracker.getResultX());
	}

	@Test
	public void aDriftedGestureReportsNoPointAndALiftKeepsTheAnchor() {
		touches.update(100, 100, 1, 0);
		tracker.update(touches);
		// A 50 px drift before the time passes must mark the gesture as moved, giving state -1.
		touches.update(150, 100, 0, 0);
		tracker.update(touches);
		tracker.touchStartTime -= 300;
		tracker.update(touches);
		assertEquals(-1, tracker.getState());

		touches.update(60, 60, 1, 1);
		tracker.update(touches);
		touches.update(62, 61, 0, 1);
		tracker.update(touches);
		// After the lift, the anchor must hold the last moved point (62, 61), not the touch-down
		// point.
		touches.release(1);
		tracker.update(touches);
		assertEquals(62, tracker.getAnchorX());
		assertEquals(61, tracker.getAnchorY());
	}

	@Test
	public void rectangleReportsPressHoldAndRelease() {
		// Rectangle, kind 4, key 7. The first frame inside reports 7 in slot 0, the next frame
		// moves it to slot 2, and the frame after release sets slot 1.
		final int rect = tracker.addTarget(100, 100, 40, 40, 4, 7);
		touches.update(105, 110, 1, 0);
		tracker.update(touches);
		assertEquals(7, tracker.getFlag(rect, 0));
		tracker.update(touches);
		assertEquals(0, tracker.getFlag(rect, 0));
		assertEquals(7, tracker.getFlag(rect, 2));
		touches.release(0);
		tracker.update(touches);
		assertEquals(7, tracker.getFlag(rect, 1));
	}

	@Test
	public void joystickAndDragGiveDirections() {
		final int stick = tracker.addTarget(100, 100, 100, 100, 1, 0);
		final int drag = tracker.addTarget(300, 0, 200, 200, 2, 0);
		// (140, 110) lies 40 right of and 10 below the stick's (100, 100). The test expects code 8
		// for it.
		touches.update(140, 110, 1, 0);
		touches.update(350, 50, 1, 1);
		tracker.update(touches);
		assertEquals(8, tracker.getFlag(stick, 0));
		assertEquals(350, tracker.getX(drag));
		// Moving the drag contact from y 50 to y 90 must read as direction 2.
		touches.update(350, 90, 0, 1);
		tracker.update(touches);
		assertEquals("left", 2, tracker.getFlag(drag, 0));
		touches.release(0);
		touches.release(1);
		tracker.update(touches);
		assertEquals(8, tracker.getFlag(stick, 1));
		// On release the drag must report its stored values[2], and its x must reset to -100.
		assertEquals(tracker.targets.states[drag].values[2], tracker.getFlag(drag, 1));
		assertEquals(-100, tracker.getX(drag));
	}

	@Test
	public void pinchResolvesItsAxisAndCloses() {
		// A vertical spread from (100, 100) to (100, 160) must resolve to axis 1, with offset 100
		// - 160 = -60 and length 255.
		final int pinch = tracker.addTarget(0, 0, 300, 300, 3, 0);
		touches.update(100, 100, 1, 0);
		tracker.update(touches);
		touches.update(100, 160, 0, 0);
		tracker.update(touches);
		assertEquals(1, tracker.getFlag(pinch, 2));
		assertEquals(255, tracker.targets.states[pinch].length);
		assertEquals(-60, tracker.targets.states[pinch].offset);
	}

	@Test
	public void tiltAndBalanceReportTheirKeys() {
		final int tilt = tracker.addTarget(0, 0, 100, 100, 5, 3);
		final int balance = tracker.addTarget(200, 0, 100, 100, 6, 20);
		// Seeding buffer[1] with 21 gives the balance a second key besides 20. Holding for seven
		// frames must pick 21 on release.
		tracker.targets.states[balance].buffer[1] = 21;
		touches.update(30, 40, 1, 0);
		touches.update(250, 50, 1, 1);
		for (int frame = 0; frame < 7; frame++) tracker.update(touches);
		// The tilt key may sit in either the press slot or the hold slot, so the two are ORed.
		// tails[0] must record the touch x of 30.
		assertEquals(3, tracker.getFlag(tilt, 0) | tracker.getFlag(tilt, 2));
		assertEquals(30, tracker.targets.states[tilt].tails[0]);
		touches.release(1);
		tracker.update(touches);
		assertEquals("seven frames held pick the second key", 21, tracker.getFlag(balance, 0));
	}

	@Test
	public void doubleTapNeedsASecondTapNearTheFirst() {
		final int zone = tracker.addTarget(0, 0, 100, 100, 7, 9);
		touches.update(50, 50, 1, 0);
		tracker.update(touches);
		touches.release(0);
		tracker.update(touches);
		assertEquals(0, tracker.getFlag(zone, 0));
		// The second tap lands 2 px from the first. That is near enough to report key 9 and reset
		// rate to 0.
		touches.update(52, 48, 1, 0);
		tracker.update(touches);
		assertEquals(9, tracker.getFlag(zone, 0));
		assertEquals(0, tracker.targets.states[zone].rate);
	}

	@Test
	public void aDisabledTargetIsSkipped() {
		final int rect = tracker.addTarget(100, 100, 40, 40, 4, 7);
		// Setting bit 2 in index must disable the target, so a touch on its corner gives no hold
		// flag. A target index of -1 must read as 0 rather than throw.
		tracker.targets.states[rect].index |= 2;
		touches.update(100, 100, 1, 0);
		tracker.update(touches);
		assertEquals(0, tracker.getFlag(rect, 2));
		assertTrue(tracker.getFlag(-1, 0) == 0);
	}
}
