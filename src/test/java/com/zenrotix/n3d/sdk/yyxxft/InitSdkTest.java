/*
 * Checks recovery from a failed init. The server object exists but is not listening when the app
 * launches, so no init callback arrives. The server is then started, and the game retries initSdk
 * and asks loginSdk straight after, both before anything settles.
 */
package com.zenrotix.n3d.sdk.yyxxft;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server is down as the game starts, so the SDK's init (once a process, hence a class of its own) fails; the game asks again. */
@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {

    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void anInitThatFailedRunsAgainAndALoginAskedMeanwhileFollowsIt() throws Exception {
        // The port is the sdkserver.port system property when set, else SdkServer.PORT.
        AppStart.server = new SdkServer(Integer.getInteger("sdkserver.port", SdkServer.PORT)); // not started yet
        AppStart.launch();
        assertFalse(UnityPlayer.sent.contains("SdkManager.InitSdkCallBack()"));

        AppStart.server.start();
        AppStart.call("initSdk", null);
        // Login is asked while the retried init may still be running; it must still be served once
        // init completes.
        AppStart.call("loginSdk", "{}");
        AppStart.settle();
        assertTrue(UnityPlayer.sent.contains("SdkManager.InitSdkCallBack()"));
        // assertTrue on click requires the guest login view to be there; clicking it must end in a
        // LoginSdkCallBack message.
        assertTrue(AppStart.click("yyxx_iv_guest"));
        AppStart.settle();
        assertTrue(UnityPlayer.sent.stream().anyMatch(message -> message.startsWith("SdkManager.LoginSdkCallBack(")));
    }
}
