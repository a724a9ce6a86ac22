/*
 * Runs the channel "1" build through the calls a game makes and the taps a player makes, checking
 * what reaches the game through sent(...) and what the loopback server records through
 * server(...). Each test starts a fresh launch, and close() ends it. The Facebook test logs in
 * three times in one launch and reads the sdk_uid of each LoginSdkCallBack in order. It then
 * replays the current Facebook token under another ssoid to check the server refuses it.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.evmevex.eyuancomm.comm.network.SdkRequest;

import com.facebook.AccessToken;
import com.nearme.game.sdk.GameCenterSDK;
import com.zenrotix.n3d.AppStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J15 as the OPPO build (channel 1) runs it. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("1")
public class OppoChannelTest {

    @After
    public void close() {
        // paidForTests is static and outlives the test, so it is reset here; otherwise a later
        // payNew would report a payment.
        GameCenterSDK.paidForTests = false;
        AppStart.close();
    }

    private static void logIn(String account) throws Exception {
        Game.launch();
        call("initSdk", null);
        // The option is the view clicked on the login dialog before the account is signed in.
        logIn("yyxx_login_iv_oppo", account);
    }

    private static void logIn(String option, String account) throws Exception {
        call("loginSdk", "{}");
        click(option);
        signIn(account);
    }

    /** The sdk_uid of the n-th LoginSdkCallBack. */
    private static String sdkUid(int n) throws Exception {
        String message = sent("LoginSdkCallBack").get(n);
        // The message has the form name({...}): the JSON is taken from after the first '(' up to,
        // but not including, the last character. For example,
        // "SdkManager.LoginSdkCallBack({\"sdk_uid\":\"7\"})" gives 7.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1)).getString("sdk_uid");
    }

    @Test
    public void logsInReportsARolePaysLogsOutAndExits() throws Exception {
        logIn("oppo-player");
        assertEquals(1, sent("LoginSdkCallBack").size());
        assertEquals(1, server("login_verify oppo ").size());

        call("CreateRoleLog", Game.ROLE);
        assertEquals(1, server("report_role_info createRole ").size());

        call("payNew", Game.PAY);
        assertEquals(1, server("order_init ").size());
        // paidForTests is false here, so payNew starts an order on the server but the game gets no
        // result.
        assertTrue(sent("SDKPayResultCallBack").isEmpty());

        Game.pause();
        call("logout", null);
        assertEquals(1, sent("LogoutSdkCallBack").size());

        AppStart.back();
        AppStart.settle();
        // In this build, back on the launcher finishes it.
        assertTrue(AppStart.launcher.isFinishing());
    }

    @Test
    public void aPaidChargeTellsTheGame() throws Exception {
        logIn("oppo-payer");
        // Set after login so that only the charge, not the login, runs with the flag on.
        GameCenterSDK.paidForTests = true;
        call("payNew", Game.PAY);
        assertEquals(1, sent("SDKPayResultCallBack").size());
    }

    @Test
    public void facebookLogsInAsOneSdkAccountAndItsTokenPassesForNoOtherId() throws Exception {
        Game.launch();
        call("initSdk", null);
        logIn("yyxx_login_iv_facebook", "ola.fb");
        assertEquals(1, server("login_verify facebook ").size());
        Game.pause();
        call("logout", null);
        logIn("yyxx_login_iv_facebook", "ola.fb");
        // A second Facebook login with the same account maps to the same SDK account.
        assertEquals(sdkUid(0), sdkUid(1));
        Game.pause();
        call("logout", null);
        logIn("yyxx_login_iv_facebook", "other.fb");
        assertNotEquals(sdkUid(0), sdkUid(2));

        // The real token of other.fb, claimed for an id it was not issued to.
        String claimed = new JSONObject().put("token", AccessToken.getCurrentAccessToken().getToken())
                .put("ssoid", "someone-else").put("type", 1).toString();
        // A one-element array lets the lambda write the code; it starts at 1, so reading 0 shows
        // the callback ran with code 0.
        int[] code = {1};
        SdkRequest.getInstance().userVerify(AppStart.launcher, claimed, answer -> {
            code[0] = answer.getCode();
            return null;
        });
        // The answer comes back through the main looper, so it is settled before the code is read.
        AppStart.settle();
        assertEquals(0, code[0]);
        assertEquals(1, server("login_verify failed: Login verification failed: the facebook token is invalid").size());
    }
}
