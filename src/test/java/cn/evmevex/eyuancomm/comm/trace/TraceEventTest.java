/*
 * Sends the game's trackEvent calls through AppStart and checks which analytics channels each key
 * reached. The evidence is the recorded Firebase events, TikTok events, Robolectric's captured
 * logs and the lines SdkServer printed. Every test starts from a guest login and closes the app
 * afterwards, and settle follows each call so the asynchronous sends are done before asserting.
 * Successfullyshipped is the key that also talks to the server: it asks event_report for events
 * queued earlier, such as first_purchase after a first paid order.
 */
package cn.evmevex.eyuancomm.comm.trace;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** API trackEvent -> EYuanCommSdk.traceEvent -> Adjust, Firebase, Facebook and TikTok; Successfullyshipped -> event_report. */
@RunWith(RobolectricTestRunner.class)
public class TraceEventTest {

    @Before
    public void login() throws Exception {
        AppStart.launchAsGuest();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /**
     * True when any message logged under tag contains part. ShadowLog keeps every log of the test,
     * so lines from the guest login count too.
     */
    private static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
    }

    @Test
    public void aGameEventReachesEveryTraceChannel() throws Exception {
        // The game's key joinguild goes out under other names per channel: joinTheAlliance for
        // Firebase and Facebook, JOIN_GROUP for TikTok, and the Adjust event token n3e008.
        AppStart.call("API", "trackEvent {\"key\":\"joinguild\",\"val\":\"1\"}");
        AppStart.settle();
        assertTrue(FirebaseAnalytics.getInstance().events.contains("joinTheAlliance {}"));
        assertTrue(TikTokBusinessSdk.events.contains(EventName.JOIN_GROUP));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"joinTheAlliance\""));
        assertTrue(logged("Adjust", "Added package") && logged("Adjust", "event_token      n3e008"));
    }

    @Test
    public void anUnknownKeySendsNothing() throws Exception {
        // The count is taken before the calls instead of expecting zero, so events already
        // recorded during the guest login do not matter.
        int firebase = FirebaseAnalytics.getInstance().events.size();
        // Neither danced nor retention with val 5 may add a Firebase event, so the list must keep
        // the size counted above.
        AppStart.call("API", "trackEvent {\"key\":\"danced\",\"val\":\"1\"}");
        AppStart.call("API", "trackEvent {\"key\":\"retention\",\"val\":\"5\"}");
        AppStart.settle();
        assertEquals(firebase, FirebaseAnalytics.getInstance().events.size());
    }

    @Test
    public void shippedAsksTheServerForTheEventsItQueued() throws Exception {
        // Entering a scene gives the payment a role. The order then completes only because the
        // billing client is set to answer OK for the next purchase.
        AppStart.call("EnterSceneLog", "{\"playerId\":\"t1\",\"playerName\":\"Tracer\",\"playerLevel\":\"3\",\"vipLevel\":\"\",\"roleSex\":\"1\","
                + "\"roleCTime\":\"1700000000\",\"partyName\":\"\",\"serverId\":\"s1\",\"serverName\":\"One\",\"diamond\":\"0\","
                + "\"moneyType\":\"gem\",\"roleState\":\"1\",\"roleFight\":\"10\",\"charge\":\"0\"}");
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        AppStart.call("payNew", "{\"playerId\":\"t1\",\"playerName\":\"Tracer\",\"playerLevel\":\"3\",\"playerVip\":\"0\",\"serverId\":\"s1\","
                + "\"serverName\":\"One\",\"postAmount\":\"99\",\"exchange\":\"1\",\"productId\":\"gems_10\",\"productName\":\"Gems\","
                + "\"productDesc\":\"10 gems\",\"custom\":\"\",\"orderId\":\"cp-t1\",\"partyName\":\"\",\"count\":\"1\",\"productType\":\"1\","
                + "\"roleState\":\"1\",\"timestamp\":\"1700000001\",\"diamond\":\"0\",\"roleCTime\":\"1700000000\"}");
        AppStart.settle();
        // The server marks this order as the first purchase, which queues first_purchase for the
        // later event_report.
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("order_notify ") && line.contains("(first purchase)")));

        AppStart.call("API", "trackEvent {\"key\":\"Successfullyshipped\",\"val\":\"1\"}");
        AppStart.settle();
        // The shipped event fetches the queue, so event_report must list exactly first_purchase.
        // The SDK then forwards it to Firebase with empty parameters.
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("event_report ") && line.endsWith("events=[first_purchase]")));
        assertTrue(FirebaseAnalytics.getInstance().events.contains("first_purchase {}"));
    }

    @Test
    public void shippedWhileTheServerIsDownLeavesTheGameRunning() throws Exception {
        // With the server stopped, the shipped event's request cannot succeed. finally restarts
        // the server so close and later tests still have it. The only check is that the launcher
        // activity is not finishing.
        AppStart.server.stop();
        try {
            AppStart.call("API", "trackEvent {\"key\":\"Successfullyshipped\",\"val\":\"1\"}");
            AppStart.settle();
        } finally {
            AppStart.server.start();
        }
        assertFalse(AppStart.launcher.isFinishing());
    }
}
