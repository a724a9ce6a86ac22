/*
 * Checks the default skin's web pages in one test: the notice after a guest login, each web line
 * of the float ball's menu, a page's links, and the delete-account page. A page is shown to be
 * served when the stub server's printed lines contain its "page …" line. Its JS bridge is shown to
 * work when AppStart.js, asking the eyuangame interface for getToken, returns the sdk_token from
 * the game's LoginSdkCallBack. After each close, the same query must report that no web view holds
 * the bridge.
 */
package com.zenrotix.n3d;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7 (default skin): the notice after login, each web line of the float ball in the hybrid container with
 * its JS bridge, and the delete-account page. One method: the float ball binds to the first launch of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSkinWebPagesTest {

    @Before
    public void start() throws Exception {
        AppStart.launch();
        UnityPlayer.sent.clear();
        SdkServer.printed.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void theNoticeAndEachWebLineOpenInTheHybridContainerWhoseBridgeAnswers() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("yyxx_iv_guest");
        // The guest login's callback is the last message the game received.
        String message = UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
        assertTrue(message, message.startsWith("SdkManager.LoginSdkCallBack("));
        String token = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1)).getString("sdk_token");
        // The notice page is requested right after login, and back closes it before the ball is
        // used.
        assertTrue(SdkServer.printed.contains("page notice"));
        AppStart.back();
        AppStart.settle();

        // Each pair holds a menu item of the float ball and the line the server prints when it
        // serves that item's page.
        String[][] lines = {{"Gifts", "page gift"}, {"Invite", "page invite"}, {"Support", "page gm"}, {"Top up", "page charge"}};
        for (String[] line : lines) {
            act("FloatBallView");
            act(line[0]);
            assertTrue(line[1], SdkServer.printed.contains(line[1]));
            assertEquals(token, AppStart.js("eyuangame", "jsCallback", "getToken"));
            AppStart.js("eyuangame", "jsCallback", "close");
            AppStart.settle();
            // After close, no web view holds the bridge, and AppStart.js answers with this message
            // instead of a token.
            assertEquals("no web view with eyuangame", AppStart.js("eyuangame", "jsCallback", "getToken"));
        }

        // A link of the page: an app's intent link opens only a browsable activity; a page of another host
        // loses the bridge, and a page of the SDK's host has it again.
        act("FloatBallView");
        act("Gifts");
        WebView page = (WebView) AppStart.find("yyxx_webview");
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The link handler is called directly, as the page's own navigation would call it.
        client.shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android", started.getPackage());
        // The intent link starts an activity of the package it names, and only with the browsable
        // category.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        client.shouldOverrideUrlLoading(page, "https://www.example.com/news");
        // Navigating to another host removes the bridge, so getToken finds no web view.
        assertEquals("no web view with eyuangame", AppStart.js("eyuangame", "jsCallback", "getToken"));
        client.shouldOverrideUrlLoading(page, "https://api.gamesdk.example/page/gift");
        assertEquals(token, AppStart.js("eyuangame", "jsCallback", "getToken"));
        AppStart.js("eyuangame", "jsCallback", "close");
        AppStart.settle();

        Thread.sleep(1600); // the SDK refuses a logout within 1.5 s of the login call
        AppStart.call("logout", null);
        AppStart.call("loginSdk", "{}");
        AppStart.settle("yyxx_btn_switch");
        act("yyxx_btn_switch");
        // The close-account link on the login form opens the user_delete page.
        act("yyxx_tv_close_account");
        assertTrue(SdkServer.printed.contains("page user_delete"));
    }

    /**
     * Unlike the other test's act, this one only clicks.
     */
    private static void act(String click) throws Exception {
        assertTrue("nothing to click: " + click, AppStart.click(click));
        AppStart.settle();
    }
}
