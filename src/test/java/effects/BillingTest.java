/*
 * Robolectric tests of the store screen against a stub store server. They cover the billing check,
 * restore, paid and unpaid purchases, the purchase database's counting, and the dialog shown for
 * each response code. Purchases are checked through the dialogs they show, the rows written to
 * purchase.db, and what the Board grants. BillingService's static switches set each answer the
 * market gives and are put back after each test.
 */
package effects;

import static effects.Screens.latestDialog;
import static effects.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.vellafen.dragonballtap.apk.R;
import com.vellafen.dragonballtap.apk.smap;

import jp.co.bandainamcogames.Smap.Market.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private StoreServer server;
	private smap store;

	@Before
	public void startServer() throws Exception {
		server = Screens.storeServer();
	}

	@After
	public void reset() {
		// BillingService.answer and billingSupported are static, so a test that changes them would
		// otherwise leak its setting into the next test.
		server.stop();
		BillingService.answer = PurchaseResult.CANCELED;
		BillingService.billingSupported = true;
	}

	/** Buys the row and returns the titles of the dialogs that showed meanwhile. */
	private String buy(final int row) throws Exception {
		final ListView list = store.findViewById(R.id.item_listview);
		list.performItemClick(null, row, row);
		// The count is taken after the item click, so the confirm dialog already shown is left out
		// of the returned titles.
		final int before = ShadowDialog.getShownDialogs().size();
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until a result dialog has appeared and the progress dialog is gone, so the
		// purchase has fully finished.
		Screens.waitFor(() -> ShadowDialog.getShownDialogs().size() > before && smap.getProgressDialog(store) == null);
		String titles = "";
		for (final android.app.Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
			titles += title(dialog) + ";";
		}
		return titles;
	}

	/**
	 * Reads purchase.db directly. For example, "PURCHASED CANCELED PURCHASED quantity 2" lists
	 * each order's state in row order, then the bought count, which is 0 when the product has no
	 * purchased row.
	 */
	private String history(final String productId) {
		final SQLiteDatabase db = store.openOrCreateDatabase("purchase.db", 0, null);
		try (Cursor history = db.rawQuery("SELECT state FROM history WHERE productId = ?", new String[] {productId});
				Cursor purchased = db.rawQuery("SELECT quantity FROM purchased WHERE _id = ?", new String[] {productId})) {
			String rows = "";
			while (history.moveToNext()) rows += PurchaseResult.fromValue(history.getInt(0)) + " ";
			return rows + "quantity " + (purchased.moveToNext() ? purchased.getInt(0) : 0);
		}
	}

	@Test
	public void theBillingCheckAllowsRestoreAndRestoreEndsWithOk() throws Exception {
		store = Screens.openStore(server.url());
		store.findViewById(R.id.btn_restore).performClick();
		assertEquals("Restoring", title(latestDialog()));
		assertEquals("Restoring your purchases…", ShadowToast.getTextOfLatestToast());
		Screens.idle();
		// Restore completing is what marks the database as initialised in the preferences.
		assertTrue(store.getPreferences(0).getBoolean("db_initialized", false));
		assertNull(smap.getProgressDialog(store));
	}

	@Test
	public void unsupportedBillingShowsItsDialogAndKeepsRestoreOff() throws Exception {
		BillingService.billingSupported = false;
		store = Screens.openStore(server.url());
		final AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals("Purchases unavailable", title(dialog));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		final Intent help = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// The negative button of the unsupported dialog opens the billing help page.
		assertEquals("https://support.example/en-us/billing", help.getDataString());

		store.findViewById(R.id.btn_restore).performClick();
		// With billing unsupported, restore starts nothing, so no progress dialog appears.
		assertNull(smap.getProgressDialog(store));
	}

	@Test
	public void anUnpaidPurchaseIsRecordedAndEndsInTheCancelDialog() throws Exception {
		store = Screens.openStore(server.url());
		assertEquals("Purchasing;Purchase cancelled;", buy(0));
		// A cancelled order is still recorded in the history, but it adds no quantity and grants
		// nothing.
		assertEquals("CANCELED quantity 0", history(smap.getItems()[0].label));
		assertFalse(AppContext.getState().getBoard().isGranted(AppContext.getState(), 3));
	}

	@Test
	public void aPaidPurchaseIsGrantedForItsKind() throws Exception {
		BillingService.answer = PurchaseResult.PURCHASED;
		store = Screens.openStore(server.url());
		final AppState state = AppContext.getState();
		final Board board = state.getBoard();
		buy(0);
		assertEquals("PURCHASED quantity 1", history(smap.getItems()[0].label));
		// Store row 0 grants Board item 3, and the row's price then reads "Owned".
		assertTrue(board.isGranted(state, 3));
		assertEquals("Item added", ShadowToast.getTextOfLatestToast());
		final ListView list = store.findViewById(R.id.item_listview);
		assertEquals("Owned", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_price)).getText().toString());

		buy(1);
		// Row 1 sets ranks 3, 5 and 10 and commits data 5.
		assertTrue(board.hasRank(state, 3) && board.hasRank(state, 5) && board.hasRank(state, 10));
		assertTrue(board.getDataStatus(state, 5) != 0);
	}

	@Test
	public void thePurchaseCountRebuildsFromTheHistory() {
		store = org.robolectric.Robolectric.buildActivity(smap.class).get();
		final PurchaseDatabase database = new PurchaseDatabase(store);
		// The return value is the product's bought quantity. o1 purchased gives 1, o2 cancelled
		// leaves it at 1, and o3 purchased gives 2.
		assertEquals(1, database.recordPurchase("o1", "p", PurchaseResult.PURCHASED, 1, null));
		assertEquals(1, database.recordPurchase("o2", "p", PurchaseResult.CANCELED, 2, null));
		assertEquals(2, database.recordPurchase("o3", "p", PurchaseResult.PURCHASED, 3, null));
		// Order ids are the history key, so o3 again adds no row and no quantity. That is why "p"
		// has three history rows, not four.
		assertEquals("the same order counts once", 2, database.recordPurchase("o3", "p", PurchaseResult.PURCHASED, 3, null));
		assertEquals(0, database.recordPurchase("o4", "q", PurchaseResult.CANCELED, 4, null));
		assertEquals("PURCHASED CANCELED PURCHASED quantity 2", history("p"));
		assertEquals("CANCELED quantity 0", history("q"));
		database.close();
	}

	@Test
	public void eachResponseCodeHasItsDialog() throws Exception {
		store = Screens.openStore(server.url());
		final BasePurchaseObserver observer = ObserverRegistry.observer;
		final String[] titles = new String[3];
		// Code 0 is OK and 1 is CANCELLED. Code 7 is not listed, so fromCode returns null.
		final ResponseCode[] codes = {ResponseCode.fromCode(0), ResponseCode.fromCode(1), ResponseCode.fromCode(7)};
		for (int i = 0; i < codes.length; i++) {
			// A progress dialog is shown before each code, so the check that follows proves every
			// code dismisses it.
			store.showProgress(true, 0);
			observer.onConfirmResult(null, codes[i]);
			Screens.idle();
			assertNull(smap.getProgressDialog(store));
			titles[i] = latestDialog() == null ? "none" : title(latestDialog());
			// Each code's dialog is dismissed so it cannot be read as the next code's.
			if (latestDialog() != null) latestDialog().dismiss();
		}
		// OK shows no dialog, CANCELLED shows the cancel dialog, and an unknown code shows the
		// failure dialog.
		assertEquals("none|Purchase cancelled|Purchase failed", String.join("|", titles));
	}
}
