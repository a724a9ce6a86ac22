/*
 * Drives UnityMainActivity under Robolectric: AppStart.launch gives the activity before each test,
 * and AppStart.close runs after each. The tests read results two ways: as lines the SDK server
 * printed (SdkServer.printed) and as messages sent to the game (UnityPlayer.sent). They compare
 * both as plain strings, such as "SdkManager.InitSdkCallBack()". Some answers only show up after
 * queued work has run, so those tests idle the main looper or call AppStart.settle before
 * asserting.
 */
package com.zenrotix.n3d;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.activity.UnityMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher as the game uses it: start and init, device and utility calls, exit, the single-instance rule. */
@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {

    /**
     * The instance from launch; the single-instance tests compare a second launch against it.
     */
    private UnityMainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppStart.launch();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void startsAndInitialisesTheSdkOnTheServer() {
        // The server's init is seen only through its printed lines: any line that starts with
        // "initialize " counts, whatever follows.
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("initialize ")));
        assertTrue(UnityPlayer.sent.contains("SdkManager.InitSdkCallBack()"));
    }

    @Test
    public void answersDeviceAndUtilityCalls() throws Exception {
        assertEquals("com.zenrotix.n3d", activity.GetPackageName());
        // The expected signature is worked out independently: the certificate named by
        // AppStart.CERTIFICATE is read as X.509, and its encoded bytes are hashed.
        byte[] certificate = CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream(AppStart.CERTIFICATE)).getEncoded();
        // %032x on a positive BigInteger gives 32 lower-case hex digits and keeps leading zeros,
        // so a digest that starts with byte 0x0a prints as "0a...". getSignMD5 must return that
        // same form.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(certificate))), activity.getSignMD5());
        assertEquals("0", activity.getGameChannelId());
        // Only checks that no entry is null; an empty array passes too.
        for (String imei : activity.GetIMEI()) {
            assertTrue(imei != null);
        }
        activity.copyTextToClipboard("hello");
        assertEquals("hello", activity.getTextFromClipboard());

        // Brightness comes back through a message to the game, not as a return value, so the test
        // idles the main looper to let queued work run before it looks in UnityPlayer.sent.
        activity.SetSreenBrightness(0.5f);
        activity.GetSreenBrightness();
        shadowOf(Looper.getMainLooper()).idle();
        // The 0.5f that was set must appear as "0.5" in the callback text.
        assertTrue(UnityPlayer.sent.contains("SdkManager.GetScreenBrightnessCallBack(0.5)"));
    }

    @Test
    public void backOpensTheExitViewWhichQuitsOrKeepsPlaying() throws Exception {
        // The back press opens the exit view, and the right button keeps playing. settle lets
        // queued work run, so isFinishing reflects the final state.
        AppStart.back();
        AppStart.click("yyxx_dialog_right");
        AppStart.settle();
        assertFalse(activity.isFinishing());

        // The exit view is opened again for the second choice; the left button finishes the
        // activity.
        AppStart.back();
        AppStart.click("yyxx_dialog_left");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitGameTellsTheGameItLoggedOut() {
        activity.exitGame();
        // Only the last message is checked, so the logout callback must be the final thing
        // exitGame sends.
        assertEquals("SdkManager.LogoutSdkCallBack()", UnityPlayer.sent.get(UnityPlayer.sent.size() - 1));
    }

    @Test
    public void aSecondLaunchFinishesAtOnce() {
        // A second activity created while the first is alive finishes during create, and the first
        // keeps running.
        assertTrue(Robolectric.buildActivity(UnityMainActivity.class).create().get().isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSecondLaunchThatFinishedKeepsTheRule() {
        // Even after a second instance has been created and destroyed, a third still finishes at
        // once. Destroying a rejected duplicate therefore does not free the single-instance rule
        // held by the first.
        Robolectric.buildActivity(UnityMainActivity.class).create().destroy();
        assertTrue(Robolectric.buildActivity(UnityMainActivity.class).create().get().isFinishing());
    }
}
