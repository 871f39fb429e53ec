/*
 * Drives the smap store screen under Robolectric against a local catalog server and checks what it
 * shows. Each test opens the screen through Screens, then reads rows from the list adapter, the
 * latest dialog and the static item array. A fresh StoreServer is started before each test and
 * stopped after it. Tests that need malformed replies script their own HttpServer, keyed by method
 * name, and stop it themselves.
 */
package effects;

import static effects.Screens.latestDialog;
import static effects.Screens.message;
import static effects.Screens.replies;
import static effects.Screens.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.vellafen.dragonballtap.apk.R;
import com.vellafen.dragonballtap.apk.smap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private StoreServer server;

	@Before
	public void startServer() throws Exception {
		server = Screens.storeServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Renders a row afresh, with no recycled view, and reads one field as text. For the icon view
	 * it returns "true" or "false" for whether a drawable is set, since an ImageView has no text.
	 */
	private static String rowText(final smap store, final int row, final int id) {
		final ListView list = store.findViewById(R.id.item_listview);
		final View view = list.getAdapter().getView(row, null, list);
		return id == R.id.listitem_icon ? String.valueOf(((ImageView) view.findViewById(id)).getDrawable() != null)
				: String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	@Test
	public void theStoreListsTheProductsAndKeepsItsUuid() throws Exception {
		smap store = Screens.openStore(server.url());
		// AppConfig.uuid is static; it is kept here for the reuse check at the end of the test.
		final String uuid = AppConfig.uuid;
		assertNotNull(uuid);
		// The same id must also be saved under preference file "uniddata", key "unid". That saved
		// copy is what a later store session reads back.
		assertEquals(uuid, AppContext.retrievePreferenceRaw(store, "uniddata", "unid"));
		assertEquals(2, smap.getItems().length);
		assertEquals("Fighter pack", rowText(store, 0, R.id.listitem_name));
		assertEquals("Not owned", rowText(store, 0, R.id.listitem_price));
		assertEquals("true", rowText(store, 1, R.id.listitem_icon));
		assertEquals(1, smap.getItems()[0].product.category);
		assertEquals(3, smap.getItems()[0].product.number);
		assertArrayEquals(new int[] {3, 5, 10}, smap.getItems()[1].product.rankIds);
		assertNull(latestDialog());

		// Granting 3, the first item's product number, changes its price column from "Not owned"
		// to "Owned" on the next render.
		AppContext.getState().getBoard().grant(AppContext.getState(), 3);
		assertEquals("Owned", rowText(store, 0, R.id.listitem_price));

		// Row 1 has an icon. Rebinding that view to item 0 after clearing item 0's bitmap checks
		// that a recycled row does not keep the old icon.
		final ListView list = store.findViewById(R.id.item_listview);
		final View row = list.getAdapter().getView(1, null, list);
		smap.getItems()[0].product.iconBitmap = null;
		list.getAdapter().getView(0, row, list);
		assertNull("a recycled row drops the last item's icon", ((ImageView) row.findViewById(R.id.listitem_icon)).getDrawable());
		// Binding the same view back to row 1 must show its icon again.
		list.getAdapter().getView(1, row, list);
		assertNotNull(((ImageView) row.findViewById(R.id.listitem_icon)).getDrawable());

		// The back button must finish the screen with result code 255.
		store.findViewById(R.id.btn_back).performClick();
		assertTrue(store.isFinishing());
		assertEquals(255, shadowOf(store).getResultCode());

		// Clearing the static id makes the next store session look it up again; the test expects
		// the stored value to come back unchanged.
		AppConfig.uuid = null;
		// Built directly rather than through Screens.openStore, so the wait for the progress
		// dialog is done here.
		store = org.robolectric.Robolectric.buildActivity(smap.class).setup().get();
		final smap next = store;
		Screens.waitFor(() -> smap.getProgressDialog(next) == null);
		assertEquals("the stored uuid is reused", uuid, AppConfig.uuid);
		// The hardware Back key is consumed and gives the same result code as the button.
		assertTrue(store.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(255, shadowOf(store).getResultCode());
	}

	@Test
	public void aServerThatIsDownOrAnUnusableReplyEndsInTheErrorDialog() throws Exception {
		// Screens.DOWN is an address with no server behind it. The error dialog's positive button
		// must finish the store.
		smap store = Screens.openStore(Screens.DOWN);
		Dialog dialog = latestDialog();
		assertEquals("Store", title(dialog));
		assertEquals("Could not connect.", message(dialog));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(store.isFinishing());

		// Here issue succeeds but list answers with text that is not JSON. That must end in the
		// same connect error.
		final HttpServer bad = Screens.scripted(replies("issue", "{\"result\":{\"uuid\":\"u1\"}}", "list", "not json"));
		store = Screens.openStore(Screens.url(bad));
		assertEquals("Could not connect.", message(latestDialog()));
		bad.stop(0);
	}

	@Test
	public void thePathFilterKeepsOnlyStoreItems() throws Exception {
		// Four products differ only in their attribute path. b has an empty first part, c has data
		// in place of item1, and d has gdat in place of char02. Only a may survive, with its first
		// part x kept as the prefix.
		final String list = "{\"result\":["
				+ "{\"product_id\":\"a\",\"resource_id\":\"1\",\"resource_rev\":\"1\",\"attribute\":\"x/item1/char02/02\",\"icon\":false},"
				+ "{\"product_id\":\"b\",\"resource_id\":\"1\",\"resource_rev\":\"1\",\"attribute\":\"/item1/char02/02\",\"icon\":false},"
				+ "{\"product_id\":\"c\",\"resource_id\":\"1\",\"resource_rev\":\"1\",\"attribute\":\"x/data/char02/02\",\"icon\":false},"
				+ "{\"product_id\":\"d\",\"resource_id\":\"1\",\"resource_rev\":\"1\",\"attribute\":\"x/item1/gdat/02\",\"icon\":false}]}";
		final HttpServer scripted = Screens.scripted(replies("issue", "{\"result\":{\"uuid\":\"u1\"}}", "list", list));
		Screens.openStore(Screens.url(scripted));
		assertEquals(1, smap.getItems().length);
		assertEquals("a", smap.getItems()[0].label);
		assertEquals("x", smap.getItems()[0].product.prefix);

		// Cutting d's path to two parts must fail the whole list, not just drop d.
		final HttpServer shortPath = Screens.scripted(replies("issue", "{\"result\":{\"uuid\":\"u1\"}}", "list",
				list.replace("x/item1/gdat/02", "x/item1")));
		Screens.openStore(Screens.url(shortPath));
		assertEquals("a path of fewer than four parts fails the list", "Could not connect.", message(latestDialog()));
		scripted.stop(0);
		shortPath.stop(0);
	}

	@Test
	public void tappingARowRunsTheBoardCheckAndShowsTheConfirmDialog() throws Exception {
		final smap store = Screens.openStore(server.url());
		final ListView list = store.findViewById(R.id.item_listview);
		// Row 1's rank ids are {3, 5, 10} and none is on the board yet, so a confirm dialog must
		// appear.
		list.performItemClick(null, 1, 1);
		final AlertDialog confirm = (AlertDialog) latestDialog();
		assertEquals("Buy this item?", title(confirm));
		// Cancelling must reset the selection to -1 and leave no dialog showing.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertEquals(-1, smap.getSelectedPosition(store));
		assertNull(latestDialog());

		// Committing 5, one of row 1's rank ids, must be enough for the row to count as owned, so
		// a second tap shows no dialog.
		AppContext.getState().getBoard().commit(AppContext.getState(), 5);
		list.performItemClick(null, 1, 1);
		assertNull("owned data is not offered again", latestDialog());
	}
}
