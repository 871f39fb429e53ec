/*
 * Activity that makes sure Bluetooth is on, asks for the device to be discoverable, then runs
 * device discovery while a spinner is shown. onCreate calls startBluetooth. That call finishes
 * with result 255 when there is no adapter, asks for discoverability at once when Bluetooth is on,
 * or first asks to enable Bluetooth. onActivityResult chains request 1 (enable) into request 2
 * (discoverable), and request 2 into startDiscovery. Discovery broadcasts go to a registered
 * DiscoveryReceiver, and the static accessors let the receiver, the message handler and the two
 * background tasks read and change this activity's fields. stopDiscovery undoes the registration,
 * tasks and lists, and the finished flag keeps the key handlers and onDestroy from repeating an
 * exit that has already run.
 */
package com.vellafen.dragonballtap.apk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;

import effects.DiscoveryReceiver;
import effects.BluetoothHandler;
import effects.DeviceConnectTask;
import effects.DiscoveryTask;

import java.util.ArrayList;

public class BluetoothSearch extends Activity implements View.OnClickListener  {
	/**
	 * List-row adapter that startDiscovery builds fresh with R.layout.rowdata and stopDiscovery
	 * empties and drops; other code reaches it through getDeviceAdapter.
	 */
	private ArrayAdapter           deviceAdapter;  
	// The BluetoothAdapter required for any and all Bluetooth activity.
	private BluetoothAdapter       adapter;        
	// Devices found during discovery.
	private ArrayList              devices;
	// Receives the discovery broadcasts.
	private final BroadcastReceiver discoveryReceiver  = new DiscoveryReceiver            (this);
	// Message handler of this activity.
	private final Handler           handler;
	// Is the receiver registered?  This needs to be done to listen for new devices.
	private boolean                receiverRegistered = false;
	/**
	 * Read and written only through getFinishing and setFinishing; this class itself does not act
	 * on it.
	 */
	private boolean                finishing          = false;
	/**
	 * Reset to false when a scan starts and set through setDiscoveryDone; this class does not read
	 * it.
	 */
	private boolean                discoveryDone      = false;
	/**
	 * Set by both exit methods; back, menu and onDestroy check it so they do not finish or tear
	 * down a second time.
	 */
	private boolean                finished           = false;
	private Button                 refreshButton;
	private Button                 cancelButton;
	// Task used to connect to a remote device over bluetooth.
	private DeviceConnectTask      connectTask        = null;
	// Task used to look for devices.
	private DiscoveryTask          discoveryTask      = null;
	// Request to make the device discoverable.
	Intent                         discoverableIntent;
	// Request to enable Bluetooth.
	Intent                         enableIntent       = null;
	public  BluetoothDevice        selectedDevice     = null;
	/**
	 * Spinner shown during discovery; startDiscovery creates it, and the accessors let other code
	 * dismiss or replace it.
	 */
	private ProgressDialog         progressDialog     = null;
	private Context                context            = null;
	private Object                 lock               = new Object();

	/**
	 * The final handler is bound to this instance here. The adapter and buttons stay null until
	 * onCreate sets them, and the device list stays null until startDiscovery sets it.
	 */
	public BluetoothSearch() {
		super();
		devices                                    = null;
		discoverableIntent                         = null;
		this.cancelButton                          = null;
		this.refreshButton                         = null;
		this.adapter                               = null;
		handler                                    = new BluetoothHandler(this);
		this.discoveryTask                         = null;
	}
	
	/**
	 * Static accessors take the activity as an argument so the helper classes built with this
	 * instance can read and change its private state; each setter returns the value it stored.
	 */
	public static ProgressDialog    getProgressDialog      (BluetoothSearch search) { return search.progressDialog; }
	public static ProgressDialog    setProgressDialog      (BluetoothSearch search, ProgressDialog p) { search.progressDialog = p; return p; }
	public static BluetoothAdapter  getAdapter             (BluetoothSearch search) { return search.adapter; }
	public static BroadcastReceiver getDiscoveryReceiver   (BluetoothSearch search) { return search.discoveryReceiver; }
	public static Context           getContext             (BluetoothSearch search) { return search.context; }
	public static Handler           getHandler             (BluetoothSearch search) { return search.handler; }
	public static ArrayAdapter      getDeviceAdapter       (BluetoothSearch search) { return search.deviceAdapter; }
	public static Button            getCancelButton        (BluetoothSearch search) { return search.cancelButton; }
	public static DiscoveryTask     getDiscoveryTask       (BluetoothSearch search) { return search.discoveryTask; }
	public static DiscoveryTask     setDiscoveryTask       (BluetoothSearch search, DiscoveryTask task) { search.discoveryTask = task; return task; }
	public static ArrayList         getDevices             (BluetoothSearch search) { return search.devices; }
	public static boolean           isReceiverRegistered   (BluetoothSearch search) { return search.receiverRegistered; }
	public static boolean           setDiscoveryDone       (BluetoothSearch search, boolean b) { search.discoveryDone = b; return b; }
	public static Button            getRefreshButton       (BluetoothSearch search) { return search.refreshButton; }
	public static boolean           getFinishing           (BluetoothSearch search) { return search.finishing; }
	public static boolean           setReceiverRegistered  (BluetoothSearch search, boolean b) { search.receiverRegistered = b; return b; }
	public static boolean           setFinishing           (BluetoothSearch search, boolean b) { search.finishing = b; return b; }
	
	/**
	 * Exit path for failures and cancels: it sets finished first, tears down discovery, returns
	 * result 255 with an empty Intent and closes, swallowing any exception.
	 */
	public void cancelAndFinish() {
		try {
			this.finished = true;
			this.stopDiscovery();
			this.setResult(255, new Intent());
			this.finish();
		} catch (Exception e) {}
	}
	
	/**
	 * Same steps as cancelAndFinish but with the caller's result code; dispatchKeyEvent and
	 * onKeyDown both pass 255.
	 */
	public void finishWithResult(int i) {
		try {
			this.finished = true;
			this.stopDiscovery();
			this.setResult(i, new Intent());
			this.finish();
		} catch (Exception e) {}
	}
	
	/**
	 * Replaces the field with a new DiscoveryTask and runs it, so cancelTasks acts on the latest
	 * one.
	 */
	public void startDiscoveryTask(Context context, BluetoothAdapter adapter) {	
		this.discoveryTask = null;
		this.discoveryTask = new DiscoveryTask(this, context, adapter);
		this.discoveryTask.execute();
	}
	
	/**
	 * The connect task for the chosen device is kept in connectTask so cancelTasks can stop it.
	 */
	public void startConnectTask(Context context, BluetoothDevice device, BluetoothAdapter adapter) {
		this.connectTask   = null;
		this.connectTask   = new DeviceConnectTask(this, context, device, adapter);
		this.connectTask.execute();
	}
	
	public void cancelTasks() 
	{
		
		// Kill the discovery task if it's running.
		if (discoveryTask != null) {
			// cancel(true) also interrupts the task's thread if it is running. The field is
			// cleared afterwards, so a second call does nothing.
			try { discoveryTask.cancel(true); } 
				catch (Exception ex1) {}
			discoveryTask = null;					
		}
		
		// Kill the connection task if it's running.
		if (connectTask != null) {
			try { connectTask.cancel(true); } 
				catch (Exception ex2) {}
			connectTask = null;				
		}		
		
	}
	
	/**
	 * Teardown shared by the exit paths, onDestroy and refresh. It stops an active scan,
	 * unregisters the receiver, cancels both tasks, then empties and drops the list adapter and
	 * empties the device list. The early stages catch their own exceptions, so a failure there
	 * does not skip the later ones.
	 */
	public void stopDiscovery() {
		
		try {
			if (adapter != null) {
				if (adapter.isDiscovering() == true) 
				{											
					adapter.cancelDiscovery();									
				}
				if (receiverRegistered == true)
				{				
					try { this.unregisterReceiver(discoveryReceiver); } catch (Exception ex99) {}
					// Cleared even if unregistering threw, so a later startDiscovery does not try
					// to unregister again.
					receiverRegistered = false;
				}
			}
		} catch (Exception ex) {}
		
		cancelTasks();
		
		try {
			// Dropping the adapter makes the next startDiscovery build a new one; the device list
			// is kept and only emptied.
			if (deviceAdapter != null) { deviceAdapter.clear(); deviceAdapter = null; }
		} catch (Exception ex) {}
		
		// Clean up the devices list.
		if (devices != null) {
			devices.clear();
		}	
		
	}
	
	/**
	 * Three outcomes. A null default adapter (no Bluetooth hardware) ends the activity with 255,
	 * an enabled adapter goes straight to the discoverable request, and a disabled one first asks
	 * the user to turn it on with request code 1, which onActivityResult answers.
	 */
	public void startBluetooth() {
		
		if (this.adapter == null) {
			 this.cancelAndFinish();
		} 
		else if (adapter.isEnabled() == true) {
			requestDiscoverable();
		} 
		else {
			enableIntent = null;
			enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 1);
		}
	}
	
	/**
	 * The Back down event still reaches onKeyDown through super, and onKeyDown finishes with 255;
	 * the finished check here keeps the up event from finishing a second time.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean ret = false;
		
		// Back is consumed on release, so the down event never triggers the default finish.
		if ((event.getAction() == KeyEvent.ACTION_UP) && 
			(event.getKeyCode() == KeyEvent.KEYCODE_BACK))	
		{
			if (this.finished == false) this.finishWithResult(255);
			return true;
		}
		else
		{
			ret = super.dispatchKeyEvent(event);
		}
		
		return ret;     
	}

	/**
	 * Asks for 300 seconds of discoverability with request code 2; onActivityResult starts
	 * discovery unless the user declines.
	 */
	public void requestDiscoverable() {
		
		this.discoverableIntent = null;
		this.discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		this.discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		this.startActivityForResult(this.discoverableIntent, 2);
		
	}

	/**
	 * Listens for discovery start, found devices, name changes and discovery end. It resets the
	 * list and device collection, locks both buttons, shows the spinner and starts a scan. It uses
	 * the context, adapter and buttons set in onCreate, so it must only run after onCreate.
	 */
	public void startDiscovery() {
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction             (BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction             (BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction             (BluetoothDevice.ACTION_NAME_CHANGED);	
		intentFilter.addAction             (BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		// Unregister the receiver if needed.
		if (receiverRegistered == true) {
			try {
				// Unregistering first keeps the same receiver from being registered twice when
				// refresh runs discovery again.
				this.unregisterReceiver(discoveryReceiver);
			} catch (Exception e) {}
		}
		
		// Register the receiver.
		this.registerReceiver(discoveryReceiver, intentFilter);
		receiverRegistered = true;

		// Array adapter holds and manages data for the new list box.
		if (deviceAdapter != null) {
			deviceAdapter = null;
		}
		deviceAdapter = new ArrayAdapter(this, R.layout.rowdata);

		// If the adapter is looking for new devices, stop it.		
		if (adapter.isDiscovering() == true) {
			this.adapter.cancelDiscovery();	
		}
		
		// Create the device list if it's not already created.
		if (devices == null) devices = new ArrayList();
		// Clear out any contents.
		devices.clear	();

		// Disable both buttons while discovery is running.
		this.cancelButton.setEnabled(false);
		this.refreshButton.setEnabled(false);
		
		// Progress dialog to alert the user that we are busy;
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle         (R.string.bt_text00);
		this.progressDialog.setMessage       (getString(R.string.bt_text01));
		this.progressDialog.show()	;
		
		// Reset before the scan so a done state left from an earlier scan does not carry over.
		this.discoveryDone = false;
		
		// Start looking for new devices to populate the list box.
		this.adapter.startDiscovery();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		this.enableIntent      = null;
		this.discoverableIntent = null;
		
		// Code 1 is the enable request from startBluetooth and code 2 the discoverable request;
		// other codes fall through to the lines after the switch.
		switch (requestCode) {
			case 1: {
				if (resultCode == android.app.Activity.RESULT_OK) {
					requestDiscoverable();
				} else {
					// Exit with an error result.
					cancelAndFinish();
				}	
				break;
			}
			
			case 2: {
				// An accepted discoverable request returns the granted duration as its result code
				// rather than RESULT_OK, so only RESULT_CANCELED counts as a refusal.
				if (resultCode == android.app.Activity.RESULT_CANCELED) {
					cancelAndFinish();
				} else {  					
					startDiscovery();
				}
				break;
			}
		}	
		
		try {
			System.gc();
			Thread.sleep(20);
		} catch (InterruptedException e) {}	
		
	}		
	
	public void onClick(android.view.View v) {

		// Cancel leaves with 255. Refresh tears everything down and restarts from startBluetooth,
		// so Bluetooth state and discoverability are asked for again before a new scan.
		switch (v.getId()) {

			case R.raw.back01: {				
				this.cancelAndFinish();			
				break;
			}
			
			case R.raw.back02: {
				this.stopDiscovery();		
				cancelTasks();
				this.startBluetooth();
				break;			
			}
			
		}
	
	}
	
	/**
	 * Sets up the window and buttons, gets the default adapter and starts the Bluetooth flow; the
	 * adapter may be null on hardware without Bluetooth, and startBluetooth handles that case.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
		int majorVersion = 0;
		int minorVersion = 0;
		try {
			String android_os_version = android.os.Build.VERSION.RELEASE;
		    // For example, "2.3.4" gives 2 and 3. A release with no dot, such as "4", throws on
		    // versions[1] after majorVersion has already been set to 4, so majorVersion still
		    // applies. If parsing fails entirely, majorVersion stays 0 and plain landscape is used.
		    String[] versions = android_os_version.split("\\.");
		    majorVersion = Integer.parseInt(versions[0]);
		    minorVersion = Integer.parseInt(versions[1]);
		} catch (Exception e) {}		
		// For example, "2.3.4" gives sensor landscape, which can turn to either landscape side,
		// while "2.2" gives fixed landscape.
		if ((majorVersion > 2) || ((majorVersion == 2) && (minorVersion >= 3)))	
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);							
		} 
		else
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}		

		this.getWindow       ().addFlags  (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView, which follows.
		this.requestWindowFeature         (Window.FEATURE_NO_TITLE)	;
		
		this.setContentView(R.layout.btsearch);	
		
		// Retrieve the buttons from the layout.
		this.cancelButton = (Button) findViewById(R.raw.back01)	;   
		this.cancelButton.setOnClickListener(this);		
		
		this.refreshButton = (Button) findViewById(R.raw.back02)	;
		this.refreshButton.setOnClickListener(this);
		
		this.adapter = BluetoothAdapter.getDefaultAdapter();	
		
		// Stored so the static getContext and the spinner in startDiscovery have a context to use.
		context = this;
		
		startBluetooth();
				
	}
	
	public void onDestroy() {
		
		// Reinstate the original behaviour that the device shall go to sleep
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		// The exit methods already ran stopDiscovery, so it runs here only when the activity is
		// destroyed some other way.
		if (this.finished == false) stopDiscovery();	
	
		super.onDestroy();
	}	

	/**
	 * Menu and Back both leave with result 255 and are always consumed, even when the activity is
	 * already finishing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_MENU  ) || 
			(keyCode == KeyEvent.KEYCODE_BACK  ))	
		{
			if (this.finished == false) {
				// Keep-screen-on is dropped right away rather than waiting for onDestroy.
				this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 		this.finishWithResult(255);
			}
		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}	
		
		return true;
			
	}
	
	public void onPause() {
		
		super.onPause ();
		
	}
	
	@Override
	public void onResume () {
		
		super.onResume ();
		
	}
	
}
