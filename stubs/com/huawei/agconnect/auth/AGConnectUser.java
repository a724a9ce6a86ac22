/* Stand-in for Huawei AGConnect auth (not on any registry): only the members this project calls. */
package com.huawei.agconnect.auth;

import device.SignInDialog;
import device.VendorAccounts;

import android.app.Activity;

import com.huawei.hmf.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** The signed-in user; its uid comes from the provider and the account typed, its token is issued for that uid. */
public class AGConnectUser {

    final String uid;
    final String token;
    /** Linked accounts by provider. */
    private final Map<Integer, String> linked = new HashMap<>();

    AGConnectUser(int provider, String account) {
        uid = SignInDialog.idOf("agc" + provider + "-", account);
        token = VendorAccounts.issue("huawei", uid);
        linked.put(provider, account);
    }

    /** Links another provider's account, asked for in the sign-in dialog; cancel fails the task. */
    public Task<SignInResult> link(Activity activity, int provider) {
        Task<SignInResult> task = new Task<>();
        SignInDialog.show(activity, AGConnectAuth.hintOf(provider), account -> {
            if (account == null) {
                task.setException(AGConnectAuth.cancelled());
            } else {
                linked.put(provider, account);
                task.setResult(new SignInResult());
            }
        });
        return task;
    }

    public Task<SignInResult> unlink(int provider) {
        linked.remove(provider);
        Task<SignInResult> task = new Task<>();
        task.setResult(new SignInResult());
        return task;
    }
}
