/* Stand-in for Huawei HMS game services (not on any registry): only the members this project calls. */
package com.huawei.hms.jos;

import com.huawei.hms.support.account.request.AccountAuthParams;

/** What JosAppsClient.init is given. */
public class AppParams {

    /** Told when the game services have something for the game; the stand-in never tells. */
    public interface Listener {
        void onEvent();
    }

    final AccountAuthParams authParams;
    final Listener listener;

    public AppParams(AccountAuthParams authParams) {
        this(authParams, null);
    }

    public AppParams(AccountAuthParams authParams, Listener listener) {
        this.authParams = authParams;
        this.listener = listener;
    }
}
