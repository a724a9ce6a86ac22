/*
 * Checks that CommSdkDrive's invokeJob and parseJob round trip on the singleton from getInstance.
 * invokeJob takes a 16-character key and a body and returns a hex string, and parseJob with the
 * same key gives the body back. Common parameters set with setCommParam are merged into JSON
 * bodies.
 */
package cn.evmevex.eyuancomm.comm.impl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The native drive: common parameters join a request body without replacing its own keys; parseJob undoes invokeJob. */
@RunWith(RobolectricTestRunner.class)
public class CommSdkDriveTest {

    private static final String KEY = "0123456789abcdef";

    @Test
    public void encryptsTheBodyWithTheCommonParameters() throws Exception {
        CommSdkDrive drive = CommSdkDrive.getInstance();
        drive.setCommParam("screen", "1080*1920");
        drive.setCommParam("id_type", "4");

        // The body's own id_type of "0" must survive the merge, while screen, which the body
        // lacks, is added from the common map. The map itself keeps id_type "4", as the check on
        // getCommMap shows.
        String hex = drive.invokeJob(KEY, "{\"route_path\":\"initialize\",\"id_type\":\"0\"}");
        JSONObject sent = new JSONObject(drive.parseJob(KEY, hex));
        assertEquals("initialize", sent.getString("route_path"));
        assertEquals("1080*1920", sent.getString("screen"));
        assertEquals("0", sent.getString("id_type"));
        assertEquals("4", new JSONObject(drive.getCommMap()).getString("id_type"));
        // A different key of the same length must give a different hex string for the same body.
        assertNotEquals(hex, drive.invokeJob("fedcba9876543210", "{\"route_path\":\"initialize\",\"id_type\":\"0\"}"));
    }

    @Test
    public void aBodyThatIsNoJsonObjectIsSentAsItIs() {
        CommSdkDrive drive = CommSdkDrive.getInstance();
        // A body that is not a JSON object must come back unchanged, so nothing is merged into it.
        assertEquals("plain text", drive.parseJob(KEY, drive.invokeJob(KEY, "plain text")));
    }
}
