package effects;

/**
 * 課金キャッシュ情報クラス
 */
public class BillingCache
{
  /** プロダクト情報 */
  public static ProductItem productInfo;
  /** 署名文字列 */
  public static String      signature;
  /** 署名データ */
  public static String      signedData;

  /**
   * プロダクト情報を設定する
   * 
   * @param productInfo
   *          - プロダクト情報
   */
  public static void setProductInfo( ProductItem productInfo )
  {
    // This is static and shared by all callers; passing null clears it, as ResponseParser.reset()
    // does.
    BillingCache.productInfo = productInfo;
  }

  /**
   * 署名データを設定する
   * 
   * @param signedData
   *          - 署名データ
   * @param signature
   *          - 署名文字列
   */
  public static void setSignedData( String signedData, String signature )
  {
    // Both values are always replaced together, so passing two nulls clears the pair.
    BillingCache.signedData = signedData;
    BillingCache.signature = signature;
  }
}
