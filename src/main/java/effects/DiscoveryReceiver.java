/*
 * Keeps the search screen's device list in step with the adapter's discovery broadcasts. `devices`
 * holds the BluetoothDevice objects and `rows` holds their display names, and index i in one
 * always matches index i in the other. BluetoothHandler relies on this when a row is chosen. A
 * finished discovery cancels the watchdog task before it tells the handler.
 */
package effects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.vellafen.dragonballtap.apk.BluetoothSearch;

import java.util.ArrayList;

/**
 * Receives the discovery broadcasts: a started discovery gets its task, a found or renamed
 * device its row, and a finished discovery goes to the screen's handler.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
	final BluetoothSearch search;

	public DiscoveryReceiver(final BluetoothSearch owner) {
		search = owner;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			// The watchdog DiscoveryTask starts only once the adapter reports that discovery
			// began.
			search.startDiscoveryTask(BluetoothSearch.getContext(search), BluetoothSearch.getAdapter(search));
		} else if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final ArrayList devices = BluetoothSearch.getDevices(search);
			final ArrayAdapter rows = BluetoothSearch.getDeviceAdapter(search);
			// Broadcasts that arrive before the screen has built its lists are dropped.
			if (device == null || devices == null || rows == null) return;
			// The name falls back from the broadcast extra, to the device's cached name, to its
			// address, so a row never shows null.
			String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
			if (name == null) name = device.getName();
			if (name == null) name = device.getAddress();
			// indexOf relies on BluetoothDevice equality, so a device reported again is matched to
			// its row.
			final int row = devices.indexOf(device);
			if (row < 0) {
				devices.add(device);
				rows.add(name);
			} else {
				// A known device keeps its row and only its name changes. Removing the row and
				// inserting at the same index keeps both lists aligned.
				rows.remove(rows.getItem(row));
				rows.insert(name, row);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// The task is cleared before the message is sent. DiscoveryTask.onPostExecute checks
			// that it is still the current task, so it will not send a second DISCOVERY_FINISHED.
			final DiscoveryTask task = BluetoothSearch.getDiscoveryTask(search);
			if (task != null) {
				task.cancel(true);
				BluetoothSearch.setDiscoveryTask(search, null);
			}
			BluetoothSearch.getHandler(search).sendEmptyMessage(BluetoothHandler.DISCOVERY_FINISHED);
		}
	}
}
