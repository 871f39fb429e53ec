package effects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the purchase database and creates PurchaseDatabase's tables: history (one row per order)
 * and purchased (the bought quantity per product).
 */
class DatabaseHelper extends SQLiteOpenHelper {
	DatabaseHelper(final PurchaseDatabase database, final Context context) {
		// Version 1 of purchase.db. Raising the number runs onUpgrade, which leaves the tables as
		// they are.
		super(context, "purchase.db", null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// _id is the order ID in history and the product ID in purchased.
		db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
		db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}
}
