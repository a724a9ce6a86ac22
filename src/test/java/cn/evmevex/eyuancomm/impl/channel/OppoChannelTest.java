package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nearme.game.sdk.GameCenterSDK;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J15 as the OPPO build (channel 1) runs it. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("1")
public class OppoChannelTest {

    @After
    public void close() {
        GameCenterSDK.paidForTests = false;
        AppStart.close();
    }

    private static void logIn(String account) throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        click("yyxx_login_iv_oppo");
        signIn(account);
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
        assertTrue(sent("SDKPayResultCallBack").isEmpty());

        Game.pause();
        call("logout", null);
        assertEquals(1, sent("LogoutSdkCallBack").size());

        AppStart.back();
        AppStart.settle();
        assertTrue(AppStart.launcher.isFinishing());
    }

    @Test
    public void aPaidChargeTellsTheGame() throws Exception {
        logIn("oppo-payer");
        GameCenterSDK.paidForTests = true;
        call("payNew", Game.PAY);
        assertEquals(1, sent("SDKPayResultCallBack").size());
    }
}
