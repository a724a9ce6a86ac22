/* Stand-in for Huawei HMS Analytics (not on any registry): only the members this project calls; it logs what it gets. */
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsTools {

    public static void enableLog() {
        Log.i("HiAnalytics", "enableLog");
    }
}
