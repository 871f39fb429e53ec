package effects;

/**
 * Polls its track's busy flag every 10 ms, plays the chosen buffer to completion, then clears the
 * flag.
 */
class TrackPlayer implements Runnable
{
	private boolean stop;
	private int index;
	final SoundManager owner;
	
	TrackPlayer(SoundManager a_owner)
	{
		this.owner = a_owner;
		this.stop = false; 
		this.index = -1;
	}
	public void stop()
	{
		this.stop = true;
	}
	public void setTrackIndex(int a_trackIndex)
	{
		this.index = a_trackIndex;
	}
	
	 @Override
	 public void run()
	 {	
		 while (stop == false)
		 {	
			boolean wroteBuffer = false;
			// Check to see if we need to start playing a track
			if (this.owner.trackBusy[this.index] == 1)
			{
				this.owner.tracks[this.index].setStereoVolume(this.owner.volume, this.owner.volume);
				this.owner.tracks[this.index].play();
				// Raw data is written whole; otherwise the first 44 bytes are skipped as a header.
				if (FormatConstants.rawSoundData == true)
				{
					this.owner.tracks[this.index].write(this.owner.soundBuffers[this.owner.trackBufferIndex[this.index]],
							0,
							this.owner.soundBuffers[this.owner.trackBufferIndex[this.index]].length);
				}
				else
				{
					this.owner.tracks[this.index].write(this.owner.soundBuffers[this.owner.trackBufferIndex[this.index]],
							44,
							this.owner.soundBuffers[this.owner.trackBufferIndex[this.index]].length - 44);
				}
				// The write blocks in stream mode, so the stop that follows does not cut the sound
				// short.
				this.owner.tracks[this.index].flush();
				this.owner.tracks[this.index].stop();
				wroteBuffer = true;
			}
			try 
			{
				// Sleep for 10 millis to reduce CPU usage
 				Thread.sleep(10);
				// Mark the track free so the next buffer can be played
				if (wroteBuffer)
				{			 		 
					this.owner.trackBusy[this.index] = 0;
				}
			}
			catch (InterruptedException e) 
			{
				break;
			}
		 } 
	 } 
};
