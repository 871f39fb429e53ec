/*
 * Robolectric tests of the Bluetooth search screen, started for a result from Primary. They step
 * through the screen's request chain. The adapter is enabled under request code 1 and made
 * discoverable under code 2, then the test broadcasts discovery events and drives the device
 * dialog. Results come back to Primary as result codes, 255 for every close without a connection,
 * and Primary turns them into AppContext state's width. Shadow adapters and sockets stand in for
 * the radio.
 */
package effects;

import static effects.Screens.latestDialog;
import static effects.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.veldetro.apk.Primary;
import com.vellafen.dragonballtap.apk.BluetoothSearch;
import com.vellafen.dragonballtap.apk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private Primary primary;
	private BluetoothAdapter adapter;
	private ActivityController<BluetoothSearch> controller;
	private BluetoothSearch search;

	@Before
	public void launch() {
		primary = Robolectric.buildActivity(Primary.class).setup().get();
		// The scan and connect runtime permissions are granted so the screen can start discovery
		// and connect.
		shadowOf(primary.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	private void open(final boolean enabled) {
		shadowOf(adapter).setEnabled(enabled);
		primary.startActivityForResult(new Intent(primary, BluetoothSearch.class), 1);
		// The screen is built from the intent Primary actually started, so its result can be
		// returned to Primary.
		controller = Robolectric.buildActivity(BluetoothSearch.class, shadowOf(primary).getNextStartedActivity()).setup();
		search = controller.get();
	}

	private Intent request(final String action, final int code) {
		// Each step of the screen's chain is a startActivityForResult. This pops the next one and
		// checks its action and request code.
		final IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(action, asked.intent.getAction());
		assertEquals(code, asked.requestCode);
		return asked.intent;
	}

	private void discovering() {
		open(true);
		// For the discoverable request, the result code is the granted visibility time in seconds,
		// so 300 means the user accepted.
		shadowOf(search).receiveResult(request(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2), 300, null);
	}

	private BluetoothDevice found(final String address, final String name) {
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_NAME, name));
		// The broadcast is delivered asynchronously, so the looper is run to let DiscoveryReceiver
		// add the row.
		Screens.idle();
		return device;
	}

	private void backInPrimary() {
		// Passes the screen's result code to Primary's result handling.
		shadowOf(primary).receiveResult(new Intent(primary, BluetoothSearch.class), shadowOf(search).getResultCode(), null);
	}

	@Test
	public void noAdapterClosesTheScreen() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		open(true);
		assertTrue(search.isFinishing());
		// Without a Bluetooth adapter the screen closes at once with 255.
		assertEquals(255, shadowOf(search).getResultCode());
	}

	@Test
	public void anAdapterThatIsOffIsEnabledFirst() {
		open(false);
		shadowOf(search).receiveResult(request(BluetoothAdapter.ACTION_REQUEST_ENABLE, 1), Activity.RESULT_CANCELED, null);
		// Refusing either the enable request or the discoverable request ends the screen.
		assertTrue("refused", search.isFinishing());

		open(false);
		shadowOf(search).receiveResult(request(BluetoothAdapter.ACTION_REQUEST_ENABLE, 1), Activity.RESULT_OK, null);
		shadowOf(search).receiveResult(request(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2), Activity.RESULT_CANCELED, null);
		assertTrue("not discoverable", search.isFinishing());
	}

	@Test
	public void grantedDiscoveryListsTheDevicesAndAChosenOneConnects() throws Exception {
		discovering();
		assertTrue(adapter.isDiscovering());
		assertEquals("Bluetooth search", title(latestDialog()));
		// Both buttons stay disabled while the search runs, and BluetoothHandler re-enables them
		// when it ends.
		assertFalse(search.findViewById(R.raw.back01).isEnabled());
		assertFalse(search.findViewById(R.raw.back02).isEnabled());

		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		Screens.idle();
		final BluetoothDevice scouter = found("00:11:22:33:44:55", "Scouter");
		found("66:77:88:99:AA:BB", "Capsule");
		search.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, scouter)
				.putExtra(BluetoothDevice.EXTRA_NAME, "Scouter 2"));
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Screens.idle();

		assertNull(BluetoothSearch.getDiscoveryTask(search));
		assertTrue(search.findViewById(R.raw.back01).isEnabled());
		final AlertDialog choice = (AlertDialog) latestDialog();
		final ListView rows = choice.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// The renamed device keeps row 0 with its new name, and the new device takes row 1.
		assertEquals("Scouter 2", rows.getAdapter().getItem(0));
		assertEquals("Capsule", rows.getAdapter().getItem(1));

		shadowOf(rows).performItemClick(0);
		Screens.waitFor(search::isFinishing);
		assertEquals(scouter, search.selectedDevice);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		backInPrimary();
		// A connection gives RESULT_OK, which Primary records as width 1.
		assertEquals(1, AppContext.getState().width);
	}

	@Test
	public void aDiscoveryThatEndsWithoutItsBroadcastStillOffersTheChoice() throws Exception {
		discovering();
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		Screens.idle();
		found("00:11:22:33:44:55", "Scouter");
		// The discovery stops without a DISCOVERY_FINISHED broadcast. Only DiscoveryTask's
		// watchdog then ends the search and shows the choice.
		adapter.cancelDiscovery();
		Screens.waitFor(() -> BluetoothSearch.getDiscoveryTask(search) == null);
		assertEquals(1, ((AlertDialog) latestDialog()).getListView().getAdapter().getCount());
		assertNull(BluetoothSearch.getProgressDialog(search));
	}

	@Test
	public void aFailedConnectionTellsTheUserAndSearchAgainWorks() throws Exception {
		discovering();
		final BluetoothDevice device = found("00:11:22:33:44:55", "Scouter");
		// The device's one socket, closed, refuses the connection.
		device.createRfcommSocketToServiceRecord(DeviceConnectTask.SERIAL_PORT).close();
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Screens.idle();
		shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(0);
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Could not connect.", ShadowToast.getTextOfLatestToast());
		// A failed connect leaves the screen open, so the user can search again.
		assertFalse(search.isFinishing());

		search.findViewById(R.raw.back02).performClick();
		// The refresh button starts the chain again from the discoverable request.
		request(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 2);
	}

	@Test
	public void backClosesTheScreenWith255() {
		discovering();
		search.findViewById(R.raw.back01).performClick();
		assertEquals(255, shadowOf(search).getResultCode());
		// Leaving by the back button also stops the discovery.
		assertFalse(adapter.isDiscovering());

		discovering();
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(search.isFinishing());
		assertEquals(255, shadowOf(search).getResultCode());
		backInPrimary();
		// A close without a connection leaves Primary with width -1.
		assertEquals(-1, AppContext.getState().width);
	}

	@Test
	public void destroyingMidDiscoveryStopsItAndUnregistersTheReceiver() {
		discovering();
		assertTrue(BluetoothSearch.isReceiverRegistered(search));
		controller.pause().stop().destroy();
		assertFalse(adapter.isDiscovering());
		assertFalse(BluetoothSearch.isReceiverRegistered(search));
		// Destroying the screen must unregister DiscoveryReceiver, so the application holds no
		// receivers afterwards.
		assertTrue(shadowOf(primary.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
