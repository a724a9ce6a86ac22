/*
 * Runs a Facebook share started by the hybrid page and reads the page's callback from the
 * webview's last loaded URL. LINK carries the shared URL, hashtag and quote. The share goes
 * through the device's sign-in dialog, which each test either completes or cancels.
 */
package cn.evmevex.eyuancomm.core.impl.share;

import android.webkit.WebView;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A hybrid page's facebookShare -> ShareImpl -> Facebook's share page -> the page's FBShareCallback. */
@RunWith(RobolectricTestRunner.class)
public class ShareImplTest {

    static final String LINK = "{\"line\":\"https://n3d.example/invite?code=SHARE1\",\"tag\":\"#N3D\",\"quote\":\"Join my alliance\"}";

    @Before
    public void loginToTheNoticePage() throws Exception {
        AppStart.launchAsGuest();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /**
     * The URL last loaded into yyxx_webview, which is where the javascript: callback lands.
     */
    private static String page() throws Exception {
        return ((WebView) AppStart.find("yyxx_webview")).getUrl();
    }

    @Test
    public void aPostedShareTellsThePage() throws Exception {
        AppStart.js("eyuangame", "jsCallback", "facebookShare", LINK);
        AppStart.settle();
        AppStart.type("edit", "sharer@example.com");
        AppStart.click("Sign in");
        AppStart.settle();
        // Callback value 1 tells the page the share was posted.
        assertEquals("javascript:wk.FBShareCallback(1)", page());
    }

    @Test
    public void aCancelledShareTellsThePageItFailed() throws Exception {
        AppStart.js("eyuangame", "jsCallback", "facebookShare", LINK);
        AppStart.settle();
        AppStart.click("Cancel");
        AppStart.settle();
        // Callback value -1 tells the page the share failed, and a cancel counts as a failure.
        assertEquals("javascript:wk.FBShareCallback(-1)", page());
    }
}
