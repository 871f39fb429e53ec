/*
 * Runs the app's launch path and prints state instead of asserting. start reads Primary's window
 * flags and AppState, then the screen property picks at most one walk to follow. Both walks use
 * the same order. Primary requests the child screen, the recorded intent is built into a real
 * activity, and the child is driven through its dialogs. Its result code and intent are then
 * handed back to Primary with receiveResult. Main-looper work runs only when idle or waitFor pumps
 * it.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetro.apk.Primary;
import com.vellafen.dragonballtap.apk.BluetoothSearch;
import com.vellafen.dragonballtap.apk.R;
import com.vellafen.dragonballtap.apk.smap;

import effects.AppContext;
import effects.AppState;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/**
 * The start: builds and starts Primary under Robolectric as the system would and prints what the
 * screen holds. With -Dscreen=store or -Dscreen=bluetooth it then opens that screen on top of
 * Primary, as the game does, walks it as a user would and prints what it shows. Not a test: the
 * test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// A MAIN/LAUNCHER intent, so Primary starts the way a home-screen launch would start it.
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Primary primary = Robolectric.buildActivity(Primary.class, launcher).setup().get();
		final AppState state = AppContext.getState();
		final int flags = primary.getWindow().getAttributes().flags;
		System.out.println("activity: " + primary.getClass().getName());
		System.out.println("content view: " + primary.findViewById(android.R.id.content).getClass().getSimpleName()
				+ " > " + ((ViewGroup) primary.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
		System.out.println("orientation: " + primary.getRequestedOrientation() + " (6 = sensor landscape)");
		System.out.println("keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ ", full screen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
		System.out.println("state: running " + state.running + ", board " + state.getBoard() + ", engine " + Primary.engine);
		// The property defaults to empty, and then neither walk runs; an unknown value likewise
		// runs neither.
		final String screen = System.getProperty("screen", "");
		if (screen.equals("store")) store(primary, state);
		if (screen.equals("bluetooth")) bluetooth(primary, state);
	}

	private void store(final Primary primary, final AppState state) throws Exception {
		// The catalog folder is resolved against the working directory. store.url is set before
		// smap is built, since the server's url() is meant for that setting.
		final StoreServer server = new StoreServer(new File("stubs/store"));
		System.setProperty("store.url", server.url());
		// Robolectric only records the started activity, so the intent is read back from the
		// shadow and built by hand. Request code 2 is the one receiveResult answers later.
		primary.startActivityForResult(new Intent(primary, smap.class), 2);
		final Intent opened = shadowOf(primary).getNextStartedActivityForResult().intent;
		final smap store = Robolectric.buildActivity(smap.class, opened).setup().get();
		System.out.println("\nstore opened; dialog: " + describe(ShadowDialog.getLatestDialog()));
		// waitFor keeps pumping the main looper until the progress dialog is gone.
		waitFor(() -> smap.getProgressDialog(store) == null);
		System.out.println("store loaded; uuid " + effects.AppConfig.uuid + "; dialog: " + describe(ShadowDialog.getLatestDialog()));
		final ListView list = store.findViewById(R.id.item_listview);
		final ListAdapter rows = list.getAdapter();
		// Each row is built fresh through the adapter, and row i is paired with
		// smap.getItems()[i].
		for (int i = 0; i < rows.getCount(); i++) {
			final View row = rows.getView(i, null, list);
			System.out.println("row " + i + ": " + text(row, R.id.listitem_name) + " | " + text(row, R.id.listitem_price)
					+ " | icon " + (((android.widget.ImageView) row.findViewById(R.id.listitem_icon)).getDrawable() != null)
					+ " | rank ids " + java.util.Arrays.toString(smap.getItems()[i].product.rankIds));
		}
		for (final int id : new int[] {R.id.btn_back, R.id.btn_restore}) {
			final Button button = store.findViewById(id);
			System.out.println("button: " + button.getText() + (button.isEnabled() ? "" : " (off)"));
		}
		// An empty catalog skips the purchase walk, but Back is still pressed.
		if (rows.getCount() > 0) {
			list.performItemClick(rows.getView(0, null, list), 0, 0);
			idle();
			final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("\ntapped row 0; dialog: " + describe(confirm));
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			System.out.println("pressed " + confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "; dialog: " + describe(ShadowDialog.getLatestDialog()));
			// The dialog showing just after the confirm is remembered, and the wait ends once any
			// other dialog replaces it. If none does, waitFor stops after 20 seconds and the next
			// line prints what is showing.
			final Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(() -> ShadowDialog.getLatestDialog() != progress);
			System.out.println("market answered; dialog: " + describe(ShadowDialog.getLatestDialog()));
			ShadowDialog.getLatestDialog().dismiss();
		}
		((Button) store.findViewById(R.id.btn_back)).performClick();
		System.out.println("\npressed Back; store finishing " + store.isFinishing() + ", result " + shadowOf(store).getResultCode());
		// The store's result code and intent reach Primary as the answer to request 2; padding is
		// printed to show the effect.
		shadowOf(primary).receiveResult(opened, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		System.out.println("Primary took request 2: padding " + state.padding);
		server.stop();
	}

	private void bluetooth(final Primary primary, final AppState state) throws Exception {
		// The scan and connect permissions are granted first, so the walk runs with them already
		// held.
		shadowOf(primary.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		((ShadowBluetoothAdapter) org.robolectric.shadow.api.Shadow.extract(adapter)).setEnabled(false);
		primary.startActivityForResult(new Intent(primary, BluetoothSearch.class), 1);
		final Intent opened = shadowOf(primary).getNextStartedActivityForResult().intent;
		final BluetoothSearch search = Robolectric.buildActivity(BluetoothSearch.class, opened).setup().get();
		Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
		System.out.println("\nBluetooth screen opened; it asks: " + asked.getAction());
		((ShadowBluetoothAdapter) org.robolectric.shadow.api.Shadow.extract(adapter)).setEnabled(true);
		shadowOf(search).receiveResult(asked, Activity.RESULT_OK, new Intent());
		asked = shadowOf(search).getNextStartedActivityForResult().intent;
		System.out.println("user allowed; it asks: " + asked.getAction());
		// The second request is answered with result code 300, not RESULT_OK. The output then
		// shows whether discovery runs and whether both buttons are enabled.
		shadowOf(search).receiveResult(asked, 300, new Intent());
		System.out.println("user granted; discovering " + adapter.isDiscovering() + "; dialog: " + describe(ShadowDialog.getLatestDialog())
				+ "; buttons on " + search.findViewById(R.raw.back01).isEnabled() + "/" + search.findViewById(R.raw.back02).isEnabled());
		// Discovery broadcasts are sent by hand: started, one ACTION_FOUND per address and name
		// pair, then finished. The looper is idled between them so the receivers run before the
		// next step.
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (final String[] found : new String[][] {{"00:11:22:33:44:55", "Scouter"}, {"66:77:88:99:AA:BB", "Capsule"}}) {
			final BluetoothDevice device = adapter.getRemoteDevice(found[0]);
			search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, found[1]));
		}
		idle();
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// The dialog expected after discovery lists the found devices, and its adapter items are
		// printed in order.
		final AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("discovery finished; dialog: " + describe(choice) + "; buttons on "
				+ search.findViewById(R.raw.back01).isEnabled() + "/" + search.findViewById(R.raw.back02).isEnabled());
		final ListView devices = choice.getListView();
		for (int i = 0; i < devices.getAdapter().getCount(); i++) System.out.println("device " + i + ": " + devices.getAdapter().getItem(i));
		// Picking the first device should finish the screen; waitFor polls isFinishing for up to
		// 20 seconds.
		shadowOf(devices).performItemClick(0);
		waitFor(search::isFinishing);
		System.out.println("chose device 0 (" + search.selectedDevice.getAddress() + "); screen finishing " + search.isFinishing()
				+ ", result " + shadowOf(search).getResultCode() + ", toast " + ShadowToast.getTextOfLatestToast());
		// The result reaches Primary as the answer to request 1, and width shows its effect.
		shadowOf(primary).receiveResult(opened, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		System.out.println("Primary took request 1: width " + state.width);
	}

	private static String text(final View row, final int id) {
		return String.valueOf(((TextView) row.findViewById(id)).getText());
	}

	/**
	 * Builds one line: class name, title, the message if it is not empty, then the text of each
	 * visible positive and negative button. A null or hidden dialog gives "none".
	 */
	private static String describe(final Dialog dialog) {
		if (dialog == null || !dialog.isShowing()) return "none";
		final android.widget.TextView message = dialog.findViewById(android.R.id.message);
		String text = dialog.getClass().getSimpleName() + " \"" + shadowOf(dialog).getTitle() + "\"";
		if (message != null && message.getText().length() > 0) text += " \"" + message.getText() + "\"";
		if (dialog instanceof AlertDialog) {
			for (final int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				final Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) text += " [" + button.getText() + "]";
			}
		}
		return text;
	}

	private static void idle() {
		// Runs the tasks that are due now on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or 20 seconds pass. */
	private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		// The limit is wall-clock time. On timeout the loop just ends without an error, so callers
		// go on and print the state as it is.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The sleep gives work off the main thread time to post results before the looper is
			// run again.
			Thread.sleep(50);
			idle();
		}
	}
}
