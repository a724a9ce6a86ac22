/*
 * Signs in through the Google and Facebook options of the SDK's login screen. It checks that the
 * server gets a third_plat_login for the account and the game gets a LoginSdkCallBack. Setup
 * launches without logging in, opens the login screen with loginSdk, and clears Unity's messages
 * so only this test's callbacks count. Each sign-in goes through the device dialog: pick the
 * option, type the account into its edit field, and press Sign in.
 */
package cn.evmevex.eyuancomm.core.impl.login;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.SignInDialog;
import sdkserver.SdkServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Google and Facebook sign-in from the login screen -> third_plat_login -> LoginSdkCallBack. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    @Before
    public void openLogin() throws Exception {
        AppStart.launch();
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        UnityPlayer.sent.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /**
     * Settles after both clicks, because the dialog and the login requests that follow run
     * asynchronously.
     */
    private static void signIn(String option, String account) throws Exception {
        AppStart.click(option);
        AppStart.settle();
        AppStart.type("edit", account);
        AppStart.click("Sign in");
        AppStart.settle();
    }

    private static boolean loggedIn() {
        // Only a login callback whose JSON starts with sdk_uid counts.
        return UnityPlayer.sent.stream().anyMatch(sent -> sent.startsWith("SdkManager.LoginSdkCallBack({\"sdk_uid\":"));
    }

    @Test
    public void aGoogleAccountLogsTheGameIn() throws Exception {
        signIn("yyxx_iv_google", "signin.google@gmail.com");
        // The id must equal what SignInDialog.idOf gives for this account with an empty first
        // argument. The trailing space keeps a longer id from matching.
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith(
                "third_plat_login type=google id=" + SignInDialog.idOf("", "signin.google@gmail.com") + " ")));
        assertTrue(loggedIn());
    }

    @Test
    public void aFacebookAccountLogsTheGameIn() throws Exception {
        signIn("yyxx_iv_facebook", "signin.facebook@example.com");
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith(
                "third_plat_login type=facebook id=" + SignInDialog.idOf("", "signin.facebook@example.com") + " ")));
        assertTrue(loggedIn());
    }

    @Test
    public void aCancelledSignInLeavesThePlayerOnTheLoginChoice() throws Exception {
        AppStart.click("yyxx_iv_google");
        AppStart.settle();
        AppStart.click("Cancel");
        AppStart.settle();
        assertFalse(SdkServer.printed.stream().anyMatch(line -> line.startsWith("third_plat_login type=google")));
        assertFalse(loggedIn());
        // The guest option still being found shows that the login choice stayed open after Cancel.
        assertNotNull(AppStart.find("yyxx_iv_guest"));
    }
}
