/*
 * Captures one purchase state change as a Runnable so it can be posted and later replayed as a
 * single onPurchaseStateChanged call.
 */
package effects;

// Delivers a purchase state change to the observer on its handler.
class ObserverNotifier implements Runnable
{
  final BasePurchaseObserver observer;

  final PurchaseResult    purchaseState;

  final String            productId;

  final int               quantity;

  final long              purchaseTime;

  final String            developerPayload;

  ObserverNotifier( final BasePurchaseObserver observer, final PurchaseResult purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload )
  {
    this.observer = observer;
    this.purchaseState = purchaseState;
    this.productId = productId;
    this.quantity = quantity;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }

  @Override
  public void run( )
  {
    // Runs on whatever thread executes the Runnable; BasePurchaseObserver posts it to its handler,
    // so the callback lands on that handler's thread.
    observer.onPurchaseStateChanged( purchaseState, productId, quantity, purchaseTime, developerPayload );
  }
}
