/*
 * Builds a product entry from a JSON object and carries its icon bitmap; price, number, category,
 * rankIds and prefix keep their field defaults, as the constructor does not touch them.
 */
package effects;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * 商品構成情報クラス
 */
public class ProductItem
{
  /** リクエスト処理キー */
  public String requestKey        = null;
  /** プロダクトID */
  public String productId         = null;
  /** リソースID */
  public String resourceId        = null;
  /** リソースrev */
  public String resourceRevision  = null;
  /** 商品属性 */
  public String attribute         = null;

  /** アイコン有無 */
  public boolean hasIcon = false;
  /** アイコンBitmap */
  public Bitmap  iconBitmap  = null;

  /** 価格 */
  public String  price           = "";
  /** 番号 */
  public int     number       = -1;

  /** 区分 */
  public int     category = 0;
  /** ランクIDリスト */
  public int[ ]  rankIds          = null;
  /** 商品パスの接頭辞 */
  public String  prefix           = null;

  /**
   * 商品構成情報を生成します。
   * 解析に失敗した場合、productIdはnullになります。
   * 
   * @param requestKey
   *          - リクエスト識別キー
   * @param items
   *          - 構成情報のJSONオブジェクト
   */
  public ProductItem( final String requestKey, final JSONObject items )
  {
    try {
      // リクエスト識別キー取得
      this.requestKey = requestKey;

      // Keys are read in order and getString throws on a missing key, so a failure keeps the
      // fields already read; without "attribute", for example, resourceId and resourceRevision
      // stay set while productId goes back to null.
      this.productId = items.getString( "product_id" );
      this.resourceId = items.getString( "resource_id" );
      this.resourceRevision = items.getString( "resource_rev" );
      this.attribute = items.getString( "attribute" );

      // アイコンJSONから存在を取得
      this.hasIcon = items.getBoolean( "icon" );

    } catch ( final Exception e ) {
      // A null productId is the only failure signal; hasIcon stays false if parsing stopped before
      // it.
      this.productId = null;
    }
  }

  /**
   * アイコンBitmapを保持します。
   * 
   * @param iconBitmap
   *          - アイコンBitmap
   */
  public void setIconBitmap( final Bitmap iconBitmap )
  {
    this.iconBitmap = iconBitmap;
  }

}
