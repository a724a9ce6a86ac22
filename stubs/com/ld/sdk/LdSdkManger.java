/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk;

import device.SignInDialog;
import device.VendorAccounts;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.entry.info.GameRoleInfo;
import com.ld.sdk.account.entry.info.LdGamePayInfo;
import com.ld.sdk.account.listener.LoginListener;

/**
 * Login asks for the LDPlayer account in a small dialog and answers onSuccess with the account typed as nick name, an
 * openId derived from it and a token issued for that openId; Cancel answers onError. Payment answers payCancel unless a
 * test has set paidForTests. Callbacks run on the main thread.
 */
public class LdSdkManger {

    /** For tests only: when true, showChargeView answers paySuccess. Nothing in the app sets it. */
    public static volatile boolean paidForTests = false;

    private static final String TAG = "LdSdkManger";
    private static final LdSdkManger INSTANCE = new LdSdkManger();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String openId;

    public static LdSdkManger getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, InitCallBack callback) {
        MAIN.post(callback::onSuccess);
    }

    public void showLoginView(Activity activity, LoginListener listener) {
        SignInDialog.show(activity, "LDPlayer account", account -> {
            if (account == null) {
                listener.onError("login cancelled");
                return;
            }
            openId = SignInDialog.idOf("", account);
            listener.onSuccess(openId, VendorAccounts.issue("ld", openId), account);
        });
    }

    public void showChargeView(Activity activity, LdGamePayInfo payInfo, PayCallback callback) {
        Log.i(TAG, "showChargeView " + payInfo.cpOrderId + " " + payInfo.productId + " " + payInfo.commodityPrice + " " + payInfo.currencyType);
        MAIN.post(() -> {
            if (paidForTests) {
                callback.paySuccess("ld-" + payInfo.cpOrderId, openId, payInfo.cpOrderId);
            } else {
                callback.payCancel();
            }
        });
    }

    public void enterGame(Activity activity, GameRoleInfo roleInfo, EntryCallback callback) {
        Log.i(TAG, "enterGame " + roleInfo);
        MAIN.post(() -> callback.callback(true, "ok"));
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void DoRelease(Activity activity) {
    }
}
