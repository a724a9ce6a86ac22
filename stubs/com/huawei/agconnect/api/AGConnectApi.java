/* Stand-in for Huawei AGConnect core (not on any registry): only the members this project calls. */
package com.huawei.agconnect.api;

import android.app.Activity;
import android.content.Intent;

public class AGConnectApi {

    private static final AGConnectApi INSTANCE = new AGConnectApi();
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    public static AGConnectApi getInstance() {
        return INSTANCE;
    }

    public ActivityLifecycle activityLifecycle() {
        return lifecycle;
    }

    /** The game activity's lifecycle, which AGConnect is told of; the stand-in has nothing to do on it. */
    public static class ActivityLifecycle {

        public void onCreate(Activity activity) {
        }

        public void onStart() {
        }

        public void onRestart() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onStop() {
        }

        public void onDestroy() {
        }

        public void onNewIntent(Intent intent) {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
