package effects;

import android.content.Context;

// Records a purchase in the database and notifies the registered observer.
final class PurchaseTask implements Runnable
{
  final Context  context;

  final String   orderId;

  final String   productId;

  final PurchaseResult purchaseState;

  final long     purchaseTime;

  final String   developerPayload;

  PurchaseTask( final Context context, final String orderId, String productId, final PurchaseResult purchaseState, long purchaseTime, String nonce )
  {
    this.context = context;
    this.orderId = orderId;
    this.productId = productId;
    this.purchaseState = purchaseState;
    this.purchaseTime = purchaseTime;
    // The nonce argument is stored as the developer payload.
    this.developerPayload = nonce;

  }

  @Override
  public void run( )
  {
    PurchaseDatabase database;
    database = new PurchaseDatabase( context );
    // Each run opens its own PurchaseDatabase, so the lock inside recordPurchase serializes only calls on
    // that instance.
    int quantity = database.recordPurchase( orderId, productId, purchaseState, purchaseTime, developerPayload );
    database.close( );

    synchronized ( ObserverRegistry.class ) {
      // The check and the post happen under the registry lock, so clearObserver cannot null the
      // observer in between. The callback itself runs later, on the handler.
      if ( ObserverRegistry.observer != null ) {
        ObserverRegistry.observer.postPurchaseStateChanged( this.purchaseState, productId, quantity, purchaseTime, developerPayload );
      }
    }
  }
}
