/*
 * Hosts the game. onCreate builds the shared AppState, registers it with AppContext, initialises
 * SpriteBatch and installs an InputHandler view bound to that state. The lifecycle callbacks then
 * pass pause, resume, stop, low memory and destroy on to the view, SoundManager and SpriteBatch.
 * Back and menu keys and results from started activities only change fields of the state.
 */
package effects;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Main activity: sets up the game view and forwards lifecycle events to it.
 */
public class BaseApplication extends Activity {
	
	public static NativeBridge engine;
	
	private final BluetoothSocket socket = null;
	private AppState state = null;
	private InputHandler view = null;
	
	private void resetState() {
		state.count = 0;
	}
	
	/**
	 * Request 2 sets padding to 1. Request 1 sets width to 1 and resumes music on RESULT_OK;
	 * otherwise it sets width to -1 and stops and releases the sound. In both of those cases the
	 * pending intent is cleared. Any other request code only clears looping.
	 */
	@Override
	protected void onActivityResult(final int reqCode, final int actCode, final Intent i) 
	{
	    super.onActivityResult(reqCode, actCode, i);
	    state.looping = false;
	    if(reqCode == 2) {
	    	state.padding = 1;
	    } else {
	    	if(reqCode == 1) {
	    		if(actCode == Activity.RESULT_OK) {
	    			state.width = 1;
	    			SoundManager.getInstance().resumeMusic();
	    		} else {
	    			state.width = -1;
	    			SoundManager.getInstance().stopMusic();
	    			SoundManager.getInstance().release();
	    		}
	    		state.intent = null;
	    		state.looping = false;
	    		try {
	    			System.gc();
	    			Thread.sleep(20);
	    		} catch (final InterruptedException e) {
	    			
	    		}
	    	}
	    }
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if(FormatConstants.ENABLED) engine = new NativeBridge(FormatConstants.ENGINE_PATH,GameConstants.ENGINE_KEY,7000000,this.getAssets());
	    // Set before the rest of setup so AppContext's file helpers have a context.
	    AppContext.appContext = this;
	    super.onCreate(savedInstanceState);
	    int majorVersion = 0;
	    int minorVersion = 0;
	    try {
	    	// Release "2.3" selects sensor landscape and "2.2" fixed landscape. A release with no
	    	// minor part, such as "5", throws on versionData[1] after majorVersion is already 5,
	    	// so sensor landscape still wins. An unparsable major leaves both at 0 and gives fixed
	    	// landscape.
	    	final String[] versionData = Build.VERSION.RELEASE.split("\\.");
	    	majorVersion = Integer.parseInt(versionData[0]);
	    	minorVersion = Integer.parseInt(versionData[1]);
	    } catch (final Exception e) {
	    }
	    
	    if ((majorVersion > 2) || ((majorVersion == 2) && (minorVersion >= 3)))
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // requestWindowFeature has to come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	    state = new AppState();
	    AppContext.setState(state);
	    resetState();
	    SpriteBatch.getInstance().init();
	    
	    view = new InputHandler(this);
	    view.setGlobalWork(state);
	    setContentView(view);
	}
	
	/**
	 * Cleanup objects in memory to avoid any memory leak
	 */
	@Override
	protected void onDestroy() {
		SoundManager.getInstance().release();
		if(view != null) view.release();
		view = null;
		// Nulling state makes later onKeyDown and onResume calls skip their state work.
		if (state != null) {
			state.shutdown();
			state = null;
		}
		SoundManager.getInstance().stopMusic();
		SoundManager.getInstance().release();
		SpriteBatch.getInstance().release();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ret;
		// Back and menu are consumed, so the activity's default key handling does not run; the
		// game sees them through state.dirty.
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
			if (state != null) {
			    state.dirty = true;
			}
		    ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(view != null) {
			view.lowMemory();
		}
	}
	
	@Override
	protected void onPause() {
		if (view != null) {
			view.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		if(state != null) {
			state.resetFlags();
			resetState();
		}
		if(view != null) view.onResume();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if (view != null) {
			view.halt();
		}
		super.onStop();
	}
}
