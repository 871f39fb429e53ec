/*
 * Builds JSON request strings and unpacks the result member of JSON responses. Every method logs
 * and returns null instead of throwing on failure, so callers must check for null.
 */
package effects;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	public JsonHelper() {
	}
    
    /**
     * Wraps the map as the only element of the params array. For example, method list with a map
     * {a:1} gives an object with method "list" and params [{"a":1}].
     */
    public static String buildRequest(String method, Map params) {
        try {
          JSONObject jsonParams = new JSONObject(params);

          JSONArray paramArray = new JSONArray();
          paramArray.put(jsonParams);
          
          JSONObject json = new JSONObject();
          json.put("method", method);
          json.put("params", paramArray);
          
          String jString = json.toString();
          return jString;
        } catch(Exception e) {
          Log.e("JsonConvert", "Json string error:" + e);
          return null;
        }
    }
    
    public static JSONArray getResultArray(String jString) {
        JSONObject json = parseResponse(jString);
        if(json == null) {
          return null;
        }
        try {
          // Returns null when result exists but is not an array.
          return json.getJSONArray("result");
        } catch(JSONException e) {
          Log.e("JsonConvert", "getResultArray error:" + e);
          return null;
        }
    }
    
    public static JSONObject getResultObject(String jString) {
      JSONObject json = parseResponse(jString);
      if(json == null) {
        return null;
      }
      try {
        // Returns null when result exists but is not an object.
        return json.getJSONObject("result");
      } catch(JSONException e) {
        Log.e("JsonConvert", "getResultObj error:" + e);
        return null;
      }
    }
    
    /**
     * Returns the parsed object only if error is absent, null or 0 and result is present and not
     * null. Unparsable text also gives null, so {"error":3} and {"error":0} both give null, the
     * second because it has no result.
     */
    private static JSONObject parseResponse(String jString) {
        try {
          JSONObject json = new JSONObject(jString);
          if(!json.isNull("error")) {
            int err = json.getInt("error");
            if(err != 0) {
              Log.e("JsonConvert", "Json error no:" + err);
              return null;
            }
          }
          if(json.isNull("result")) {
            return null;
          }
          return json;
        } catch(Exception e) {
          Log.e("JsonConvert", "Json convert error:" + e);
          return null;
        }
    }
}
