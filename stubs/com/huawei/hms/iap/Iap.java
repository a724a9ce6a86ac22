/* Stand-in for Huawei HMS in-app purchases (not on any registry): only the members this project calls. */
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {

    /**
     * For tests only: when true, a purchase is paid; otherwise the payment screen answers cancelled (60000).
     * Nothing in the app sets it.
     */
    public static volatile boolean paidForTests = false;

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
