/*
 * Two Huawei-build flows: a paid charge, and a sign-in cancelled then retried. Iap.paidForTests
 * decides whether the Huawei purchase counts as paid. It is static, so the After method sets it
 * back to false before closing the app. logIn launches, inits, opens the login screen and signs in
 * with the Huawei option.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.iap.Iap;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Huawei build's (channel 3) paid purchase and cancelled sign-in. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("3")
public class HuaweiPayAndSignInTest {

    @After
    public void close() {
        Iap.paidForTests = false;
        AppStart.close();
    }

    private static void logIn(String account) throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        click("yyxx_login_iv_hw");
        signIn(account);
    }

    @Test
    public void aPaidPurchaseIsDeliveredAndTheGameTold() throws Exception {
        logIn("hw-payer");
        // Set only after login, just before the charge.
        Iap.paidForTests = true;
        call("payNew", Game.PAY);
        // A paid purchase must be notified to the server once and reported to the game once.
        assertEquals(1, server("order_notify order=").size());
        assertEquals(1, sent("SDKPayResultCallBack").size());
    }

    @Test
    public void aCancelledSignInLeavesTheDialogForAnotherTry() throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        click("yyxx_login_iv_hw");
        // Cancel closes only the sign-in dialog, so the Huawei option stays on screen and can be
        // pressed again.
        click("Cancel");
        assertTrue(sent("LoginSdkCallBack").isEmpty());
        assertNotNull(AppStart.find("yyxx_login_iv_hw"));
        click("yyxx_login_iv_hw");
        signIn("hw-retry");
        // Only the retry sends a login callback, because the cancel sent none.
        assertEquals(1, sent("LoginSdkCallBack").size());
    }
}
