/*
 * Logs in as a guest, clears the server's printed lines, then sends the role calls and counts
 * report_role_info lines by type. Create carries level 1 and level-up and enter carry level 2, yet
 * exactly one createRole and one enterGame report are expected, so the level-up call adds neither.
 * A role that lacks a field must produce no report at all.
 */
package com.zenrotix.n3d.sdk.yyxxft;

import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CreateRoleLog, RoleLvUpgradeLog, EnterSceneLog -> report_role_info (create and enter) and the role trace. */
@RunWith(RobolectricTestRunner.class)
public class RoleLogTest {

    /**
     * The role JSON as the game sends it, with every value a string. Only playerLevel varies;
     * reports are matched on playerId, playerName, playerLevel and serverId.
     */
    static String role(String level) {
        return "{\"playerId\":\"hero-7\",\"playerName\":\"Aster\",\"playerLevel\":\"" + level + "\",\"vipLevel\":\"2\",\"roleSex\":\"1\","
                + "\"roleCTime\":\"1700000000\",\"partyName\":\"Night Watch\",\"partyId\":\"g9\",\"serverId\":\"s3\",\"serverName\":\"Three\","
                + "\"diamond\":\"120\",\"moneyType\":\"gem\",\"roleState\":\"1\",\"roleFight\":\"4500\",\"charge\":\"30\"}";
    }

    @Before
    public void login() throws Exception {
        AppStart.launchAsGuest();
        // Cleared after login, so lines printed during login aren't counted.
        SdkServer.printed.clear();
    }

    @After
    public void stop() {
        AppStart.close();
    }

    /**
     * Counts lines that start with "report_role_info " plus the type and end with the role text.
     * With an empty type and role, every report_role_info line matches, which is how the
     * missing-field test counts all reports.
     */
    private static long reports(String type, String role) {
        return SdkServer.printed.stream().filter(line -> line.startsWith("report_role_info " + type) && line.endsWith(role)).count();
    }

    @Test
    public void theRoleLogsReachTheServerWithTheGamesRole() throws Exception {
        AppStart.call("CreateRoleLog", role("1"));
        AppStart.call("RoleLvUpgradeLog", role("2"));
        AppStart.call("EnterSceneLog", role("2"));
        AppStart.settle();
        assertEquals(1, reports("createRole", "role=hero-7 name=Aster level=1 server=s3"));
        assertEquals(1, reports("enterGame", "role=hero-7 name=Aster level=2 server=s3"));
        // The create call must also record CREATE_ROLE among TikTokBusinessSdk.events.
        assertTrue(TikTokBusinessSdk.events.contains(EventName.CREATE_ROLE));
    }

    @Test
    public void aRoleLogMissingAFieldSendsNothing() throws Exception {
        // Dropping roleFight alone must stop the report. The replace removes the key together with
        // its trailing comma, so the JSON stays valid.
        AppStart.call("EnterSceneLog", role("2").replace("\"roleFight\":\"4500\",", ""));
        AppStart.settle();
        assertEquals(0, reports("", ""));
    }
}
