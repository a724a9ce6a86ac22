/*
 * Runs the LDPlayer build, where loginSdk leads straight to the device sign-in dialog with no
 * option to click. Roles are checked on two sides: the report_role_info line on the SDK server and
 * the enterGame lines logged under LdSdkManger. LdSdkManger.paidForTests decides whether a charge
 * counts as paid and is reset after each test. The last test calls EYuanCommSdk's login directly
 * to read the result code that a cancelled login gives.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.evmevex.eyuancomm.comm.EYuanCommSdk;

import com.ld.sdk.LdSdkManger;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** J15 as the LDPlayer build (channel 5) runs it. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("5")
public class LeidianChannelTest {

    @After
    public void close() {
        LdSdkManger.paidForTests = false;
        AppStart.close();
    }

    private static void logIn(String account) throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        // No option is clicked, because in this build loginSdk itself opens the sign-in dialog.
        signIn(account);
    }

    /** The roles the LDPlayer SDK was told of (its enterGame). */
    private static List<String> ldRoles() {
        // Collected from Robolectric's log under the tag LdSdkManger, in the order they were
        // logged.
        List<String> roles = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LdSdkManger")) {
            if (item.msg.startsWith("enterGame ")) {
                roles.add(item.msg);
            }
        }
        return roles;
    }

    @Test
    public void logsInReportsARoleToBothServersAndPays() throws Exception {
        logIn("ld-player");
        assertEquals(1, sent("LoginSdkCallBack").size());
        assertEquals(1, server("login_verify ld ").size());

        call("CreateRoleLog", Game.ROLE);
        assertEquals(1, server("report_role_info createRole ").size());
        // The role's vipLevel of 3 must appear in LDPlayer's enterGame line.
        assertTrue(ldRoles().get(0).contains("vipLevel=3"));

        call("payNew", Game.PAY);
        assertEquals(1, server("order_init ").size());
    }

    @Test
    public void aRoleWithoutVipLevelStillReachesLdPlayer() throws Exception {
        logIn("ld-newbie");
        // With vipLevel blanked, the role must still reach LDPlayer once, sent with vipLevel 0.
        call("EnterSceneLog", Game.ROLE.replace("\"vipLevel\":\"3\"", "\"vipLevel\":\"\""));
        assertEquals(1, ldRoles().size());
        assertTrue(ldRoles().get(0).contains("vipLevel=0"));
    }

    @Test
    public void aPaidChargeTellsTheGame() throws Exception {
        logIn("ld-payer");
        LdSdkManger.paidForTests = true;
        call("payNew", Game.PAY);
        assertEquals(1, sent("SDKPayResultCallBack").size());
    }

    @Test
    public void aCancelledLoginIsReported() throws Exception {
        Game.launch();
        call("initSdk", null);
        // A one-element array lets the lambda store the result. It starts at 0, so a missing
        // callback fails the -1 check.
        int[] code = {0};
        EYuanCommSdk.getInstance().login(AppStart.launcher, (result, message) -> code[0] = result);
        AppStart.settle();
        click("Cancel");
        // -1 is the result the callback must give for the cancelled login.
        assertEquals(-1, code[0]);
    }
}
