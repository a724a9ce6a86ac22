/* Stand-in for Huawei HMS game services (not on any registry): only the members this project calls; it logs what it gets. */
package com.huawei.hms.jos.games.buoy;

import android.util.Log;

/** The HMS game buoy; the stand-in shows none and logs the calls. */
public class BuoyClient {

    public void showFloatWindow() {
        Log.d("BuoyClient", "showFloatWindow");
    }

    public void hideFloatWindow() {
        Log.d("BuoyClient", "hideFloatWindow");
    }
}
