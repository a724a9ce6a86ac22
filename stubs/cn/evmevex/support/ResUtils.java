/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import android.content.Context;

/** Resources looked up by name in the app's package. */
public class ResUtils {

    /** The id of the resource of that name and type ("layout", "id", "drawable", ...); 0 when there is none. */
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getResString(Context context, String name) {
        int id = getResId(context, name, "string");
        return id == 0 ? name : context.getString(id);
    }
}
