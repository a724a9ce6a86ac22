/*
 * Checks two reports that a logged-in guest makes to the SDK server: the Firebase Messaging token
 * sent during login, and the logs a page submits arriving zipped at upload_log. Each test logs in
 * a guest first and closes the app after.
 */
package cn.evmevex.eyuancomm.core;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The push token -> report_notification_token at login; a page's submitLog -> the zipped logs to upload_log. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenAndLogUploadTest {

    @Before
    public void login() throws Exception {
        AppStart.launchAsGuest();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    @Test
    public void theDevicesPushTokenIsReportedAtLogin() {
        // getResult reads the token the task already holds. The server line must end with exactly
        // this token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("report_notification_token ") && line.endsWith(" token=" + token)));
    }

    @Test
    public void submittedLogsArriveZipped() throws Exception {
        // Calls the page bridge object eyuangame's jsCallback with the action submitLog, as a
        // hybrid page would.
        AppStart.js("eyuangame", "jsCallback", "submitLog");
        AppStart.settle();
        assertTrue(SdkServer.printed.stream().anyMatch(line -> line.startsWith("upload_log ") && line.contains(" type=user_upload_log game=n3d entries=[")
                && line.contains(".log (")));
        // The toast counts the files uploaded, and one log file is expected here.
        assertEquals("Log uploaded (1 files)", ShadowToast.getTextOfLatestToast());
    }
}
