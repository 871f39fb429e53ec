package effects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Manages the purchase database. The "history" table stores each recorded
 * purchase, and the "purchased" table stores the current quantity for each
 * product ID.
 */
public class PurchaseDatabase
{

  /**
   * Column order matters: index 2 must stay "state", because recordPurchase reads it with
   * cursor.getInt(2).
   */
  private static final String[]                             HISTORY_COLUMNS =    { android.provider.BaseColumns._ID,       "productId",      "state", "purchaseTime",      "developerPayload"  };

  private static final String[]                             PURCHASED_COLUMNS =  { android.provider.BaseColumns._ID,       "quantity" };

  private DatabaseHelper dbHelper;

  private SQLiteDatabase database;

  public PurchaseDatabase( final Context context )
  {
    dbHelper = new DatabaseHelper( this, context );
    // getWritableDatabase opens the file and creates the tables on first use, so construction does
    // disk work.
    database = dbHelper.getWritableDatabase( );
  }

  /**
   * 購入個数を設定する（0の場合は削除）
   * 
   * @param productId
   *          - プロダクトID
   * @param quantity
   *          - 個数
   */
  private void setPurchasedQuantity( final String productId, final int quantity )
  {
    // A zero count deletes the product's row instead of storing 0, so a product with no counted
    // purchases has no row in "purchased".
    if ( quantity == 0 ) {
      final String[ ] selectionArgs =
        {
          productId
        };
      // Deleting a product that has no row changes nothing.
      database.delete( "purchased", "_id=?", selectionArgs );
    } else {
      final ContentValues values = new ContentValues( );
      // The product ID is the row key, so replace() overwrites any earlier quantity for the same
      // product.
      values.put( "_id", productId );
      values.put( "quantity", quantity );
      database.replace( "purchased", null, values );
    }

  }

  private void insertHistory(
      // 注文ID
      final String orderId,
      // プロダクトID
      final String productId,
      // 状態
      final PurchaseResult purchaseState,
      // 購入時間
      final long purchaseTime,
      // 開発者ペイロード
      final String developerPayload )
  {
    final ContentValues values = new ContentValues( );
    // The order ID is the row key, so recording the same order again replaces its row and the
    // recount below does not count it twice.
    values.put( "_id", orderId );
    values.put( "productId", productId );
    // The state is stored as its ordinal, so reordering the PurchaseResult constants changes the
    // meaning of rows already stored.
    values.put( "state", purchaseState.ordinal( ) );
    values.put( "purchaseTime", purchaseTime );
    values.put( "developerPayload", developerPayload );
    database.replace( "history", null, values );
  }

  /**
   * Records a purchase in the history table and updates the stored quantity
   * for the product.
   * 
   * @param orderId
   *          the order ID
   * @param productId
   *          the product ID
   * @param purchaseState
   *          the purchase state of the product
   * @param purchaseTime
   *          the purchase time
   * @param developerPayload
   *          the developer payload associated with the order
   * @return the current quantity associated with the product id.
   */
  public int recordPurchase( final String orderId, final String productId, final PurchaseResult purchaseState, final long purchaseTime, final String developerPayload )
  {

    // The insert, recount and quantity update run under one lock on this database, so two
    // recordings through it cannot interleave.
    synchronized ( this ) {

      // The history row is written before the recount, so the new order is counted.
      insertHistory( orderId, productId, purchaseState, purchaseTime, developerPayload );

      Cursor cursor = null;
      int quantity = 0;
      try {
        // 履歴取得
        cursor = database.query( "history", HISTORY_COLUMNS, "productId=?", new String[]
          {
            productId
          }, null, null, null, null );

        if ( cursor != null ) {
          // The quantity is rebuilt from the product's whole history. For example, three rows with
          // two in FIRST_STATE or SECOND_STATE give a quantity of 2.
          while ( cursor.moveToNext( ) ) {
            // fromValue gives null for a stored state it does not list, and such rows are not
            // counted.
            final PurchaseResult ps = PurchaseResult.fromValue( cursor.getInt( 2 ) );// 状態カラム
            // A CANCELED report for an order replaces its PURCHASED row, so the recount drops that
            // order. For example, a quantity of 2 becomes 1.
            if ( ps == PurchaseResult.FIRST_STATE || ps == PurchaseResult.SECOND_STATE ) {
              quantity++;
            }
          }
          // This is written only when the query returned a cursor. Otherwise "purchased" is left
          // as it was and 0 is returned.
          setPurchasedQuantity( productId, quantity );
        }

      } finally {
        if ( cursor != null ) {
          cursor.close( );
        }
      }
      return quantity;
    }
  }

  /**
   * Closes the database helper.
   */
  public void close( )
  {
    // Closes the database that the constructor opened.
    dbHelper.close( );
  }

}
