/* Stand-in for the OPPO game SDK (not on any registry): only the members this project calls. */
package com.nearme.game.sdk;

import device.SignInDialog;
import device.VendorAccounts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login asks for the OPPO account in a small dialog and signs in the account typed (its ssoid derived from it, a token
 * issued for that ssoid); Cancel answers onFailure with CANCELLED. Payment answers onFailure with CANCELLED unless a
 * test has set paidForTests. Exit confirms at once. Callbacks run on the main thread.
 */
public class GameCenterSDK {

    /** The stand-in's failure code for a login or payment the player cancelled. */
    public static final int CANCELLED = 1;
    /** The stand-in's failure code for a call that needs a signed-in account. */
    public static final int NOT_SIGNED_IN = 2;

    /** For tests only: when true, doPay answers paid. Nothing in the app sets it. */
    public static volatile boolean paidForTests = false;

    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String account;
    private String ssoid;
    private String token;

    public static void init(String appSecret, Context context) {
        if (appSecret == null) {
            Log.w("GameCenterSDK", "init without app_secret");
        }
        Log.i("GameCenterSDK", "init " + context.getPackageName());
    }

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void doLogin(Activity activity, ApiCallback callback) {
        SignInDialog.show(activity, "OPPO account", typed -> {
            if (typed == null) {
                callback.onFailure("login cancelled", CANCELLED);
                return;
            }
            account = typed;
            ssoid = SignInDialog.idOf("", typed);
            token = VendorAccounts.issue("oppo", ssoid);
            callback.onSuccess("login success");
        });
    }

    /** {"token":..., "ssoid":...} of the signed-in account. */
    public void doGetTokenAndSsoid(ApiCallback callback) {
        MAIN.post(() -> {
            if (account == null) {
                callback.onFailure("not signed in", NOT_SIGNED_IN);
                return;
            }
            callback.onSuccess(json("token", token, "ssoid", ssoid));
        });
    }

    /** {"ssoid":..., "userName":...} when the token and ssoid are the signed-in account's. */
    public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
        MAIN.post(() -> {
            if (account == null || !token.equals(param.token) || !ssoid.equals(param.ssoid)) {
                callback.onFailure("token invalid", NOT_SIGNED_IN);
                return;
            }
            callback.onSuccess(json("ssoid", ssoid, "userName", account));
        });
    }

    public void doPay(Activity activity, PayInfo payInfo, ApiCallback callback) {
        Log.i("GameCenterSDK", "doPay " + payInfo.order + " " + payInfo.amount + " " + payInfo.currency);
        MAIN.post(() -> {
            if (paidForTests) {
                callback.onSuccess("pay success");
            } else {
                callback.onFailure("pay cancelled", CANCELLED);
            }
        });
    }

    /** The exit dialog; the player confirms, so the callback is told to exit. */
    public void onExit(Activity activity, GameExitCallback callback) {
        MAIN.post(callback::exitGame);
    }

    private static String json(String key1, String value1, String key2, String value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
