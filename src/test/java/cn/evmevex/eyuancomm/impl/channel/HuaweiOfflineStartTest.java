/*
 * Starts the Huawei build once while the SDK server is not running, then starts it again in the
 * same process with the server up. The first start must send no InitSdkCallBack. The second must
 * send exactly one, allow a single login, and attach the float ball to the second start's launcher
 * rather than the closed one.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.sent;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatBall;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import sdkserver.SdkServer;

/**
 * The Huawei build (channel 3) started first while the server is down, then started again, when the shell's init runs
 * again: one test, as the first start of its process.
 */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("3")
public class HuaweiOfflineStartTest {

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void anInitAfterAFailedStartReportsOneLoginAndPutsTheFloatBallOnTheNewScreen() throws Exception {
        // The server the start points the SDK at, not started yet.
        AppStart.server = new SdkServer(Integer.getInteger("sdkserver.port", SdkServer.PORT));
        Game.launch();
        assertTrue(sent("InitSdkCallBack").isEmpty());
        // Closing before the server runs leaves the process as a failed init left it.
        AppStart.close();

        // The same server object is started now, so the second launch reaches it on the same port.
        AppStart.server.start();
        Game.launch();
        assertEquals(1, sent("InitSdkCallBack").size());
        call("loginSdk", "{}");
        click("yyxx_login_iv_hw");
        signIn("hw-player");
        assertEquals(1, sent("LoginSdkCallBack").size());
        // assertSame checks identity: the ball must belong to the second start's launcher.
        assertSame(AppStart.launcher, ((FloatBall) AppStart.find("FloatBall")).getActivity());
    }
}
