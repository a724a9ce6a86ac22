/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import android.content.Context;
import android.text.TextUtils;

public class HostModelUtils {

    /**
     * The server model: 1 or 3 production, 2 test. Read from YYXX_HOST_MODEL in the yyxx_game group of
     * yyxx_comm.properties; 3 when it is not set.
     */
    public static int getHostModel(Context context) {
        String model = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_HOST_MODEL");
        return TextUtils.isEmpty(model) ? 3 : Integer.parseInt(model.trim());
    }
}
