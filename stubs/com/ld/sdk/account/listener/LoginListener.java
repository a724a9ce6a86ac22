/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk.account.listener;

public interface LoginListener {
    void onLogout();

    void onSuccess(String openId, String token, String nickName);

    void onError(String msg);
}
