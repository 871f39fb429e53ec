/*
 * Keeps one purchase observer in a static field, forwards billing results and pending intents to
 * it on the caller's thread, and records each purchase on a new thread. Setting and clearing lock
 * the class, the same lock PurchaseTask takes before posting, while the forward methods read the
 * field without it.
 */
package effects;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ObserverRegistry
{

  /** The registered BasePurchaseObserver, which is backed by an Activity. */
  static BasePurchaseObserver observer;

  public static void setObserver( BasePurchaseObserver observer )
  {
    synchronized ( ObserverRegistry.class ) {
      ObserverRegistry.observer = observer;
    }
  }

  /**
   * Clears whichever observer is registered, whatever argument is given.
   */
  public static void clearObserver( BasePurchaseObserver observer )
  {
    synchronized ( ObserverRegistry.class ) {
      ObserverRegistry.observer = null;
    }
  }

  public static void startPurchaseTask( final Context context, final PurchaseResult purchaseState, String productId, String orderId, long purchaseTime, String developerPayload )
  {
    // The argument order differs here: PurchaseTask takes orderId before productId.
    PurchaseTask purchaseTask = new PurchaseTask( context, orderId, productId, purchaseState, purchaseTime, developerPayload );
    Thread thread = new Thread( purchaseTask );
    thread.start( );
  }

  public static void forwardBillingSupported( final boolean supported )
  {
    if ( observer != null ) {
      observer.onBillingSupported( supported );
    }
  }

  public static void forwardConfirmResult( final Context context, final BillingRequest request, final ResponseCode responseCode )
  {
    if ( observer != null ) {
      observer.onConfirmResult( request, responseCode );

    }
  }

  public static void forwardPendingIntent( final PendingIntent pendingIntent, final Intent intent )
  {
    final String tag = "ResponseHandler";

    // With no observer, the intent is only logged and dropped.
    if ( observer == null ) {
      Log.d( tag, "UI is not running" );
    } else {
      observer.startPendingIntent( pendingIntent, intent );
    }
  }

  public static void forwardRestoreResult( final Context context, final RestoreResponse request, final ResponseCode responseCode )
  {
    if ( observer != null ) {
      observer.onRestoreResult( request, responseCode );

    }
  }

}
