/*
 * Plays the SDK's own account screens in the default skin against the loopback server, from the
 * first launch onward. Each test starts from a fresh launch with the game's received messages and
 * the server's printed lines cleared. It drives the dialogs by id paths through act, then checks
 * what the game received in UnityPlayer.sent and what the server printed. loggedIn reads the
 * newest LoginSdkCallBack, clears the sent list and checks the server verified that uid, so every
 * login is checked from an empty list. switchToForm and the 1.6 s sleeps space logout and login
 * calls beyond the SDK's throttles.
 */
package com.zenrotix.n3d;

import cn.evmevex.eyuancomm.core.EYuanGameSdk;
import cn.evmevex.eyuancomm.core.entity.bean.InitBean;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 5: the SDK's own accounts in the default skin (channel 4, sdk_ui_code "0"), from the start. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSkinLoginTest {

    @Before
    public void start() throws Exception {
        AppStart.launch();
        // Cleared after launch, so messages and server lines from the launch itself do not count.
        UnityPlayer.sent.clear();
        SdkServer.printed.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void registerThenLogoutAndTheNextLoginIsAutomatic() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("click", "yyxx_iv_account");
        register("skd_reg_1", "regpw01");
        String uid = loggedIn();

        Thread.sleep(1600); // the SDK refuses a logout within 1.5 s of the login call
        AppStart.call("logout", null);
        AppStart.settle();
        assertEquals("SdkManager.LogoutSdkCallBack()", last());

        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        // The second loginSdk logs in automatically with the saved session and gives the same uid.
        assertEquals(uid, loggedIn());
    }

    @Test
    public void switchAccountChoosesBetweenSavedSessionsAndRefusesBadInput() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("click", "yyxx_iv_account");
        register("skd_sw_1", "swpw001");
        String first = loggedIn();
        switchToForm();
        act("click", "Sign up");
        register("skd_sw_2", "swpw002");
        loggedIn();
        switchToForm();

        // The number of game messages before the bad submissions. The check below shows neither
        // submission reached the game.
        int sent = UnityPlayer.sent.size();
        act("type", "yyxx_eet_account/yyxx_eet_input", "");
        act("click", "yyxx_vp/yyxx_btn_launcher");
        // An empty account is refused by the form's own check.
        assertEquals("The account must be 6-20 characters long and use only letters, digits or underscores.",
                ShadowToast.getTextOfLatestToast());
        act("type", "yyxx_eet_account/yyxx_eet_input", "skd_sw_1");
        act("type", "yyxx_eet_pwd/yyxx_eet_input", "wrongpw");
        act("click", "yyxx_vp/yyxx_btn_launcher");
        // The wrong password is refused with this message.
        assertEquals("Wrong password for skd_sw_1", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, UnityPlayer.sent.size());

        act("click", "yyxx_eet_account/yyxx_eet_iv_right");
        act("click", "yyxx_ll_account_list/skd_sw_1");
        act("click", "yyxx_vp/yyxx_btn_launcher");
        assertEquals(first, loggedIn());

        switchToForm();
        act("click", "yyxx_eet_account/yyxx_eet_iv_right");
        act("click", "yyxx_ll_account_list/yyxx_iv_delete"); // the newest, skd_sw_1; skd_sw_2 stays saved
        // The other saved account's password never appears in the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("swpw002")));
    }

    @Test
    public void guestLoginFromTheChooseDialog() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("click", "yyxx_iv_guest");
        loggedIn();
        // A guest login reaches the server as third_plat_login with type=guest.
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("third_plat_login type=guest")));
    }

    @Test
    public void theAgreementMustBeCheckedAndItsLinkOpensThePrivacyPage() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("click", "yyxx_iv_account");
        act("click", "yyxx_vp/yyxx_iv_check");
        // After the click on the check box the agreement is not accepted, so registering is
        // refused and no member_register reaches the server.
        act("click", "yyxx_vp/yyxx_btn_register");
        assertEquals("Please read and agree to the User Agreement first.", ShadowToast.getTextOfLatestToast());
        assertFalse(SdkServer.printed.stream().anyMatch(line -> line.startsWith("member_register")));

        act("click", "yyxx_vp/yyxx_tv_agreement");
        assertTrue(SdkServer.printed.contains("page privacy"));
        // Returning from the privacy page brings back the form with its register button.
        act("click", "yyxx_iv_return");
        assertTrue(AppStart.find("yyxx_vp/yyxx_btn_register") != null);
    }

    @Test
    public void anInitWithoutTheFloatSectionStillShowsTheLoginForm() throws Exception {
        InitBean installed = EYuanGameSdk.Companion.getInitBean();
        // the init answer's self_config without float_cfg, as installConfig parses it
        EYuanGameSdk.Companion.setInitBean(InitBean.PARSER.parse(Files.readString(Path.of("stubs/sdkserver/init_config.json"))
                .replaceAll("(?s)\"float_cfg\": \\{.*?\n  },", "")));
        try {
            AppStart.call("loginSdk", "{}");
            AppStart.settle();
            act("click", "yyxx_iv_account");
            assertTrue(AppStart.find("yyxx_vp/yyxx_btn_register") != null);
        } finally {
            // Restored in finally, so later tests in the process see the installed config even
            // when an assertion fails.
            EYuanGameSdk.Companion.setInitBean(installed);
        }
    }

    /** Logs out and, at the next loginSdk, presses Switch during the auto-login countdown. */
    private static void switchToForm() throws Exception {
        AppStart.back(); // the notice
        AppStart.settle();
        // Waits past the SDK's 1.5 s throttle before switchAccount.
        Thread.sleep(1600);
        AppStart.call("switchAccount", null);
        AppStart.settle();
        assertEquals("SdkManager.LogoutSdkCallBack()", last());
        AppStart.call("loginSdk", "{}");
        // Stops settling as soon as Switch shows, so the click lands during the countdown, before
        // the automatic login completes.
        AppStart.settle("yyxx_btn_switch");
        act("click", "yyxx_btn_switch");
    }

    private static void register(String account, String pwd) throws Exception {
        act("type", "yyxx_eet_account/yyxx_eet_input", account);
        act("type", "yyxx_eet_pwd/yyxx_eet_input", pwd);
        act("click", "yyxx_vp/yyxx_btn_register");
    }

    private static void act(String what, String key, String... text) throws Exception {
        if (what.equals("click")) {
            // A click that finds nothing fails the test at once, rather than later on a wrong
            // screen.
            assertTrue("nothing to click: " + key, AppStart.click(key));
        } else {
            AppStart.type(key, text[0]);
        }
        // Every action is followed by a full settle, so the next step sees its results.
        AppStart.settle();
    }

    private static String last() {
        return UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
    }

    /** The game got LoginSdkCallBack (since the last one) and the server's login_verify accepted its token; its uid. */
    private static String loggedIn() throws Exception {
        String message = UnityPlayer.sent.stream().filter(m -> m.startsWith("SdkManager.LoginSdkCallBack("))
                .reduce((a, b) -> b).orElseThrow();
        UnityPlayer.sent.clear();
        // The JSON is taken from after the first '(' up to the last character, which is the
        // closing parenthesis.
        JSONObject login = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertTrue(SdkServer.printed.contains("login_verify uid=" + login.getString("sdk_uid") + " ok"));
        assertFalse(login.getString("sdk_token").isEmpty());
        return login.getString("sdk_uid");
    }
}
