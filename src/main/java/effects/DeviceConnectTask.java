/*
 * Runs the blocking connect off the UI thread. It returns whether the socket connected, and
 * onPostExecute turns that into a message for the screen's handler. On failure the socket is
 * closed and the field is left null.
 */
package effects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import com.vellafen.dragonballtap.apk.BluetoothSearch;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects to the chosen device over RFCOMM (the serial port profile) and tells the screen's
 * handler how it went.
 */
public class DeviceConnectTask extends AsyncTask<Void, Void, Boolean> {
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	final BluetoothSearch search;
	final BluetoothDevice device;
	final BluetoothAdapter adapter;
	BluetoothSocket socket = null;

	public DeviceConnectTask(final BluetoothSearch owner, final Context context, final BluetoothDevice device, final BluetoothAdapter adapter) {
		search = owner;
		this.device = device;
		this.adapter = adapter;
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		// A discovery still in progress slows or breaks an RFCOMM connect, so it is stopped first.
		adapter.cancelDiscovery();
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			return true;
		} catch (final IOException e) {
			// A socket that was created but failed to connect is closed here. A failure while
			// closing is ignored, so the result stays false.
			try {
				if (socket != null) socket.close();
			} catch (final IOException ignored) {
			}
			socket = null;
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean connected) {
		// This runs on the UI thread. true becomes CONNECTED, which finishes the screen, and false
		// becomes CONNECT_FAILED, which shows a toast.
		BluetoothSearch.getHandler(search).sendEmptyMessage(connected ? BluetoothHandler.CONNECTED : BluetoothHandler.CONNECT_FAILED);
	}
}
