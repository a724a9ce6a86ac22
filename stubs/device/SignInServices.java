/*
 * Stand-in for the Google and Facebook account services at their end (Google Play services' sign-in and
 * Facebook's login and share pages are not on this device): the host hands it each activity the app starts
 * for them; it asks the player for the account (SignInDialog) and answers as the service would, signed in
 * as that account, or cancelled.
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInServices {

    public interface Answer {
        void onResult(int resultCode, Intent data);
    }

    private static final String GOOGLE = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    private static final String FACEBOOK = "com.facebook.FacebookActivity";

    /** Whether request is for one of these services; if it is, the player is asked and answer gets the result. */
    public static boolean answer(Activity activity, Intent request, Answer answer) {
        String target = request.getComponent() == null ? "" : request.getComponent().getClassName();
        if (target.equals(GOOGLE)) {
            SignInDialog.show(activity, "Google account", account -> answer.onResult(
                    account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, google(account)));
            return true;
        }
        if (target.equals(FACEBOOK)) {
            Bundle extras = request.getBundleExtra(LoginFragment.REQUEST_KEY);
            LoginClient.Request login = extras == null ? null : extras.getParcelable(LoginFragment.EXTRA_REQUEST);
            SignInDialog.show(activity, "Facebook account", account -> answer.onResult(
                    account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    login != null ? facebookLogin(login, account) : facebookShare(request, account)));
            return true;
        }
        return false;
    }

    /** Google's answer: the account in the form Play services keeps it (GoogleSignInAccount's JSON), or a cancel status. */
    private static Intent google(String account) {
        if (account == null) {
            return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        // Google returns a signed ID token and a verified account. Here tokenId is plain text
        // built from the hashed account name, the expiry is one hour from now, and no server is
        // asked.
        String id = SignInDialog.idOf("", account);
        try {
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(new JSONObject()
                    .put("id", id).put("tokenId", "google-id-token-" + id).put("email", account).put("displayName", account)
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", id).put("grantedScopes", new JSONArray().put("openid").put("profile").put("email"))
                    .toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Facebook's login answer: a token Facebook issued for that account (VendorAccounts) with the permissions asked for, or a cancel. */
    private static Intent facebookLogin(LoginClient.Request login, String account) {
        String id = account == null ? null : SignInDialog.idOf("", account);
        // The token comes from VendorAccounts, not Facebook. It is granted every permission asked
        // for and declines none, while Facebook can grant only some of them.
        LoginClient.Result result = account == null ? LoginClient.Result.createCancelResult(login, "User canceled log in.")
                : LoginClient.Result.createTokenResult(login, new AccessToken(VendorAccounts.issue("facebook", id),
                        login.getApplicationId(), id, login.getPermissions(), null, null,
                        AccessTokenSource.WEB_VIEW, null, null, null));
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }

    /** Facebook's share page: posted by that account (its post id), or cancelled. */
    private static Intent facebookShare(Intent request, String account) {
        if (account == null) {
            return NativeProtocol.createProtocolResultIntent(request, null, new FacebookOperationCanceledException());
        }
        // Nothing is posted. The post id is the account's id plus the current time in
        // milliseconds, where Facebook returns the id of a real post.
        Bundle posted = new Bundle();
        posted.putString("post_id", SignInDialog.idOf("", account) + "_" + System.currentTimeMillis());
        return NativeProtocol.createProtocolResultIntent(request, posted, null);
    }
}
