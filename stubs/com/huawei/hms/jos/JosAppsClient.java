/* Stand-in for Huawei HMS game services (not on any registry): only the members this project calls. */
package com.huawei.hms.jos;

import android.util.Log;

import com.huawei.hmf.tasks.Task;

public class JosAppsClient {

    JosAppsClient() {
    }

    /** Sets up the game services; succeeds, as on a device whose user has accepted the HMS terms. */
    public Task<Void> init(AppParams params) {
        Log.i("JosApps", "init");
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
