/*
 * Tests the magic skin's login screens, from the game's loginSdk to LoginSdkCallBack. init writes
 * a temporary init config with the age check on, and start points the sdkserver.init property at
 * it before launching and calling initSdk. The static helpers tap, loginSdk, loginSdkAndSwitch,
 * login and loggedIn are also imported by MagicMemberCenterTest, so any change to them affects
 * both classes. Each test runs loginSdk once per login, and each of those calls waits 1.5 s first.
 */
package com.zenrotix.n3d;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.evmevex.eyuancomm.core.impl.SdkJsImpl;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import sdkserver.SdkServer;

import static com.zenrotix.n3d.AppStart.call;
import static com.zenrotix.n3d.AppStart.click;
import static com.zenrotix.n3d.AppStart.find;
import static com.zenrotix.n3d.AppStart.settle;
import static com.zenrotix.n3d.AppStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the magic skin's login screens (init's sdk_ui_code "1"), from the game's loginSdk to LoginSdkCallBack. */
@RunWith(RobolectricTestRunner.class)
public class MagicLoginTest {

    /** The magic skin's init with the age check on (sdk_rn_cfg 1); the server's sdk_rn picks whether a login passed it. */
    private static Path init(int sdkRn) throws Exception {
        Path init = Files.createTempFile("init_config_magic_rn", ".json");
        // Both replacements match exact text; if the config spells either key differently, the
        // file is written unchanged and no error is raised.
        Files.writeString(init, Files.readString(Path.of("stubs/sdkserver/init_config_magic.json"))
                .replace("\"sdk_rn_cfg\": 0", "\"sdk_rn_cfg\": 1").replace("\"sdk_rn\": 1}", "\"sdk_rn\": " + sdkRn + "}"));
        return init;
    }

    @Before
    public void start() throws Exception {
        // init(1) makes logins count as having passed the age check unless a test sets the
        // property again.
        System.setProperty("sdkserver.init", init(1).toString());
        AppStart.launch();
        // initSdk comes before any login, and clearing sent afterwards drops init's own messages.
        call("initSdk", null);
        settle();
        UnityPlayer.sent.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /** A tap of the player's, then the app runs until it is idle again. */
    static void tap(String key) throws Exception {
        assertTrue("nothing to tap: " + key, click(key));
        settle();
    }

    /** The game's loginSdk; EYuanCommSdk turns a login away within 1.5 s (wall clock) of the last one. */
    static void loginSdk() throws Exception {
        Thread.sleep(1500);
        call("loginSdk", "{}");
        settle();
    }

    /** loginSdk with a last session: the player taps "Switch account" before the auto-login countdown ends. */
    static void loginSdkAndSwitch() throws Exception {
        // The click is posted before loginSdk so that it is already queued when the countdown
        // dialog shows. A failed click is rethrown as AssertionError so that it fails the test.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                click("yyxx_btn_switch");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 500);
        loginSdk();
    }

    static void login(String account, String pwd) throws Exception {
        type("yyxx_eet_account", account);
        type("yyxx_eet_pwd", pwd);
        tap("yyxx_btn_launcher");
    }

    /** The game's last message, a LoginSdkCallBack whose uid the server's login_verify accepted; its sdk_uid. */
    static String loggedIn() throws Exception {
        // Unlike the default skin's helper, this one requires the callback to be the very last
        // message and does not clear the list.
        String last = UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
        assertTrue(last, last.startsWith("SdkManager.LoginSdkCallBack("));
        String uid = new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1)).getString("sdk_uid");
        assertTrue(SdkServer.printed.contains("login_verify uid=" + uid + " ok"));
        return uid;
    }

    @Test
    public void registerThenAutoLoginThenAccountLogin() throws Exception {
        loginSdk();
        tap("yyxx_iv_account");
        tap("yyxx_btn_register");
        type("yyxx_eet_account", "magic_reg1");
        type("yyxx_eet_pwd", "secret123");
        tap("yyxx_btn_register");
        String uid = loggedIn();

        call("logout", null);
        loginSdk(); // the last session logs in when the auto-login dialog's countdown ends
        assertEquals(uid, loggedIn());

        call("logout", null);
        // Switching skips the auto-login so that the account can log in by its password.
        loginSdkAndSwitch();
        login("magic_reg1", "secret123");
        assertEquals(uid, loggedIn());
    }

    @Test
    public void wrongPasswordAndEmptyAccountShowTheirMessageAndGiveNoCallback() throws Exception {
        loginSdk();
        tap("yyxx_iv_account");
        tap("yyxx_btn_register");
        type("yyxx_eet_account", "magic_wrong1");
        type("yyxx_eet_pwd", "secret123");
        tap("yyxx_btn_register");
        call("logout", null);
        // Clearing here means the final assertion sees only what the failed logins sent.
        UnityPlayer.sent.clear();

        loginSdkAndSwitch();
        // An empty account fails the 6-20 character rule before any request is made.
        login("", "secret123");
        assertEquals("The account must be 6-20 characters long and use only letters, digits or underscores.",
                ShadowToast.getTextOfLatestToast());
        login("magic_wrong1", "wrongpass");
        assertEquals("Wrong password for magic_wrong1", ShadowToast.getTextOfLatestToast());
        // Neither failed login sent the game anything.
        assertTrue(UnityPlayer.sent.isEmpty());
    }

    @Test
    public void movingBetweenLoginAndRegisterSurvivesAFailedRegister() throws Exception {
        loginSdk();
        tap("yyxx_iv_guest");
        call("logout", null);

        loginSdkAndSwitch(); // the login fragment comes first, without the login type choice
        tap("yyxx_btn_register");
        tap("yyxx_tv_back_login");
        tap("yyxx_btn_register");
        tap("yyxx_tv_back_login");
        tap("yyxx_btn_register");
        // The register form shows: it has the back-to-login link and no login button.
        assertNotNull(find("yyxx_tv_back_login"));
        assertNull(find("yyxx_btn_launcher"));
        type("yyxx_eet_account", "magic_move1");
        // A one-character password fails the 6-20 rule, and the form stays open for the retry.
        type("yyxx_eet_pwd", "x");
        tap("yyxx_btn_register");
        assertEquals("The password must be 6-20 visible characters long, without spaces.", ShadowToast.getTextOfLatestToast());
        type("yyxx_eet_pwd", "secret123");
        tap("yyxx_btn_register");
        String uid = loggedIn();

        call("logout", null);
        loginSdkAndSwitch();
        tap("yyxx_btn_register");
        type("yyxx_eet_account", "magic_move1");
        type("yyxx_eet_pwd", "secret123");
        tap("yyxx_btn_register"); // taken: the failure goes back to the login type choice
        assertEquals("The account name magic_move1 is already taken", ShadowToast.getTextOfLatestToast());
        tap("yyxx_iv_account");
        login("magic_move1", "secret123");
        assertEquals(uid, loggedIn());
    }

    @Test
    public void guestLoginShowsTheGmoRealNameDialogUntilItsPageClosesIt() throws Exception {
        System.setProperty("sdkserver.init", init(0).toString()); // this login has not passed the age check
        loginSdk();
        tap("yyxx_iv_guest");
        loggedIn();
        WebView page = (WebView) find("yyxx_gmo_webview");
        // The dialog loads the stub server's realname page.
        assertEquals(AppStart.server.url() + "/page/realname", shadowOf(page).getLastLoadedUrl());
        ((SdkJsImpl) shadowOf(page).getJavascriptInterface("webkit")).gmoCloseScreen();
        settle();
        assertNull(find("yyxx_gmo_webview"));

        // Its page failing the certificate check: confirming the message does not load it.
        boolean[] answered = new boolean[2];
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            public void proceed() { answered[0] = true; }
            public void cancel() { answered[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, AppStart.server.url() + "/page/realname"));
        settle();
        tap("Confirm");
        assertFalse(answered[0]);
        // Confirming the message cancels the load and never proceeds.
        assertTrue(answered[1]);
    }
}
