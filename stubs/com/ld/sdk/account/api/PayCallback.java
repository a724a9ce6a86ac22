/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk.account.api;

public interface PayCallback {
    void payCancel();

    void payFail(String reason);

    void paySuccess(String orderId, String puid, String cpOrderId);
}
