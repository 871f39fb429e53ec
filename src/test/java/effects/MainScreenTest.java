/*
 * Tests the Primary activity under Robolectric: its window setup, how lifecycle calls, the back
 * key, low memory and touches reach the shared AppState and its Board, and how results from
 * screens it starts change the state and the music. The Board's grants are checked live and again
 * after destroying and relaunching, to show which of them are stored.
 */
package effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldetro.apk.Primary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<Primary> controller;
	private Primary primary;
	private AppState state;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(Primary.class).setup();
		primary = controller.get();
		state = AppContext.getState();
	}

	private InputHandler view() {
		// The game view is the content frame's first child; touches are dispatched to it directly.
		return (InputHandler) ((ViewGroup) primary.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launchShowsTheGameViewInLandscapeFullScreen() {
		final int flags = primary.getWindow().getAttributes().flags;
		assertNotNull(view());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, primary.getRequestedOrientation());
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(primary, state.context);
		assertNotNull(state.getBoard());
		assertNotNull(BaseApplication.engine);
		assertNotNull(SpriteBatch.getInstance());
	}

	@Test
	public void lifecycleReachesTheViewAndTheState() {
		controller.pause().stop();
		assertFalse("stop halts the view", state.running);
		state.dirty = true;
		state.count = 5;
		// The resume path is expected to set running and to clear the dirty flag and the count
		// that the test set by hand.
		controller.restart().start().resume();
		assertTrue(state.running);
		assertFalse(state.dirty);
		assertEquals(0, state.count);

		// Back is consumed: it returns true and marks the state dirty instead of finishing.
		assertTrue(primary.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(state.dirty);
		assertFalse(primary.isFinishing());

		state.cache.put("frame", new byte[1]);
		primary.onLowMemory();
		assertTrue(state.cache.isEmpty());

		controller.pause().stop().destroy();
		assertNull("destroy shuts the state down", state.slots);
		assertFalse(state.running);
		assertNull("the view let go of the Board", state.getBoard());
	}

	@Test
	public void aTouchLandsInTheSlotsAndIsClassified() {
		final long now = SystemClock.uptimeMillis();
		// Pointer id 0 going down at (100,120) fills slot 0 with that point and marks it active.
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 120, 0));
		assertEquals(100, state.slots.getX(0));
		assertEquals(120, state.slots.getY(0));
		assertTrue(state.slots.isActive(0));

		final GestureTracker tracker = new GestureTracker();
		tracker.update(state.slots);
		// Two updates with the pointer unmoved give state 1, a tap, at the touch x.
		tracker.update(state.slots);
		assertEquals("a tap near the touch-down point", 1, tracker.getState());
		assertEquals(100, tracker.getResultX());

		view().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 120, 0));
		assertEquals(-1, state.slots.findById(0));
	}

	private void answer(final int request, final int result) {
		// Starts a blank intent under the request code and feeds the result straight back through
		// the shadow, so onActivityResult runs with no real screen.
		primary.startActivityForResult(new Intent(), request);
		shadowOf(primary).receiveResult(shadowOf(primary).getNextStartedActivity(), result, null);
	}

	@Test
	public void resultsOfTheScreensItOpens() {
		final MediaPlayer[] music = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
		// The listener keeps the last player made, and every source gets a 1000 ms duration so the
		// shadow player accepts it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundManager.getInstance().playMusic(primary, "missing", 1f, true);
		SoundManager.getInstance().playMusic(primary, "tone", 1f, true);
		SoundManager.getInstance().stopMusic();
		assertFalse(music[0].isPlaying());

		// A cancelled request 2 sets padding to 1; request 1 with OK sets width to 1 and restarts
		// the music, and when cancelled it sets width to -1 and releases the player.
		answer(2, Activity.RESULT_CANCELED);
		assertEquals(1, state.padding);
		answer(1, Activity.RESULT_OK);
		assertEquals(1, state.width);
		assertTrue("the music resumes", music[0].isPlaying());
		answer(1, Activity.RESULT_CANCELED);
		assertEquals(-1, state.width);
		assertEquals("the music is released", ShadowMediaPlayer.State.END, shadowOf(music[0]).getState());
	}

	@Test
	public void grantsOfEachKindShowAndLastAcrossARestart() {
		Board board = state.getBoard();
		assertEquals(0, board.canPurchase(state));
		board.grantFree(state);
		board.grant(state, 3);
		board.setRank(state, 5, 1);
		board.commit(state, 7);
		assertTrue(board.getStatus(state) != 0 && board.canPurchase(state) != 0);
		assertTrue(board.isGranted(state, 3) && board.canAfford(state, 3) != 0);
		assertTrue(board.getDataStatus(state, 7) != 0 && board.isRankAvailable(state, 7) != 0);

		// After the relaunch the state is fetched again; each grant still reads as given while
		// item 4 reads 0, so each grant was stored.
		controller.pause().stop().destroy();
		primary = Robolectric.buildActivity(Primary.class).setup().get();
		state = AppContext.getState();
		board = state.getBoard();
		assertTrue(board.getStatus(state) != 0);
		assertTrue(board.getItemStatus(state, 3) != 0);
		assertEquals(0, board.getItemStatus(state, 4));
		assertTrue(board.hasRank(state, 5));
		assertTrue(board.getDataStatus(state, 7) != 0);
	}

	@Test
	public void rollbackUndoesWhatWasNotStoredAndOutOfRangeIsRefused() {
		final Board board = state.getBoard();
		board.setRank(state, 9, 1);
		assertTrue(board.hasRank(state, 9));
		// Rank 9 was never committed, so rollback removes it.
		board.rollback(state);
		assertFalse(board.hasRank(state, 9));

		// Item 200 and rank -3 are not recorded, while item -1 and rank 500 check as nonzero.
		board.grant(state, 200);
		assertFalse(board.isGranted(state, 200));
		assertTrue(board.canAfford(state, -1) != 0);
		assertTrue(board.isRankAvailable(state, 500) != 0);
		board.setRank(state, -3, 1);
		assertFalse(board.hasRank(state, -3));
	}

	@Test
	public void findSlotGivesTheRosterIndex() {
		final Board board = state.getBoard();
		// findSlot gives the array index of the value, here 2 for 12, or -1 if the value is
		// absent.
		assertEquals(2, board.findSlot(new int[] {4, 9, 12}, 12));
		assertEquals(-1, board.findSlot(new int[] {4, 9, 12}, 5));
	}
}
