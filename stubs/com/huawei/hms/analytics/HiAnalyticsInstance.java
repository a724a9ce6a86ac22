/* Stand-in for Huawei HMS Analytics (not on any registry): only the members this project calls; it logs what it gets. */
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

public class HiAnalyticsInstance {

    HiAnalyticsInstance() {
    }

    public void onEvent(String eventId, Bundle params) {
        Log.i("HiAnalytics", "onEvent " + eventId + " " + params);
    }
}
