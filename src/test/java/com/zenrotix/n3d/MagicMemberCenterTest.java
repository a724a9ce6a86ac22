/*
 * Tests the magic skin's member centre, its login-screen web pages, and the JS bridge of its
 * hybrid page. Each test registers an account or logs in as a guest through MagicLoginTest's
 * helpers, then opens MemberCenterContainer directly, because the float ball exists only in a
 * process's first launch. Changes are proven by logging out, switching and logging in again with
 * the new or reset password, checking that the same uid comes back. start uses the magic init
 * config unchanged and launches, inits and clears the game's messages before each test.
 */
package com.zenrotix.n3d;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evmevex.eyuancomm.core.impl.SdkJsImpl;
import cn.evmevex.eyuancomm.core.impl.skin.magic.center.MemberCenterContainer;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.zenrotix.n3d.AppStart.call;
import static com.zenrotix.n3d.AppStart.find;
import static com.zenrotix.n3d.AppStart.settle;
import static com.zenrotix.n3d.AppStart.type;
import static com.zenrotix.n3d.MagicLoginTest.loggedIn;
import static com.zenrotix.n3d.MagicLoginTest.login;
import static com.zenrotix.n3d.MagicLoginTest.loginSdk;
import static com.zenrotix.n3d.MagicLoginTest.loginSdkAndSwitch;
import static com.zenrotix.n3d.MagicLoginTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 with the magic skin: its member centre, the login screen's web pages and the JS bridge of its hybrid page. */
@RunWith(RobolectricTestRunner.class)
public class MagicMemberCenterTest {

    @Before
    public void start() throws Exception {
        // The magic config is used as is, unlike MagicLoginTest's temporary copy with the age
        // check on.
        System.setProperty("sdkserver.init", "stubs/sdkserver/init_config_magic.json");
        AppStart.launch();
        call("initSdk", null);
        settle();
        UnityPlayer.sent.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /**
     * Registering goes from the login-type choice to the register form, and returns the new
     * account's uid.
     */
    private static String register(String account, String pwd) throws Exception {
        loginSdk();
        tap("yyxx_iv_account");
        tap("yyxx_btn_register");
        type("yyxx_eet_account", account);
        type("yyxx_eet_pwd", pwd);
        tap("yyxx_btn_register");
        return loggedIn();
    }

    /**
     * What the float ball's member item does with the magic skin (FloatCenterService.onItemSelected). The ball
     * itself shows only in a process's first launch (only the SDK's first init binds the float service), so it is
     * not tapped here.
     */
    private static void openMemberCenter() throws Exception {
        new MemberCenterContainer(AppStart.launcher).show();
        settle();
    }

    @Test
    public void bindEmailThenModifyPasswordAndLogInWithTheNewOne() throws Exception {
        String uid = register("magic_center1", "secret123");
        openMemberCenter();
        assertNull(find("yyxx_ll_bind_account"));
        // A fresh account has no bind-account row, and it has no modify-password row until an
        // email is bound.
        assertNull(find("yyxx_ll_modify_pwd"));
        tap("yyxx_ll_bind_email");
        type("yyxx_eet_email", "center1@example.com");
        tap("yyxx_btn_captcha");
        type("yyxx_eet_captcha", "{captcha}");
        tap("yyxx_btn_confirm");
        assertEquals("Email bound", ShadowToast.getTextOfLatestToast());

        // The modify-password row is tapped right after the email bind, so it now shows.
        tap("yyxx_ll_modify_pwd");
        type("yyxx_eet_old_pwd", "secret123");
        type("yyxx_eet_new_pwd", "newpass456");
        tap("yyxx_btn_confirm");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        tap("yyxx_iv_return");

        call("logout", null);
        loginSdkAndSwitch();
        login("magic_center1", "newpass456");
        assertEquals(uid, loggedIn());
    }

    @Test
    public void bindPhoneThenForgotPasswordByPhoneSendsANewOneToLogInWith() throws Exception {
        String uid = register("magic_forget1", "secret123");
        openMemberCenter();
        tap("yyxx_ll_bind_phone");
        tap("yyxx_iv_arrow");
        // The area list's entry is found by the text "44".
        tap("44");
        // The dashes fail the 5-15 digit rule, and no code is sent.
        type("yyxx_eet_phone", "138-0000-0001");
        tap("yyxx_btn_captcha");
        assertEquals("The phone number must be 5-15 digits.", ShadowToast.getTextOfLatestToast());
        type("yyxx_eet_phone", "13800000001");
        tap("yyxx_btn_captcha");
        type("yyxx_eet_captcha", "{captcha}");
        tap("yyxx_btn_confirm");
        assertEquals("Phone number bound", ShadowToast.getTextOfLatestToast());
        tap("yyxx_iv_return");
        call("logout", null);

        loginSdkAndSwitch();
        tap("yyxx_tv_forget");
        type("yyxx_eet_account", "magic_forget1");
        tap("yyxx_iv_arrow");
        tap("44");
        type("yyxx_eet_phone", "13800000001");
        tap("yyxx_btn_confirm");
        // The reset message shows the number with the picked +44 prefix.
        assertEquals("A new password has been sent to +44 13800000001", ShadowToast.getTextOfLatestToast());
        login("magic_forget1", AppStart.server.lastPassword());
        assertEquals(uid, loggedIn());
    }

    @Test
    public void aGuestBindsANewAccountAndLogsInWithIt() throws Exception {
        loginSdk();
        tap("yyxx_iv_guest");
        String uid = loggedIn();
        openMemberCenter();
        // A guest has no phone row until it binds an account.
        assertNull(find("yyxx_ll_bind_phone"));
        tap("yyxx_ll_bind_account");
        type("yyxx_eet_account", "magic_guest1");
        type("yyxx_eet_pwd", "secret123");
        tap("yyxx_btn_confirm");
        assertEquals("Account bound", ShadowToast.getTextOfLatestToast());
        assertNull(find("yyxx_ll_bind_account"));
        assertNotNull(find("yyxx_ll_bind_phone"));
        assertNotNull(find("yyxx_ll_bind_email"));
        tap("yyxx_iv_return");

        call("logout", null);
        loginSdkAndSwitch();
        login("magic_guest1", "secret123");
        assertEquals(uid, loggedIn());
    }

    @Test
    public void theLoginScreensPagesShowTheirLinesAndThePageAnswersTheJsBridge() throws Exception {
        loginSdk();
        tap("yyxx_iv_account");
        tap("yyxx_tv_close_account"); // init's user_delete 1
        // The delete-account page is the container's first child view.
        WebView page = (WebView) ((ViewGroup) find("yyxx_webview_container")).getChildAt(0);
        assertEquals(AppStart.server.url() + "/page/user_delete", shadowOf(page).getLastLoadedUrl());
        tap("yyxx_iv_return");

        tap("yyxx_iv_gm");
        page = (WebView) find("yyxx_webview");
        assertEquals(AppStart.server.url() + "/page/service", shadowOf(page).getLastLoadedUrl());
        SdkJsImpl bridge = (SdkJsImpl) shadowOf(page).getJavascriptInterface("eyuangame");
        // getCommon returns JSON whose package_name is the app's own package.
        assertEquals("com.zenrotix.n3d", new JSONObject(bridge.jsCallback("getCommon", "")).getString("package_name"));

        // The page's image upload: the file chooser's pick reaches the page.
        Uri[][] picked = new Uri[1][];
        // The callback stores whatever the chooser returns, so picked[0] shows what reached the
        // page.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The chooser's result is delivered to the activity at the top of AppStart.stack.
        shadowOf(AppStart.stack.get(AppStart.stack.size() - 1).get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, picked[0]);

        // Its links: an app's intent link opens only a browsable activity; a page of another host loses the
        // bridge, and a page of the SDK's host has it again.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        // An intent link starts an activity only with the browsable category.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        client.shouldOverrideUrlLoading(page, "https://www.example.com/news");
        // Navigating to another host removes the eyuangame interface.
        assertNull(shadowOf(page).getJavascriptInterface("eyuangame"));
        // Returning to the SDK's host adds a new bridge, which is read again before it is used.
        client.shouldOverrideUrlLoading(page, "https://api.gamesdk.example/page/service");
        bridge = (SdkJsImpl) shadowOf(page).getJavascriptInterface("eyuangame");
        bridge.jsCallback("close", "");
        settle();
        assertNull(find("yyxx_webview"));
        // Closing the page returns to the login form and its login button.
        assertNotNull(find("yyxx_btn_launcher"));
    }
}
