/*
 * Converts a Bundle or a Map into an org.json JSONObject.
 */
package im.fir.sdk.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class JsonUtil {
    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // wrap converts nested collections, arrays and maps to JSON types and gives null
                // for values it can't represent; put with null leaves the key out. A JSONException
                // is logged and only that key is skipped.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Logger.logFirError(e.toString());
            }
        }
        return json;
    }

    public static JSONObject mapToJson(Map map) {
        return new JSONObject(map);
    }
}
