/*
 * A lazily created, synchronized singleton. Init builds the expected expansion file path in the
 * activity's OBB folder and only logs whether that file exists. For version code 12 and package
 * a.b.c, the name is main.12.a.b.c.obb.
 */
package com.zenrotix.n3d;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * Checks the Play expansion file (main.&lt;versionCode&gt;.&lt;package&gt;.obb) the game data may ship in.
 */
public class ObbDownloadManager {

    private static final String TAG = "ObbDownloadManager";
    private static ObbDownloadManager instance;

    public static synchronized ObbDownloadManager GetInstance() {
        if (instance == null) {
            instance = new ObbDownloadManager();
        }
        return instance;
    }

    public void Init(Activity activity) {
        try {
            long versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            File obbFile = new File(activity.getObbDir(),
                    "main." + versionCode + "." + activity.getPackageName() + ".obb");
            Log.i(TAG, "expansion file " + obbFile + (obbFile.exists() ? " present" : " absent"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info: " + e.getMessage());
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
