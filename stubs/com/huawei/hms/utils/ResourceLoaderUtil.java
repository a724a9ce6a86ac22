/* Stand-in for Huawei HMS base (not on any registry): only the members this project calls. */
package com.huawei.hms.utils;

import android.content.Context;

public class ResourceLoaderUtil {

    private static Context context;

    /** The context HMS loads its resources from. */
    public static void setmContext(Context context) {
        ResourceLoaderUtil.context = context;
    }
}
