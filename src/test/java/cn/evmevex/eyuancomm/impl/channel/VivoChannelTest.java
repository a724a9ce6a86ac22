/*
 * Runs the channel "2" build through a game's calls and a player's sign-in, checking what reaches
 * the game and the server. In this build, login goes straight to the sign-in without an option
 * click. Back on the launcher leaves it running, and a cancelled login sends nothing to the game.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.server;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J15 as the vivo build (channel 2) runs it. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("2")
public class VivoChannelTest {

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void logsInReportsARolePaysAndLeavesExitToTheGame() throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        // No login option is clicked in this build; the sign-in follows loginSdk directly.
        signIn("vivo-player");
        assertEquals(1, sent("LoginSdkCallBack").size());
        assertEquals(1, server("login_verify vivo ").size());

        call("EnterSceneLog", Game.ROLE);
        assertEquals(1, server("report_role_info enterGame ").size());

        call("payNew", Game.PAY);
        assertEquals(1, server("order_init ").size());
        assertTrue(sent("SDKPayResultCallBack").isEmpty());

        AppStart.back();
        AppStart.settle();
        // Back does not finish the launcher here, unlike in channel 1.
        assertFalse(AppStart.launcher.isFinishing());
    }

    @Test
    public void aCancelledLoginCanBeTriedAgain() throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        // Cancelling sends the game no LoginSdkCallBack, so the game must ask again.
        click("Cancel");
        assertTrue(sent("LoginSdkCallBack").isEmpty());
        Game.pause();
        // A second loginSdk in the same launch still reaches a sign-in that completes.
        call("loginSdk", "{}");
        signIn("vivo-retry");
        assertEquals(1, sent("LoginSdkCallBack").size());
    }
}
