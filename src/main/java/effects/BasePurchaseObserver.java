package effects;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 購入関連の通知を受け取り、UIを更新するためのオブザーバ
 */
public abstract class BasePurchaseObserver
{

  /** 開始インテントパラメータの型 */
  private static final Class[ ] START_INTENT_SENDER_TYPES =
    {
      IntentSender.class,
      Intent.class,
      Integer.TYPE,
      Integer.TYPE,
      Integer.TYPE
    };

  /** アクティビティ */
  private final Activity        activity;

  /** 用途用ハンドラ */
  private final Handler         handler;

  /** 開始インテントメソッド */
  private Method                startIntentSenderMethod;

  /** 開始インテント引数 */
  private Object[ ]             invokeArgs = new Object[ 5 ];

  /**
   * 購入オブサーバの作成
   * 
   * @param activity
   *          - アクティビティ
   * @param handler
   *          - 用途用ハンドラ
   */
  public BasePurchaseObserver( final Activity activity, final Handler handler )
  {
    this.activity = activity;
    this.handler = handler;
    // The lookup is done once, at construction, and its result decides the start path for every
    // later pending intent.
    lookUpStartIntentSender( );
  }

  /**
   * 開始インテントのルックアップ
   */
  private void lookUpStartIntentSender( )
  {
    // getMethod searches public methods, inherited ones included, so the activity subclass need
    // not declare startIntentSender itself.
    try {
      // The method is looked up on the concrete activity class. If it is not found or access is
      // denied, it is left null and startPendingIntent falls back to pendingIntent.send().
      startIntentSenderMethod = activity.getClass( ).getMethod( "startIntentSender", START_INTENT_SENDER_TYPES );
    } catch ( SecurityException e ) {
      startIntentSenderMethod = null;
    } catch ( NoSuchMethodException e ) {
      startIntentSenderMethod = null;
    }
  }

  /**
   * 購入状態変更時に呼び出されます。
   * 
   * @param result
   *          - 購入状態
   * @param productId
   *          - プロダクトID
   * @param quantity
   *          - 個数
   * @param purchaseTime
   *          - 購入時間
   * @param developerPayload
   *          - 開発者が指定したデータ
   */
  public abstract void onPurchaseStateChanged( final PurchaseResult result, final String productId, final int quantity, final long purchaseTime, final String developerPayload );

  /**
   * 課金サポート状態の通知時に呼び出されます。
   * 
   * @param supported
   *          - サポート状態
   */
  public abstract void onBillingSupported( final boolean supported );

  /**
   * 購入問合せの結果受信時に呼び出されます。
   * 
   * @param request
   *          - 購入要求
   * @param responseCode
   *          - 結果コード
   */
  public abstract void onConfirmResult( final BillingRequest request, final ResponseCode responseCode );

  /**
   * 購入情報復元の結果受信時に呼び出されます。
   * 
   * @param request
   *          - 購入要求
   * @param responseCode
   *          - 結果コード
   */
  public abstract void onRestoreResult( final RestoreResponse request, final ResponseCode responseCode );

  /**
   * Starts the pending intent. If the activity has startIntentSender(), it is
   * called via reflection with three extra zero parameters; otherwise
   * pendingIntent.send() is used.
   */
  void startPendingIntent( PendingIntent pendingIntent, Intent intent )
  {

    // Both branches log under this one tag.
    final String tag = "PurchaseObserver";
    if ( startIntentSenderMethod != null ) {
      try {
        // The five arguments follow START_INTENT_SENDER_TYPES in order: the sender, the fill-in
        // intent, then flagsMask, flagsValues and extraFlags, all passed as 0.
        invokeArgs[ 0 ] = pendingIntent.getIntentSender( );
        invokeArgs[ 1 ] = intent;
        invokeArgs[ 2 ] = 0;
        invokeArgs[ 3 ] = 0;
        invokeArgs[ 4 ] = 0;
        // invokeArgs is one array shared by every call, so startPendingIntent must not run on two
        // threads at once.
        startIntentSenderMethod.invoke( activity, invokeArgs );
      } catch ( Exception e ) {
        // Any failure of the reflective call is only logged, including an exception thrown by the
        // activity and wrapped by invoke(). send() is not tried as a fallback.
        Log.e( tag, "error starting activity", e );
      }
    } else {
      try {
        // The activity is the sending context, 0 is the result code, and intent is the fill-in
        // intent.
        pendingIntent.send( activity, 0, intent );
      } catch ( PendingIntent.CanceledException e ) {
        // A cancelled pending intent is only logged, and the caller is not told that nothing
        // started.
        Log.e( tag, "error starting activity", e );
      }
    }
  }

  void postPurchaseStateChanged( final PurchaseResult purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload )
  {
    // Posting makes onPurchaseStateChanged run on the handler's thread rather than on the
    // background thread that recorded the purchase.
    handler.post( new ObserverNotifier( this, purchaseState, productId, quantity, purchaseTime, developerPayload ) );
  }
}
