/* Stand-in for the vivo union SDK (not on any registry): only the members this project calls. */
package com.vivo.unionpay.sdk.open;

import device.SignInDialog;
import device.VendorAccounts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Login asks for the vivo account in a small dialog and answers LOGIN_SUCCESS with the account's uid (derived from the
 * account typed) and an auth token issued for that uid; Cancel answers LOGIN_CANCELLED with neither. Payment answers
 * PAY_CANCELLED unless a test has set paidForTests. Callbacks run on the main thread.
 */
public class VivoUnionSDK {

    public static final int LOGIN_SUCCESS = 100;
    /** The stand-in's code for a login the player cancelled. */
    public static final int LOGIN_CANCELLED = 101;
    public static final int PAY_SUCCESS = 0;
    /** The stand-in's code for a payment the player cancelled. */
    public static final int PAY_CANCELLED = 1;

    /** For tests only: when true, pay answers PAY_SUCCESS. Nothing in the app sets it. */
    public static volatile boolean paidForTests = false;

    public interface LoginCallback {
        /** authToken and uid are null unless the code is LOGIN_SUCCESS. */
        void onResult(int code, String authToken, String uid);
    }

    public interface PayCallback {
        void onResult(int code);
    }

    /**
     * Only logs; nothing is initialized and no vivo service is contacted.
     */
    public static void initSdk(Context context, String appId) {
        Log.i("VivoUnionSDK", "initSdk " + context.getPackageName() + " appId=" + appId);
    }

    public static void login(Activity activity, LoginCallback callback) {
        SignInDialog.show(activity, "vivo account", account -> {
            if (account == null) {
                callback.onResult(LOGIN_CANCELLED, null, null);
            } else {
                String uid = SignInDialog.idOf("", account);
                callback.onResult(LOGIN_SUCCESS, VendorAccounts.issue("vivo", uid), uid);
            }
        });
    }

    /**
     * No payment screen is shown and nothing is charged. The answer is posted to the main thread's
     * queue, so it arrives after pay has returned.
     */
    public static void pay(Activity activity, VivoPayInfo payInfo, PayCallback callback) {
        Log.i("VivoUnionSDK", "pay " + payInfo.transNo + " " + payInfo.productId + " uid=" + payInfo.uid);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paidForTests ? PAY_SUCCESS : PAY_CANCELLED));
    }
}
