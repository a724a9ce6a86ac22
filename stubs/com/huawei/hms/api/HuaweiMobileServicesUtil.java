/* Stand-in for Huawei HMS base (not on any registry): only the members this project calls. */
package com.huawei.hms.api;

import android.app.Application;
import android.util.Log;

public class HuaweiMobileServicesUtil {

    private static Application application;

    public static void setApplication(Application app) {
        application = app;
        Log.i("HMS", "setApplication " + app.getPackageName());
    }
}
