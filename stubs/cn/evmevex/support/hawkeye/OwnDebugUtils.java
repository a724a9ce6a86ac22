/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.hawkeye;

import android.content.Context;

import cn.evmevex.support.PropertiesUtils;

public class OwnDebugUtils {

    /** True when the key of the properties file in assets says "true". */
    public static boolean isOwnDebug(Context context, String file, String group, String key) {
        return Boolean.parseBoolean(PropertiesUtils.getValue4Properties(context, file, group, key));
    }
}
