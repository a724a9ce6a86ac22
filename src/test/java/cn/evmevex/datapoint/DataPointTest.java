/*
 * Robolectric tests that start the app through AppStart, send game calls, wait with settle, and
 * count the lines SdkServer printed. They check that an event sent while the server is down is
 * recorded later.
 */
package cn.evmevex.datapoint;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;

/** The game's events reach /event-record; one the server can't take is kept and sent again. */
@RunWith(RobolectricTestRunner.class)
public class DataPointTest {

    @Before
    public void clear() {
        // printed is static, so clearing it before each test makes every count start at zero.
        SdkServer.printed.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    private static long recorded(String event) {
        // The space after the event name keeps pn=app_x from also counting pn=app_x_y.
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
        // The server is already back at this point, yet restarting it alone has not delivered the
        // missed event.
        assertEquals(0, recorded("app_enter_create_role_page"));

        AppStart.call("API", "loadedResource");
        AppStart.settle();
        // The next call and settle deliver it: the missed event is counted once, alongside the
        // second app_loaded_resource.
        assertEquals(1, recorded("app_enter_create_role_page"));
        assertEquals(2, recorded("app_loaded_resource"));
    }

    @Test
    public void anEventMissedAfterMidnightArrivesWhenTheServerIsBack() throws Exception {
        // The device's clock reaches midnight 8 s from now: the app starts on one day and the event comes on the next.
        long midnight = System.currentTimeMillis() + 8000;
        TimeZone zone = TimeZone.getDefault();
        // The offset -(midnight % 86400000) makes the instant midnight read 00:00 local time. If
        // midnight % 86400000 is 50000000, the offset is -50000000 ms.
        TimeZone.setDefault(new SimpleTimeZone((int) -(midnight % 86400000L), "before midnight"));
        try {
            AppStart.launch();
            // Sleeps until 2 s past that local midnight, so the event below falls on the day after
            // launch.
            Thread.sleep(Math.max(0, midnight + 2000 - System.currentTimeMillis()));
            AppStart.server.stop();
            AppStart.call("API", "enterCreateRolePage");
            AppStart.settle();
            AppStart.server.start();
            AppStart.call("API", "loadedResource");
            AppStart.settle();
            assertEquals(1, recorded("app_enter_create_role_page"));
        } finally {
            // The original zone is restored even if an assert fails, so later tests are
            // unaffected.
            TimeZone.setDefault(zone);
        }
    }
}
