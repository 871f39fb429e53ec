/*
 * Sends HTTP requests with Apache HttpClient: postJson posts a JSON body and returns the reply
 * text, and downloadBytes fetches a body through a temporary file. Both go through executeRequest,
 * which builds a new client per call with the current timeouts and, once buildUserAgent has run,
 * its user agent. Every failure, including a non-200 status, is logged and turned into a null
 * result rather than thrown.
 */
package effects;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTPを使用したサーバクライアントクラス
 */
public class ServerClient
{
  /** 接続タイムアウト */
  public static int connectTimeout = 5000;
  /** 応答タイムアウト */
  public static int readTimeout    = 20000;

  /** ユーザエージェント */
  private static String userAgent = null;

  /**
   * リクエストを送信します。
   * 
   * @param url
   *          - 接続先URL
   * @param reqData
   *          - リクエストデータ（JSON文字列）
   * @return レスポンスデータ
   */
  public static String postJson( final String url, final String reqData )
  {
    String respStr = null;

    try {
      // POST送信
      final HttpPost request = new HttpPost( url );
      // getBytes uses the platform default charset while the reply is decoded as UTF-8; a null
      // reqData throws here and ends as a null result.
      final ByteArrayEntity entity = new ByteArrayEntity( reqData.getBytes( ) );
      request.setEntity( entity );
      request.setHeader( "Content-type", "application/json" );
      final HttpEntity respEnt = executeRequest( request );

      if ( respEnt != null ) {
        respStr = EntityUtils.toString( respEnt, "UTF-8" );
      }
    } catch ( final Exception e ) {
      Log.e( "HttpControl", "connectPost error:" + e );
      respStr = null;
    }
    return respStr;
  }

  /**
   * ユーザエージェントを生成します。
   * 
   * @param packageName
   *          - パッケージ名
   * @param version
   *          - バージョン
   * @param revision
   *          - リビジョン
   * @param deviceInfo
   *          - 端末情報
   * @param deviceId
   *          - デバイスID
   */
  public static String buildUserAgent( final String packageName, final String version, final String revision, final String deviceInfo, final String deviceId )
  {
    String id = "";
    if ( deviceId != null ) {
      id = deviceId;
    }

    // Example: "com.x.app", "1.2", "34", "ModelX/Android 13" and a null ID give "com.x.app/1.2
    // (Revision 34; ModelX/Android 13; ID )". The value is kept for every later request.
    userAgent = "" + packageName + "/" + version + " (Revision " + revision + "; " + deviceInfo + "; " + "ID " + id + ")";

    return userAgent;
  }

  /**
   * HTTPリクエストを実行します。
   * 
   * @param request
   *          - リクエストパラメータ群
   * @return レスポンスデータ
   */
  private static HttpEntity executeRequest( final HttpUriRequest request )
  {
    HttpEntity respEnt = null;

    try {
      // リクエスト送信
      final HttpClient client = new DefaultHttpClient( );
      // Timeouts are read from the public fields on each call, so changing them affects only later
      // requests; values are milliseconds, 5 s to connect and 20 s to read by default.
      final HttpParams params = client.getParams( );
      // Before buildUserAgent is called no user agent is set, and the client default applies.
      if ( userAgent != null ) {
        params.setParameter( "http.useragent", userAgent );
      }
      // 接続タイムアウト設定
      HttpConnectionParams.setConnectionTimeout( params, connectTimeout );
      // 応答タイムアウト設定
      HttpConnectionParams.setSoTimeout( params, readTimeout );
      final HttpResponse response = client.execute( request );

      // 応答確認
      final int code_int = response.getStatusLine( ).getStatusCode( );
      // Any status other than 200 yields null, so callers cannot tell an HTTP error from a network
      // failure.
      if ( code_int != HttpStatus.SC_OK ) {
        Log.e( "HttpControl", "connect status error:" + code_int );
        respEnt = null;
      } else {
        respEnt = response.getEntity( );
      }
    } catch ( final Exception e ) {
      Log.e( "HttpControl", "connect error:" + e );
      respEnt = null;
    }

    return respEnt;
  }

  /**
   * データをダウンロードします。
   * 
   * @param url
   *          - 接続先URL
   * @return ダウンロードしたデータ
   */
  public static byte[ ] downloadBytes( final String url )
  {
    byte[ ] data = null;
    try {
      final HttpGet request = new HttpGet( url );

      final HttpEntity respEnt = executeRequest( request );
      if ( respEnt != null ) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // The file name is fixed and the stream below opens without append, so each download
        // replaces the same file in the files directory of AppContext.appContext.
        String path = new File( AppContext.appContext.getFilesDir( ), "tmptmptmp.data" ).getPath( );

        try {
          File file = new File( path );
          fos = new FileOutputStream( file, false );
          respEnt.writeTo( fos );
          fos.close( );
          fos = null;

          // GC後に少し待ってから一時ファイルを読み直す
          System.gc( );
          Thread.sleep( 5 );

          file = new File( path );
          if ( file.exists( ) ) {
            // The array is sized from the file length after writing, so the whole body is held in
            // memory; a body over Integer.MAX_VALUE bytes would overflow the int cast.
            data = new byte[ ( int ) file.length( ) ];
            fis = new FileInputStream( file );
            fis.read( data, 0, ( int ) file.length( ) );
          }
        } catch ( Exception e ) {
          // Any write or read error discards partial data and returns null.
          data = null;
        } finally {
          // fos is non-null here only if writing failed before its first close.
          if ( fos != null ) {
            // FileOutputStreamを閉じる
            try {
              fos.close( );
              fos = null;
            } catch ( Exception e ) {
            }
          }
          if ( fis != null ) {
            // FileInputStreamを閉じる
            try {
              fis.close( );
              fis = null;
            } catch ( Exception e ) {
            }
          }
        }
      }
    } catch ( final Exception e ) {
      Log.e( "HttpControl", "connectGet error:" + e );
      data = null;
    }

    return data;
  }
}
