/* Stand-in for Huawei HMS account (not on any registry): only the members this project calls. */
package com.huawei.hms.support.account.request;

/** What an account sign-in asks for. */
public class AccountAuthParams {

    /** The parameters a game signs in with. */
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM_GAME = new AccountAuthParams();

    private AccountAuthParams() {
    }
}
