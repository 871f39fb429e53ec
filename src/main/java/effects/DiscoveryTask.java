package effects;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;

import com.vellafen.dragonballtap.apk.BluetoothSearch;

/**
 * Watches a running discovery. When the adapter has not reported the end within the time a
 * discovery takes, it cancels the discovery and ends the search itself.
 */
public class DiscoveryTask extends AsyncTask<Void, Void, Void> {
	static final long LIMIT_MS = 13000;

	final BluetoothSearch search;
	final BluetoothAdapter adapter;

	public DiscoveryTask(final BluetoothSearch owner, final Context context, final BluetoothAdapter adapter) {
		search = owner;
		this.adapter = adapter;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		// Polls every 100 ms for at most 13 seconds. An interrupt ends the wait early.
		final long end = System.currentTimeMillis() + LIMIT_MS;
		try {
			while (adapter.isDiscovering() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} catch (final InterruptedException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		// Only the current task acts. A task that the receiver replaced or cleared does nothing.
		if (BluetoothSearch.getDiscoveryTask(search) != this) return;
		BluetoothSearch.setDiscoveryTask(search, null);
		// Stops a discovery that is still running when the limit is reached.
		adapter.cancelDiscovery();
		BluetoothSearch.getHandler(search).sendEmptyMessage(BluetoothHandler.DISCOVERY_FINISHED);
	}
}
