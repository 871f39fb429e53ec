/*
 * Reacts, on the main thread, to the three outcome messages that DiscoveryReceiver, DiscoveryTask
 * and DeviceConnectTask send to the Bluetooth search screen. A finished discovery re-enables the
 * screen's buttons and shows the found devices in a dialog. A chosen row starts the connection. A
 * connection ends the screen with RESULT_OK, and a failure shows a toast and leaves the screen
 * open.
 */
package effects;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.vellafen.dragonballtap.apk.BluetoothSearch;
import com.vellafen.dragonballtap.apk.R;

/**
 * The Bluetooth screen's handler: ends the search and offers the found devices, then ends the
 * screen on a connection or tells the user of a failure.
 */
public class BluetoothHandler extends Handler {
	/**
	 * Message codes in msg.what; the senders use these constants and not raw numbers.
	 */
	static final int DISCOVERY_FINISHED = 1;
	static final int CONNECTED = 2;
	static final int CONNECT_FAILED = 3;

	final BluetoothSearch search;

	public BluetoothHandler(final BluetoothSearch owner) {
		// The main looper runs handleMessage on the UI thread, so background tasks may post here
		// and the views and dialogs can still be changed.
		super(Looper.getMainLooper());
		search = owner;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case DISCOVERY_FINISHED:
			// Both the broadcast and DiscoveryTask's timeout may end the search, so the dialog is
			// checked for null and cleared after dismissal.
			BluetoothSearch.setDiscoveryDone(search, true);
			if (BluetoothSearch.getProgressDialog(search) != null) {
				BluetoothSearch.getProgressDialog(search).dismiss();
				BluetoothSearch.setProgressDialog(search, null);
			}
			BluetoothSearch.getCancelButton(search).setEnabled(true);
			BluetoothSearch.getRefreshButton(search).setEnabled(true);
			if (BluetoothSearch.getDeviceAdapter(search) != null) {
				new AlertDialog.Builder(search)
					.setTitle(R.string.bt_text00)
					.setAdapter(BluetoothSearch.getDeviceAdapter(search), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// `which` is the row index. It is valid for the devices list because
							// DiscoveryReceiver keeps that list and the adapter's rows at the same
							// indices.
							search.selectedDevice = (BluetoothDevice) BluetoothSearch.getDevices(search).get(which);
							search.startConnectTask(BluetoothSearch.getContext(search), search.selectedDevice, BluetoothSearch.getAdapter(search));
						}
					})
					.show();
			}
			break;
		case CONNECTED:
			search.finishWithResult(Activity.RESULT_OK);
			break;
		case CONNECT_FAILED:
			Toast.makeText(search, R.string.bt_text03, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
}
