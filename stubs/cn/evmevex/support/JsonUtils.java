/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import org.json.JSONObject;

public class JsonUtils {

    /** True when the object has the key with a non-null value. */
    public static boolean hasJsonKey(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }
}
