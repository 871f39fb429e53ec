package effects;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: a GL surface whose renderer draws each frame through the sprite batch, and
 * whose touches go into the state's touch table.
 */
public class InputHandler extends GLSurfaceView implements GLSurfaceView.Renderer {
	private AppState state = null;

	public InputHandler(final Context context) {
		super(context);
		// setRenderer starts the GL thread. The renderer callbacks run there, not on the UI
		// thread.
		setRenderer(this);
	}

	/** Takes the state, gives it the context and the Board. */
	public void setGlobalWork(final AppState appState) {
		// Must be called before the first frame and touch, because the callbacks below read state.
		state = appState;
		state.context = getContext();
		state.setBoard(new Board(state));
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		// The GL is stored on every callback because a recreated surface brings a new one.
		state.gl = gl;
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		state.gl = gl;
		state.screenWidth = width;
		state.screenHeight = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		// Nothing is drawn until a state is set and running. halt clears running.
		if (state == null || !state.running) return;
		state.gl = gl;
		final SpriteBatch batch = SpriteBatch.getInstance();
		batch.reset(gl);
		batch.flush(gl);
	}

	/**
	 * A pointer going down starts a contact in the touch table, a move updates every pointer, and
	 * a pointer going up or a cancel frees its slot.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches that come before setGlobalWork or after release are not consumed.
		final SlotTable slots = state == null ? null : state.slots;
		if (slots == null) return false;
		final int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// The third argument is 1 for a new contact and 0 for a move.
			slots.update((int) event.getX(index), (int) event.getY(index), 1, event.getPointerId(index));
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event carries every pointer, so each one is updated, not only the action
			// index.
			for (int i = 0; i < event.getPointerCount(); i++) {
				slots.update((int) event.getX(i), (int) event.getY(i), 0, event.getPointerId(i));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			slots.release(event.getPointerId(index));
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel names no single pointer, so the whole table is cleared.
			slots.reset();
			break;
		default:
			break;
		}
		return true;
	}

	/** Stops drawing frames until the next resume sets the state running again. */
	public void halt() {
		if (state != null) state.running = false;
	}

	/** Drops the state and the Board the view holds. */
	public void release() {
		if (state != null) state.setBoard(null);
		state = null;
	}

	/** Trims the state's cache. */
	public void lowMemory() {
		if (state != null) state.cache.clear();
	}
}
