/*
 * Plain holder for one purchase record; the constructor's short parameters map in order to state,
 * product ID, package name, order ID, time and developer payload.
 */
package effects;

/**
 * 購入情報クラス
 */
public class PurchaseInfo
{
  /** 状態 */
  public PurchaseResult purchaseState;
  /** プロダクトID */
  public String         productId;
  /** パッケージ名 */
  public String         packageName;
  /** 注文ID */
  public String         orderId;
  /** 購入時間 */
  public long           purchaseTime;
  /** 開発者ペイロード */
  public String         developerPayload;

  public PurchaseInfo( PurchaseResult s, String p, String pn, String o, long t, String dp )
  {
    purchaseState = s;
    productId = p;
    packageName = pn;
    orderId = o;
    purchaseTime = t;
    developerPayload = dp;
  }
}
