/*
 * Fills the static app fields from the activity's package, the build number, the device model and
 * OS release, and a device ID turned into a name-based UUID, then reports whether setup finished.
 * Each lookup after the package name has its own catch, so one failure leaves only that field
 * unset.
 */
package effects;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * アプリ情報管理クラス
 */
public class AppConfig
{
  /** パッケージ名 */
  public static String packageName = null;
  /** パッケージ名(末尾の「.」以後の文字列) */
  public static String simpleName  = null;
  /** バージョン名称 */
  public static String versionName = null;
  /** バージョンコード */
  public static String versionCode = null;
  /** 端末情報 */
  public static String deviceInfo  = null;
  /** デバイスID */
  public static String deviceId    = null;
  /** サーバ発行のUUID */
  public static String uuid        = null;

  /**
   * アプリ情報を初期化します
   * 
   * @param activity
   *          - アクティビティ
   * @param deviceId
   *          - デバイスID
   * @param buildNumber
   *          - ビルド番号
   * @return 成功時はtrue
   */
  public static boolean initialize( Activity activity, String deviceId, int buildNumber )
  {
    // This becomes false only when an exception escapes the inner catches, such as a null activity
    // failing at getPackageName.
    boolean r = true;

    try {
      // パッケージ取得
      PackageInfo info = null;
      AppConfig.packageName = activity.getPackageName( );

      // パッケージからシンプルなアプリ名を算出
      try {
        String s[] = AppConfig.packageName.split( "\\." );
        // For a package "com.x.app" this yields "app"; a name with no dot yields the whole name.
        AppConfig.simpleName = s[ s.length - 1 ];
      } catch ( Exception e ) {
        // 何もしない
      }

      // マニフェストからバージョン文字列を取得
      try {
        PackageManager manager = activity.getPackageManager( );
        info = manager.getPackageInfo( AppConfig.packageName, PackageManager.GET_META_DATA );
        AppConfig.versionName = info.versionName;
      } catch ( Exception e ) {
        // 何もしない
      }

      // バージョンコード作成
      AppConfig.versionCode = buildNumber + "";
      AppConfig.deviceInfo = Build.MODEL + "/" + "Android " + android.os.Build.VERSION.RELEASE;

      // デバイスIDを取得
      try {
        // The same input always gives the same UUID string; a null deviceId throws here and leaves
        // the field null.
        AppConfig.deviceId = UUID.nameUUIDFromBytes( deviceId.getBytes( ) ).toString( );
      } catch ( Exception e ) {
        AppConfig.deviceId = null;
      }

    } catch ( Exception e ) {
      Log.e( "AppInfoManager", "init error:" + e );
      r = false;
    }

    return r;
  }

}
