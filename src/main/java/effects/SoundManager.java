/*
 * Plays three kinds of audio behind the shared getInstance object. Up to 20 Ogg assets go through
 * a SoundPool, raw 16-bit mono buffers through three streaming AudioTracks, and music through one
 * MediaPlayer. playBuffer only picks a stopped track and sets its trackBusy entry. The TrackPlayer
 * thread polling that track then writes the buffer and clears the flag. Pool, tracks and threads
 * are created lazily, and release tears them down.
 */
package effects;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public final class SoundManager implements MediaPlayer.OnCompletionListener {
	private final int trackCount = 3;
	private final int maxSounds = 20;
	AudioTrack[] tracks = null;
	private int nextTrack = 0;
	private int bufferCount = 0;
	/**
	 * Written by playBuffer and read by the TrackPlayer threads, which reset trackBusy to 0 after
	 * writing.
	 */
	int[] trackBufferIndex = new int[trackCount];
	int[] trackBusy = new int[trackCount];
	private TrackPlayer[] trackRunners = new TrackPlayer[trackCount];
	/**
	 * One volume shared by all tracks; each playBuffer call overwrites it.
	 */
	float volume = 1f;

	private MediaPlayer musicPlayer = null;
	private int lastStreamId = -1;

	private Thread[] trackThreads = new Thread[trackCount];

	private static SoundManager instance = null;

	private SoundPool soundPool = null;
	private HashMap soundIds = null;
	private int soundCount = 0;   

// Individual sound effects
	byte[][] soundBuffers = new byte[maxSounds * 2][];

	public SoundManager() {
	}

	/**
	 * Scans round-robin from nextTrack modulo 3 and returns the first idle, stopped, initialized
	 * track, or -1. For example, nextTrack 4 checks tracks 1, 2, then 0; nextTrack advances only
	 * on success.
	 */
	private int findFreeTrack() {
		int v_trackIndex = -1;
		if (tracks != null) {
			for (int i = 0; i < tracks.length; i++) {
				int v_index = (nextTrack + i) % trackCount ; 
				if ((tracks[v_index] == null) || (trackBusy[v_index] != 0)) {
					continue;
				}	
				if (tracks[v_index].getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					continue;
				}
				if ((tracks[v_index].getPlayState() == AudioTrack.PLAYSTATE_PLAYING) ||
						((tracks[v_index].getState() != AudioTrack.STATE_INITIALIZED ) &&
								(tracks[v_index].getState() != AudioTrack.STATE_NO_STATIC_DATA)))
				{
					continue;
				}
				v_trackIndex = v_index;
				nextTrack++;
				break;
			}
		}
		return v_trackIndex;
	}

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			soundIds.clear();
			soundIds = null;
		}
		soundCount = 0;
		lastStreamId = -1;

		if (musicPlayer != null) {
			stopMusic();
			musicPlayer.release();
			musicPlayer = null;
		}
		// Runner threads are stopped and joined before the tracks are released, so none writes to
		// a released AudioTrack.
		for (int i = 0; i < trackCount; i++) { 
			try {
				if (trackThreads[i] != null) {
					trackRunners[i].stop();
					trackThreads[i].join();
				}
			} 
			catch (Exception e) {
			}
			trackRunners [i] = null;
			trackThreads[i] = null;
		}
		try {
			Thread.sleep(20);
		} 
		catch (InterruptedException e) {
		}
		if (tracks != null) {
			stopTracks();
			for (int i = 0; i < tracks.length; i++) {
				trackBusy[i] = 0;
				if (tracks[i] != null) {
					tracks[i].release();
					tracks[i] = null;
				}
			}
			// With tracks null again, the next addSoundBuffer recreates tracks and threads.
			// soundBuffers and bufferCount are left unchanged.
			tracks = null;
		}
	}

	public int loadSound(Context a_sfxContext, String a_asset) {
		int v_result = -1;

		if (soundCount >= maxSounds) {
			return v_result;
		}
		try {
			// The returned id is the slot index, 0 to 19, used by playPoolSound. On failure
			// soundCount is not advanced, so the slot is reused.
			v_result = soundCount;
			if (soundPool == null) {
				soundPool = new SoundPool(maxSounds, 3, 80);
			}
			if (soundIds == null) {
				soundIds = new HashMap();
			}
			AssetFileDescriptor v_assetFileDescriptor = a_sfxContext.getAssets().openFd(a_asset + ".ogg");
			soundIds.put(soundCount, soundPool.load(v_assetFileDescriptor.getFileDescriptor(), v_assetFileDescriptor.getStartOffset(), v_assetFileDescriptor.getLength(), 1));
			v_assetFileDescriptor.close();
			soundCount++;
		} catch (Exception ex) {
			ex.printStackTrace();
			v_result = -1;
		}
		return v_result;
	}

	public int addSoundBuffer(Context a_buffContext, byte[] a_buffer) {
		int v_result = -1;

		try {
			if (tracks == null) {
				int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				tracks = new AudioTrack[trackCount];
				for (int i = 0; i < tracks.length; i++) 
				{
					tracks[i] = new AudioTrack(AudioManager.STREAM_MUSIC,
							22050,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minBufferSize,
							AudioTrack.MODE_STREAM);
				}

				// Each track gets its own runner thread, which polls trackBusy at its index until
				// stopped.
				for (int i = 0; i < trackCount; i++) {
					if (trackRunners[i] == null) {
						trackRunners[i] = new TrackPlayer(this);
					}
					trackRunners[i].setTrackIndex(i);
					trackThreads[i] = new Thread(trackRunners[i]);
					trackThreads[i].start();	
				}
			} 
			// Up to 40 buffers fit; one more throws inside the try and returns -1 without
			// advancing bufferCount. The return value is the new count, one more than the index
			// playBuffer expects.
			soundBuffers[bufferCount] = a_buffer;
			v_result = ++bufferCount;
		} catch (Exception ex) {
			Log.e("SoundEffect", "233:" + ex);
			v_result = -1;
		}
		return v_result;
	}

	public void playBuffer(int a_buffer, float a_vol) {

		if ((a_buffer >= bufferCount) || (soundBuffers[a_buffer] == null)) {
			return;
		}
		int v_track = findFreeTrack();
		if (v_track < 0) {
			return;
		}
		volume = a_vol;
		// If all three tracks are busy, the request was already dropped above.
		trackBufferIndex[v_track] = a_buffer;
		trackBusy[v_track] = 1;
	}

	public void playMusic(Context a_musicContext, String 
	a_asset, float a_vol, boolean a_looping) {
		
		synchronized(this) { 
			// Only one music stream exists, since any current player is stopped and released
			// first. The lock keeps two playMusic calls from interleaving this swap.
			if (musicPlayer != null) {
				if (musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
				musicPlayer.release();
				musicPlayer = null;
			}
			musicPlayer = new MediaPlayer();
			try {
				AssetFileDescriptor v_afd = a_musicContext.getAssets().openFd(a_asset + ".ogg");
				musicPlayer.setDataSource(v_afd.getFileDescriptor(), 
						v_afd.getStartOffset(),
						v_afd.getLength());
				v_afd.close();
				musicPlayer.prepare();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Without its asset the player cannot start, so it is released.
				musicPlayer.release();
				musicPlayer = null;
				return;
			}

			musicPlayer.setVolume(a_vol, a_vol);
			musicPlayer.setLooping(a_looping);
			musicPlayer.start();
			musicPlayer.setOnCompletionListener(this);
		}
	}

	@Override
	public void onCompletion(MediaPlayer a_mp) {
	}

	public void clearBuffers() {
		for (int i = 0; i < soundBuffers.length; i++) {
			soundBuffers[i] = null;
		}
		bufferCount = 0;
	}

	/**
	 * Plays at priority 1, with no loop and normal rate, keeping the stream id in lastStreamId.
	 */
	public void playPoolSound(int a_sound, float a_vol) {
		if (a_sound < 0 || a_sound >= soundCount) {
			return;
		}
		if (soundPool != null) {
			lastStreamId = soundPool.play(((Integer) soundIds.get(a_sound)).intValue(),	a_vol, a_vol, 1, 0, 1f);
		}
	}
	
	public void stopTracks() {
		if (tracks != null) {
			for (int i = 0; i < tracks.length; i++) 
			{
				if (tracks[i] != null) {
					if (tracks[i].getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						tracks[i].stop();
					}
				}
			}
		}
	}
	
	/**
	 * Resumes the music player where stopMusic or a pause left it.
	 */
	public void resumeMusic() {
		if (musicPlayer != null && !musicPlayer.isPlaying()) {
			try {
				// A stopped player must be prepared again; a paused one refuses and just starts.
				musicPlayer.prepare();
			} catch (Exception ex) {
			}
			musicPlayer.start();
		}
	}

	/**
	 * Stops but keeps the player, so resumeMusic can prepare and start it again; release frees it.
	 */
	public void stopMusic() {
		if (musicPlayer != null)
		{
			if (musicPlayer.isPlaying()) {
				musicPlayer.stop();
			} 
		}
	}
}
