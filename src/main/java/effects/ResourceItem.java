/*
 * One downloadable resource entry built by ResourceListLoader.run. It holds a type constant, a
 * revision, a two-digit number taken from the path, and a download URL.
 */
package effects;

public class ResourceItem
{
  /**
   * Set to the loader that created the entry.
   */
  final ResourceListLoader owner;
  // 種別
  public int type = 0;
  // リソースバージョン
  public int revision = 0;
  // ダウンロードパス
  public String url = "";
  // 番号（整数）
  public int number = 0;
  
  // Character
  public static final int TYPE_CHARACTER  = 0;
  // Card
  public static final int TYPE_CARD       = 1;
  // Global Data
  public static final int TYPE_GLOBAL_DATA  = 2;
  
  public ResourceItem(ResourceListLoader context, int type, int revision, int number, String url)
  {  
    owner = context;
    this.type = type;
    this.revision = revision;
    this.number = number;
    this.url = url;
  } 
}
