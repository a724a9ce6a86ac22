package cn.evmevex.datapoint;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;

/** The game's events reach /event-record; one the server can't take is kept and sent again. */
@RunWith(RobolectricTestRunner.class)
public class DataPointTest {

    @After
    public void stop() {
        AppStart.close();
    }

    private static long recorded(String event) {
        return SdkServer.printed.stream().filter(line -> line.startsWith("event-record ") && line.contains("pn=" + event + " ")).count();
    }

    @Test
    public void eventsReachTheServerAndOneItMissedArrivesWhenItIsBack() throws Exception {
        AppStart.launch();
        AppStart.call("API", "loadedResource");
        AppStart.settle();
        assertEquals(1, recorded("app_loaded_resource"));

        AppStart.server.stop();
        AppStart.call("API", "enterCreateRolePage");
        AppStart.settle();
        AppStart.server.start();
        assertEquals(0, recorded("app_enter_create_role_page"));

        AppStart.call("API", "loadedResource");
        AppStart.settle();
        assertEquals(1, recorded("app_enter_create_role_page"));
        assertEquals(2, recorded("app_loaded_resource"));
    }
}
