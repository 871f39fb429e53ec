/*
 * Holds shared static purchase state (a status message, signed bytes and a pending purchase list)
 * and posts JSON to the purchase server; reset empties the list and both BillingCache entries.
 */
package effects;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser
{
  /** 実施結果のメッセージ */
  public static String    statusMessage   = "";
  /** 署名データのバイト配列 */
  public static byte[ ]   signedBytes     = null;

  /** 購入情報リスト */
  public static List      pendingPurchases = new ArrayList( );

  /**
   * サーバにpurchase要求を送出します。
   * 
   * @param data
   *          - 送信データ
   * @return 受信データ
   */
  public static String postToPurchaseServer( String data )
  {
    String result = null;
    // The setting store.url points the requests at another server.
    String url = System.getProperty( "store.url", "https://billing.example/purchase" );
    // Returns null when the request fails or the server answers with anything but 200.
    result = ServerClient.postJson( url, data );
    return result;
  }

  /**
   * 購入情報を初期化します。
   */
  public static void reset( )
  {
    pendingPurchases.clear( );
    BillingCache.setProductInfo( null );
    BillingCache.setSignedData( null, null );
  }

  /**
   * TextViewに改行して文字列を追記します。
   * 
   * @param view
   *          - 追記先
   * @param text
   *          - 追記する文字列
   */
  public static void appendText( TextView view, String text )
  {
    SpannableStringBuilder sb = new SpannableStringBuilder( view.getText( ) );
    // The newline goes first, so text "b" added to "a" gives "a\nb", and added to an empty view
    // gives a leading blank line.
    sb.append( '\n' );
    sb.append( text );
    view.setText( sb );
  }

  public static void setStatusMessage( String message )
  {
    statusMessage = message;
  }

  public static void setSignedBytes( byte[ ] bytes )
  {
    // Keeps the array reference given, so later changes by the caller show through the getter.
    signedBytes = bytes;
  }

  public static byte[ ] getSignedBytes( )
  {
    return signedBytes;
  }

}
