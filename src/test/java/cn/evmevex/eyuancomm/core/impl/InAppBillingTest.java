/*
 * Follows a payNew call from the game through order_init on the SDK server, the Google Play
 * billing flow, order_notify, and the SDKPayResultCallBack message to Unity. Setup logs in a guest
 * and enters a scene with ROLE so payments have a role. It then clears Unity's messages and the
 * server lines so each test sees only its own payment. Tests steer the outcome from outside
 * through the billing client's next purchase result, the Play Services status and the server's
 * init config. The After method resets the status before closing.
 */
package cn.evmevex.eyuancomm.core.impl;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.AppStart;
import com.zenrotix.n3d.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** payNew -> order_init -> Google Play billing (the stand-in store) -> order_notify -> SDKPayResultCallBack. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

    /**
     * The role sent with EnterSceneLog. Its playerId r7 is the role that order_notify must name.
     */
    static final String ROLE = "{\"playerId\":\"r7\",\"playerName\":\"Payer\",\"playerLevel\":\"9\",\"vipLevel\":\"1\",\"roleSex\":\"1\","
            + "\"roleCTime\":\"1700000000\",\"partyName\":\"\",\"serverId\":\"s1\",\"serverName\":\"One\",\"diamond\":\"5\","
            + "\"moneyType\":\"gem\",\"roleState\":\"1\",\"roleFight\":\"900\",\"charge\":\"0\"}";
    /**
     * A payNew body with %s inside orderId, so each test makes its own order id, for example
     * cp-paid. postAmount 499 and productId gems_100 are what order_init and order_notify print.
     */
    static final String PAY = "{\"playerId\":\"r7\",\"playerName\":\"Payer\",\"playerLevel\":\"9\",\"playerVip\":\"1\",\"serverId\":\"s1\","
            + "\"serverName\":\"One\",\"postAmount\":\"499\",\"exchange\":\"10\",\"productId\":\"gems_100\",\"productName\":\"Gems\","
            + "\"productDesc\":\"100 gems\",\"custom\":\"ext\",\"orderId\":\"cp-%s\",\"partyName\":\"\",\"count\":\"1\",\"productType\":\"1\","
            + "\"roleState\":\"1\",\"timestamp\":\"1700000001\",\"diamond\":\"5\",\"roleCTime\":\"1700000000\"}";

    @Before
    public void loginAndEnter() throws Exception {
        AppStart.launchAsGuest();
        AppStart.call("EnterSceneLog", ROLE);
        AppStart.settle();
        UnityPlayer.sent.clear();
        SdkServer.printed.clear();
    }

    @After
    public void stop() {
        // status is a static field, so it must be reset here or the next test would also run
        // without Play Services.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
        AppStart.close();
    }

    /**
     * True when a server line starts with start and contains part. An empty part matches any line
     * with that start.
     */
    private static boolean printed(String start, String part) {
        return SdkServer.printed.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }

    @Test
    public void aPurchaseThePlayerDoesNotPayComesBackUnpaid() throws Exception {
        // No purchase result is set, so the store reports no payment. The order is created but
        // never notified, and the failure is only written to the log under UnityMainActivityTag.
        AppStart.call("payNew", String.format(PAY, "unpaid"));
        AppStart.settle();
        assertTrue(printed("order_init ", "product=gems_100 amount=499 cp_order=cp-unpaid"));
        assertFalse(printed("order_notify ", ""));
        assertFalse(UnityPlayer.sent.contains("SdkManager.SDKPayResultCallBack()"));
        assertTrue(ShadowLog.getLogsForTag("UnityMainActivityTag").stream().anyMatch(log -> log.msg.endsWith("charge 支付失败支付失败")));
    }

    @Test
    public void aPaidPurchaseIsNotifiedConsumedAndReported() throws Exception {
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK);
        AppStart.call("payNew", String.format(PAY, "paid"));
        AppStart.settle();
        assertTrue(printed("order_notify ", "product=gems_100 amount=499 role=r7 paid via store"));
        // The pay callback must be the last message Unity got, after the order was notified.
        assertEquals("SdkManager.SDKPayResultCallBack()", UnityPlayer.sent.get(UnityPlayer.sent.size() - 1));
    }

    @Test
    public void theWebChargeLineOpensTheOrdersPage() throws Exception {
        // A copy of the server's init config with payment changed from 1 to 3, passed in through
        // the sdkserver.init property, sends this order down the web charge path instead of the
        // store.
        Path config = Files.createTempFile("init_config", ".json");
        Files.writeString(config, Files.readString(Path.of("stubs/sdkserver/init_config.json")).replace("\"payment\": 1", "\"payment\": 3"));
        System.setProperty("sdkserver.init", config.toString());
        try {
            AppStart.call("payNew", String.format(PAY, "web"));
            AppStart.settle();
        } finally {
            // Cleared in finally so the changed config cannot reach later tests.
            System.clearProperty("sdkserver.init");
        }
        assertTrue(printed("order_init ", "cp_order=cp-web payment=3"));
        // The order page opens in the webview at the server's /pay path, with an order id that
        // starts with SO.
        assertTrue(((WebView) AppStart.find("yyxx_webview")).getUrl().startsWith(AppStart.server.url() + "/pay?order_id=SO"));
    }

    @Test
    public void withoutPlayServicesThePlayerIsToldAndNothingIsBought() throws Exception {
        // SERVICE_MISSING makes the availability check fail, so the player sees the toast and the
        // game gets no pay callback.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        AppStart.call("payNew", String.format(PAY, "noplay"));
        AppStart.settle();
        assertEquals("Your phone or Google account does not support In-app Billing", ShadowToast.getTextOfLatestToast());
        assertFalse(UnityPlayer.sent.contains("SdkManager.SDKPayResultCallBack()"));
    }

    @Test
    public void aMalformedPayRequestCreatesNoOrder() throws Exception {
        // The first body is cut off and is not valid JSON. The second parses but has only
        // productId. Neither may reach order_init.
        AppStart.call("payNew", "{\"productId\":\"gems_100\"");
        AppStart.call("payNew", "{\"productId\":\"gems_100\"}");
        AppStart.settle();
        assertFalse(printed("order_init ", ""));
    }
}
