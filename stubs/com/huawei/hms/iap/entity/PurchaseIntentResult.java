/* Stand-in for Huawei HMS in-app purchases (not on any registry): only the members this project calls. */
package com.huawei.hms.iap.entity;

import com.huawei.hms.common.Status;

public class PurchaseIntentResult {

    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
