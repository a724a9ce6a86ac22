/* Stand-in for Huawei AGConnect auth (not on any registry): only the members this project calls. */
package com.huawei.agconnect.auth;

/** What a sign-in or a link gives; the channel reads nothing from it. */
public class SignInResult {

    SignInResult() {
    }
}
