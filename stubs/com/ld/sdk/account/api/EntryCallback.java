/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk.account.api;

public interface EntryCallback {
    void callback(boolean success, String msg);
}
