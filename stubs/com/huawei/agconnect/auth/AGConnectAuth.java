/* Stand-in for Huawei AGConnect auth (not on any registry): only the members this project calls. */
package com.huawei.agconnect.auth;

import device.SignInDialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in through a small dialog that asks for the account (provider 1 Huawei, 2 Facebook, 8 Google); the account
 * typed becomes the current user. Cancel fails the task with an ApiException of status CANCELLED.
 */
public class AGConnectAuth {

    /** The stand-in's status code for a sign-in or link the player cancelled. */
    public static final int CANCELLED = 1;

    /** Told on the main thread of each token change: the new user's token on sign-in, "" on sign-out. */
    public interface TokenListener {
        void onChanged(TokenSnapshot snapshot);
    }

    public static class TokenSnapshot {

        private final String token;

        TokenSnapshot(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private static final AGConnectAuth INSTANCE = new AGConnectAuth();

    private final List<TokenListener> tokenListeners = new CopyOnWriteArrayList<>();
    private AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public AGConnectUser getCurrentUser() {
        return currentUser;
    }

    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    public Task<SignInResult> signIn(Activity activity, int provider) {
        Task<SignInResult> task = new Task<>();
        SignInDialog.show(activity, hintOf(provider), account -> {
            if (account == null) {
                task.setException(cancelled());
                return;
            }
            currentUser = new AGConnectUser(provider, account);
            task.setResult(new SignInResult());
            tokenChanged(currentUser.token);
        });
        return task;
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            tokenChanged("");
        }
    }

    private void tokenChanged(String token) {
        TokenSnapshot snapshot = new TokenSnapshot(token);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TokenListener listener : tokenListeners) {
                listener.onChanged(snapshot);
            }
        });
    }

    static String hintOf(int provider) {
        switch (provider) {
            case 1:
                return "Huawei account";
            case 2:
                return "Facebook account";
            case 8:
                return "Google account";
            default:
                return "Account";
        }
    }

    static ApiException cancelled() {
        return new ApiException(new Status(CANCELLED, "sign-in cancelled"));
    }
}
