/*
 * Drives the default skin end to end under Robolectric in one long test, because the float ball
 * binds only to the first launch of the process. A guest's uid is kept through account, email and
 * phone binding, a password change, a logout from the float ball and both forgotten-password
 * routes. Every step goes through act, which clicks or types by key and then lets the app settle.
 * loggedIn checks each login twice: by the game's last LoginSdkCallBack, and by the login_verify
 * line that the stub server printed. The steps depend on their order, since each later login uses
 * the password set by an earlier step.
 */
package com.zenrotix.n3d;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.evmevex.eyuancomm.core.EYuanGameSdk;
import cn.evmevex.eyuancomm.core.impl.floatball.FloatCenterServiceManager;
import cn.evmevex.eyuancomm.core.utils.CacheBitmapLoader;
import cn.evmevex.support.encryption.Md5Utils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 7 (default skin): the float ball's member centre and logout; then issue 5's forgotten password, by the
 * email and phone bound there. One method: the float ball binds to the first launch of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultSkinMemberCenterTest {

    /**
     * Launching before clearing drops any messages sent while the app starts, so the assertions
     * see only this test's traffic.
     */
    @Before
    public void start() throws Exception {
        AppStart.launch();
        UnityPlayer.sent.clear();
        SdkServer.printed.clear();
    }

    /**
     * The test closes and relaunches the app partway through, so this closes the second launch.
     */
    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void aGuestBindsAnAccountEmailAndPhoneChangesThePasswordLogsOutByTheFloatBallAndResetsAForgottenPassword() throws Exception {
        // Every later login must return this same uid, whether it comes after a bind, a password
        // change or a reset.
        String uid = guestLogin();
        View ball = AppStart.find("FloatBallView");
        // The drag covers three quarters of the display width; on a display 1080 pixels wide, that
        // is 810 pixels.
        float across = ball.getResources().getDisplayMetrics().widthPixels * 0.75f;
        drag(ball, across, 0); // a sideways drag moves the ball to the other edge and opens no menu
        AppStart.settle();
        // Account is an item of the ball's menu, so its absence shows that the drag opened no
        // menu.
        assertNull(AppStart.find("Account"));
        // Dragging back by the same distance returns the ball to its first edge before it is
        // clicked.
        drag(ball, -across, 0);
        AppStart.settle();
        // The cache key is the MD5 of the icon URL in init's float config, the same key
        // loadCacheBitmap is given below.
        String icon = Md5Utils.encodeByMD5(EYuanGameSdk.Companion.getInitBean().getFloatCfg().getIconUrl());
        // /proc/self/fd lists the process's open file descriptors; this is the count before the
        // loads.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) { // the ball's icon, as each of its updates reads it, keeps no file open
            assertNotNull(CacheBitmapLoader.INSTANCE.loadCacheBitmap(AppStart.launcher, icon));
        }
        // The test allows 49 descriptors of unrelated growth; 100 loads that each left one file
        // open would pass that limit.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
        act("click", "FloatBallView");
        act("click", "Account");
        act("click", "yyxx_ll_bind_account");
        act("type", "yyxx_eet_account/yyxx_eet_input", "mcd_guest_1");
        act("type", "yyxx_eet_pwd/yyxx_eet_input", "mcdpw01");
        act("click", "yyxx_btn_confirm");
        // After the guest binds an account, the member centre drops the bind-account row and shows
        // the bind-email row.
        assertNull(AppStart.find("yyxx_ll_bind_account"));
        assertNotNull(AppStart.find("yyxx_ll_bind_email"));
        bind("yyxx_ll_bind_email", "yyxx_eet_email/yyxx_eet_input", "mcd1@example.com", null);
        // A wrong code is tried first, and the real one is typed only after the rejection toast.
        act("type", "yyxx_eet_captcha/yyxx_eet_input", "000000");
        act("click", "yyxx_btn_confirm");
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        // lastCaptcha is the code the stub server issued most recently, here the email one.
        act("type", "yyxx_eet_captcha/yyxx_eet_input", AppStart.server.lastCaptcha());
        act("click", "yyxx_btn_confirm");
        // The dashes make the number fail the 5-15 digit rule, so no code is sent; the area is
        // entry 1 of the area list.
        bind("yyxx_ll_bind_phone", "yyxx_eet_phone/yyxx_eet_input", "202-555-0101", "yyxx_ll_area_list/1");
        assertEquals("The phone number must be 5-15 digits.", ShadowToast.getTextOfLatestToast());
        act("type", "yyxx_eet_phone/yyxx_eet_input", "2025550101");
        act("click", "yyxx_btn_captcha");
        act("type", "yyxx_eet_captcha/yyxx_eet_input", AppStart.server.lastCaptcha());
        act("click", "yyxx_btn_confirm");
        // The server stores the picked area's +1 prefix and the bare digits, separated by a space.
        assertTrue(SdkServer.printed.contains("bind_phone uid=" + uid + " phone=+1 2025550101"));

        act("click", "yyxx_ll_modify_pwd");
        act("type", "yyxx_eet_old_pwd/yyxx_eet_input", "mcdpw01");
        act("type", "yyxx_eet_new_pwd/yyxx_eet_input", "mcdpw02");
        act("click", "yyxx_btn_confirm");
        // Leaving the member centre is needed before the float ball can be clicked again.
        act("click", "yyxx_iv_return");

        act("click", "FloatBallView");
        act("click", "Switch");
        // Switch on the ball's menu logs out, so the game's last message must be the logout
        // callback.
        assertEquals("SdkManager.LogoutSdkCallBack()", UnityPlayer.sent.get(UnityPlayer.sent.size() - 1));
        AppStart.call("loginSdk", "{}");
        // Settling on the switch button waits for the auto-login countdown to show it.
        AppStart.settle("yyxx_btn_switch");
        act("click", "yyxx_btn_switch");
        act("type", "yyxx_eet_account/yyxx_eet_input", "mcd_guest_1");
        // Logging in with mcdpw02 proves that the password change took effect.
        act("type", "yyxx_eet_pwd/yyxx_eet_input", "mcdpw02");
        act("click", "yyxx_vp/yyxx_btn_launcher");
        assertEquals(uid, loggedIn());

        toLoginForm();
        act("click", "yyxx_tv_forget");
        act("click", "yyxx_btn_email");
        act("type", "yyxx_eet_account/yyxx_eet_input", "mcd_guest_1");
        act("type", "yyxx_eet_email/yyxx_eet_input", "mcd1@example.com");
        act("click", "yyxx_btn_confirm");
        // lastPassword is the new password that the server issued for this email reset.
        act("type", "yyxx_eet_pwd/yyxx_eet_input", AppStart.server.lastPassword());
        act("click", "yyxx_vp/yyxx_btn_launcher");
        assertEquals(uid, loggedIn());

        toLoginForm();
        act("click", "yyxx_tv_forget");
        ViewPager pager = (ViewPager) AppStart.find("yyxx_vp");
        // This drags left by 80% of the pager's width, which would turn the page if swiping were
        // enabled.
        drag(pager, -pager.getWidth() * 0.8f, 0); // a swipe does not turn the pager's page; the tabs do
        AppStart.settle();
        // Page 0 stays current, and the phone form filled next is used without choosing a tab.
        assertEquals(0, pager.getCurrentItem());
        act("type", "yyxx_eet_account/yyxx_eet_input", "mcd_guest_1");
        act("click", "yyxx_iv_arrow");
        act("click", "yyxx_ll_area_list/1");
        act("type", "yyxx_eet_phone/yyxx_eet_input", "2025550101");
        act("click", "yyxx_btn_confirm");
        act("type", "yyxx_eet_pwd/yyxx_eet_input", AppStart.server.lastPassword());
        act("click", "yyxx_vp/yyxx_btn_launcher");
        assertEquals(uid, loggedIn());

        // the game is closed and started again; the SDK's init in that launch (here refused, as the process
        // already made it) starts the float service again
        AppStart.close();
        AppStart.launch();
        // The float service is started by hand here, because this launch's init is refused.
        FloatCenterServiceManager.Companion.getInstanceLazy().start(AppStart.launcher);
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        // The saved session logs in without a tap, so the uid from before the relaunch comes back.
        assertEquals(uid, loggedIn());
        act("click", "FloatBallView");
        act("click", "Account");
        // The modify-password row shows that the relaunched member centre still sees an account
        // and not a guest.
        assertNotNull(AppStart.find("yyxx_ll_modify_pwd"));
    }

    /** A finger put down at the view's centre, moved by dx, dy in ten steps and lifted. */
    private static void drag(View view, float dx, float dy) {
        // The finger goes down at the view's centre in window coordinates, with ten moves 10 ms
        // apart and the lift at 110 ms. For dx 810, move i is 81·i pixels across.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Events go to the root view so that the window routes them down to the view, as a real
        // touch would be routed.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Opens a bind row of the member centre, types the address (after picking an area) and asks for a code. */
    private static void bind(String row, String field, String address, String area) throws Exception {
        act("click", row);
        // A null area skips the picker, as for the email row.
        if (area != null) {
            act("click", "yyxx_iv_arrow");
            act("click", area);
        }
        act("type", field, address);
        act("click", "yyxx_btn_captcha");
    }

    /** Logs out and, at the next loginSdk, presses Switch during the auto-login countdown. */
    private static void toLoginForm() throws Exception {
        Thread.sleep(1600); // the SDK refuses a logout within 1.5 s of the login call
        AppStart.call("logout", null);
        AppStart.call("loginSdk", "{}");
        // Settling on the switch button waits for the countdown to show it, so the click lands
        // before the auto-login.
        AppStart.settle("yyxx_btn_switch");
        act("click", "yyxx_btn_switch");
    }

    private static String guestLogin() throws Exception {
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        act("click", "yyxx_iv_guest");
        return loggedIn();
    }

    /**
     * A click fails the test if nothing matches the key, and a type uses only the first text; both
     * settle afterwards.
     */
    private static void act(String what, String key, String... text) throws Exception {
        if (what.equals("click")) {
            assertTrue("nothing to click: " + key, AppStart.click(key));
        } else {
            AppStart.type(key, text[0]);
        }
        AppStart.settle();
    }

    /** The game got LoginSdkCallBack (since the last one) and the server's login_verify accepted its token; its uid. */
    private static String loggedIn() throws Exception {
        // This keeps the last LoginSdkCallBack in the list, and orElseThrow fails when there is
        // none.
        String message = UnityPlayer.sent.stream().filter(m -> m.startsWith("SdkManager.LoginSdkCallBack("))
                .reduce((a, b) -> b).orElseThrow();
        // Clearing makes the next call see only callbacks sent after this one.
        UnityPlayer.sent.clear();
        // This strips the "SdkManager.LoginSdkCallBack(" prefix and the final ")", leaving the
        // JSON argument.
        JSONObject login = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertTrue(SdkServer.printed.contains("login_verify uid=" + login.getString("sdk_uid") + " ok"));
        return login.getString("sdk_uid");
    }
}
