/*
 * Fetches the downloadable resource list on a background thread and sorts it by path into
 * character, card and global-data lists. start resets the flags and takes the context from
 * AppState. run then reuses or obtains a device UUID, requests the list, and requests a URL for
 * each supported entry, all through ResponseParser.postToPurchaseServer. Each failure stops the
 * run with a status code. Callers poll isDone, then read getStatus and the getItem accessors,
 * which index the lists without locking.
 */
package effects;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceListLoader implements Runnable
{
  /**
   * Both are set by start from AppState.context. run reads context, so it depends on start having
   * been called first.
   */
  private Activity activity = null;
  private Context context = null;
  
  /**
   * Set from the worker thread and read by pollers; status is set before done.
   */
  private volatile boolean done = false;
  /**
   * Pollers can read this without volatile because they read it only after seeing done become
   * true.
   */
  private int status = 0;
  
  private String label = "";
  
  // リソースリスト
  private List charItems = new ArrayList();
  /**
   * run clears and refills these lists on the worker thread with no locking, so read them only
   * after isDone returns true.
   */
  private List cardItems = new ArrayList();
  private List gdatItems = new ArrayList();
  
  public ResourceListLoader()
  {
	Board b = AppContext.getState().getBoard();
	label = "" + b.getLabel(AppContext.getState());
  }
  
  // 共通エラーコード
  // 0  = 成功
  // 1  = UUID生成失敗 HTTP通信エラー
  // 2  = UUID生成失敗 JSONエラー
  // 3  = UUID生成失敗 その他エラー
  // 4  = リソースリスト取得 HTTP通信エラー
  // 5  = リソースリスト取得 JSONエラー
  // 6  = リソース取得 HTTP通信エラー
  // 8  = 配列格納 バージョンパース失敗
  // 9  = 配列格納 その他エラー
  
  public int getStatus()
  {
    return status;
  }
      
  /**
   * Unknown types count as 0 items, so a loop bounded by getItemCount never reaches the
   * index-based getters for them.
   */
  public int getItemCount(int type)
  {
    switch(type)
    {
      case ResourceItem.TYPE_CHARACTER:
        return charItems.size();
      case ResourceItem.TYPE_CARD:
        return cardItems.size();
      case ResourceItem.TYPE_GLOBAL_DATA:
        return gdatItems.size();
      default:
        return 0;
    }
  }
  
  /**
   * index is not checked, and outside 0 to getItemCount(type)-1 List.get throws
   * IndexOutOfBoundsException. An unknown type returns -1 before any list is touched.
   */
  public int getItemNumber(int type, int index)
  {
    List items;
    switch(type)
    {
      case ResourceItem.TYPE_CHARACTER:
        items = charItems;
        break;
      case ResourceItem.TYPE_CARD:
        items = cardItems;
        break;
      case ResourceItem.TYPE_GLOBAL_DATA:
        items = gdatItems;
        break;
      default:
        return -1;
    }
    return ((ResourceItem)items.get(index)).number;
  }
  
  /**
   * Uses the same lookup as getItemNumber, but returns an empty string for an unknown type.
   */
  public String getItemUrl(int type, int index)
  {
    List items;
    switch(type)
    {
      case ResourceItem.TYPE_CHARACTER:
        items = charItems;
        break;
      case ResourceItem.TYPE_CARD:
        items = cardItems;
        break;
      case ResourceItem.TYPE_GLOBAL_DATA:
        items = gdatItems;
        break;
      default:
        return "";
    }
    return ((ResourceItem)items.get(index)).url;
  }
  
  /**
   * Resets done and status on the calling thread before the worker starts, so a poll right after
   * start never sees the previous run's result. The old lists stay readable until run clears them.
   */
  public void start()
  {
    done = false;
    status = 0;
    AppState state = AppContext.getState();
    context = state.context;
    activity = (Activity)state.context;
    new Thread(this).start();
  }
  
  public boolean isDone()
  {
    return done;
  }
  
  /**
   * Uses the same lookup as getItemNumber, returning -1 for an unknown type.
   */
  public int getItemRevision(int type, int index)
  {
    List items;
    switch(type)
    {
      case ResourceItem.TYPE_CHARACTER:
        items = charItems;
        break;
      case ResourceItem.TYPE_CARD:
        items = cardItems;
        break;
      case ResourceItem.TYPE_GLOBAL_DATA:
        items = gdatItems;
        break;
      default:
        return -1;
    }
    
    return ((ResourceItem)items.get(index)).revision;
  }
  
  // リソースリスト取得スレッド
  public void run()
  {
    ResponseParser.reset();
    boolean uuidOk = true;
    
    // リソースリストのクリア
    charItems.clear();
    gdatItems.clear();
    cardItems.clear();
    
    // UUID設定
    if(uuidOk)
    {
      // Device IDの取得
      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // サーバ接続用変数初期化
      AppConfig.initialize(activity, deviceId, 1);
      // アプリID設定
      AppConfig.packageName = "com.vellafen.dragonballtap";
      AppConfig.simpleName = "dragonballtap";
      // UUIDの取得
      uuidOk = true;
      
      // ローカルに保存していたらUUIDを読み込む
      if(AppConfig.uuid == null)
      {
        // Reached only while AppConfig.uuid is null. Because that field is static, a UUID from an
        // earlier run in this process skips both the preference read and the issue request.
        String prevUuid = null;
        try
        {
          // If retrievePreferenceRaw returns null, length() throws and the catch treats it as no
          // saved UUID. An empty saved string is likewise not adopted.
          prevUuid = AppContext.retrievePreferenceRaw(context, "uniddata", "unid");
          if(prevUuid.length() > 0)
          {
            AppConfig.uuid = prevUuid;
          }
        }
        catch(Exception e)
        {
          // エラーの場合保存していない時と同じにする
          AppConfig.uuid = null;
        }
        if(AppConfig.uuid == null)
        {
          // 保存されていない場合はサーバから新規取得する
          ServerClient.buildUserAgent(AppConfig.simpleName, AppConfig.versionName, AppConfig.versionCode, AppConfig.deviceInfo, "");
          
          // UUID発行要求
          Map requestMap = new HashMap();
          requestMap.put("app_id", AppConfig.packageName);
          requestMap.put("app_rev", AppConfig.versionCode);
          requestMap.put("ostype", AppConfig.deviceInfo);
          String json = JsonHelper.buildRequest("issue", requestMap);
          String uuidResponse = ResponseParser.postToPurchaseServer(json);
          
          if(uuidResponse == null)
          {
            // ネットから取得できなかった場合処理しない
            status = 1;
            done = true;
            return;
          }
          else
          {
            // 取得したデータを元にUUID取得
            JSONObject uuidResult = JsonHelper.getResultObject(uuidResponse);
            if(uuidResult == null)
            {
              status = 2;
              done = true;
              return;
            }
            try
            {
              // getString throws when uuid is missing, and the catch below turns that into status
              // 3 with an immediate return.
              AppConfig.uuid = uuidResult.getString("uuid");
              // An empty ID skips the list fetch; done is still set at the end, with status 3.
              if(AppConfig.uuid == null || AppConfig.uuid.length() <= 0)
              {
                uuidOk = false;
                status = 3;
              }
              if(uuidOk)
              {
                try
                {
                  // The UUID is saved only after a non-empty one arrives, so a later process start
                  // reads it back instead of asking the server. A failed save only means another
                  // issue request next time.
                  AppContext.savePreferenceRaw(context, "uniddata", "unid", AppConfig.uuid);
                }
                catch(Exception e)
                {
                  // 保存失敗は無視する
                }
              }
            }
            catch(Exception e)
            {
              status = 3;
              done = true;
              return;
            }
          }
        }
      }
      
      // Rebuilt with the UUID, replacing the agent with the empty UUID that was used for the issue
      // request.
      ServerClient.buildUserAgent(AppConfig.simpleName, AppConfig.versionName, AppConfig.versionCode, AppConfig.deviceInfo, AppConfig.uuid);
    }
    
    if(uuidOk)
    {
      // リソースリスト取得
      Map requestMap = new HashMap();
      requestMap.put("app_id", AppConfig.packageName);
      requestMap.put("app_rev", AppConfig.versionCode);
      requestMap.put("ostype", AppConfig.deviceInfo);
      String json = JsonHelper.buildRequest("list", requestMap);
      String listResponse = ResponseParser.postToPurchaseServer(json);
      if(listResponse == null)
      {
        // リソースリスト取得失敗
        status = 4;
        done = true;
        return;
      }
      else
      {
        // 取得したデータを元にリソースリスト構築
        JSONArray listResult = JsonHelper.getResultArray(listResponse);
        if(listResult == null)
        {
          // リソースリスト変換失敗
          status = 5;
          done = true;
          return;
        }
        try
        {
          int count = listResult.length();
          for(int i = 0; i < count; i++)
          {
            Map resourceRequestMap = new HashMap();
            
            ProductItem product = new ProductItem("list", listResult.getJSONObject(i));
            // attribute is a slash path. With a leading slash, "/data/char/05x" splits into "",
            // "data", "char" and "05x", giving the character type and number 5 from the first two
            // characters of the last part.
            String[] pathArr = product.attribute.split("/");
            // Entries whose second path part does not start with data are skipped without a
            // request. A data path with fewer than three parts throws and ends the run with status
            // 9.
            if(pathArr[1].startsWith("data"))
            {
              int type;
              if(pathArr[2].startsWith("char"))
              {
                type = ResourceItem.TYPE_CHARACTER;
              }
              else if(pathArr[2].startsWith("card"))
              {
                type = ResourceItem.TYPE_CARD;
              }
              else if(pathArr[2].startsWith("gdat"))
              {
                type = ResourceItem.TYPE_GLOBAL_DATA;
              }
              else
              {
                // 対応していないタイプは無視
                continue;
              }
              
              // 対応しているものだけ取得
              resourceRequestMap.put("app_id", AppConfig.packageName);
              resourceRequestMap.put("product_id", product.productId);
              resourceRequestMap.put("uuid", AppConfig.uuid);
              resourceRequestMap.put("resource_rev", product.resourceRevision);
              resourceRequestMap.put("signedData", "");
              resourceRequestMap.put("signature", "");
              resourceRequestMap.put("ostype", AppConfig.deviceInfo);
              String resourceJson = JsonHelper.buildRequest("resource", resourceRequestMap);
              String resourceResponse = ResponseParser.postToPurchaseServer(resourceJson);
              // A null response stops the whole run with status 6. Items already added stay in the
              // lists, and later entries are never fetched.
              if(resourceResponse == null)
              {
                // リソース取得失敗
                status = 6;
                done = true;
                return;
              }
              else
              {
                // 取得したデータを元にレスポンス変換
                JSONObject resourceResult = JsonHelper.getResultObject(resourceResponse);
                // A response without a usable result object skips only this entry and leaves
                // status unchanged.
                if(resourceResult != null)
                {
                  try
                  {
                    // A non-numeric revision, a missing url, or a fourth path part that is
                    // missing, shorter than two characters or not numeric all land in the catch
                    // below with status 8.
                    int revision = Integer.parseInt(product.resourceRevision);
                    String url = resourceResult.getString("url");
                    int number = Integer.parseInt(pathArr[3].substring(0, 2));
                    if(type == ResourceItem.TYPE_CHARACTER)
                    {
                      charItems.add(new ResourceItem(this, type, revision, number, url));
                    }
                    else if(type == ResourceItem.TYPE_CARD)
                    {
                      cardItems.add(new ResourceItem(this, type, revision, number, url));
                    }
                    else
                    {
                      gdatItems.add(new ResourceItem(this, type, revision, number, url));
                    }
                  }
                  catch(Exception e)
                  {
                    // バージョンのパース失敗
                    status = 8;
                    done = true;
                    return;
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          // Reached for errors outside the per-entry parse, such as listResult.getJSONObject
          // failing on an element that is not an object, or a short data path.
          status = 9;
          done = true;
          return;
        }
      }
    }
    
    try {
    	// Holds done back for about one second after the last request. An interrupt only cuts the
    	// wait short, and done is still set.
    	Thread.sleep(1000);
    } catch (InterruptedException e) {
    	
    }
    
    // Set last, after all list writes, so a poller that sees true also sees the finished lists and
    // status.
    done = true;
    
  }
}
