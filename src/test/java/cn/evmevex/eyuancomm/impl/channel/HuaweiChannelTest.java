/*
 * Walks one Huawei-build session end to end: Huawei sign-in, linking a Google account from the
 * float ball menu, a role report, a charge and a logout. Each step is checked by counting the
 * Unity messages and server lines it caused, which works because Game.launch cleared both lists.
 * No paid purchase is set, so the charge creates an order that is never notified or reported to
 * the game.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J14 as the Huawei build (channel 3) runs it: one test, because the float ball lives once per process. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("3")
public class HuaweiChannelTest {

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void signsInLinksThroughTheFloatBallPaysReportsRolesAndLogsOut() throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        click("yyxx_login_iv_hw");
        signIn("hw-player");
        assertEquals(1, sent("LoginSdkCallBack").size());
        assertEquals(1, server("login_verify huawei ").size());

        click("FloatBall");
        // The menu item 賬號關聯 opens the account link screen, whose title view is checked next.
        click("賬號關聯");
        assertNotNull(AppStart.find("yyxx_link_tv_title"));
        click("yyxx_link_iv_google");
        signIn("g-player");
        // The link screen must close once the Google sign-in completes.
        assertNull(AppStart.find("yyxx_link_tv_title"));

        call("CreateRoleLog", Game.ROLE);
        assertEquals(1, server("report_role_info createRole ").size());

        call("payNew", Game.PAY);
        assertEquals(1, server("order_init ").size());
        assertTrue(server("order_notify").isEmpty());
        assertTrue(sent("SDKPayResultCallBack").isEmpty());

        // Waits out the call limit between the login and the logout, which the SDK would otherwise
        // refuse.
        Game.pause();
        call("logout", null);
        assertEquals(1, sent("LogoutSdkCallBack").size());
        // Logging out must also remove the float ball.
        assertNull(AppStart.find("FloatBall"));
    }
}
