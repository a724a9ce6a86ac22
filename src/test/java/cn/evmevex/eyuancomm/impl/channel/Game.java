/*
 * Shared helpers for the channel tests: fixed ROLE and PAY bodies, and steps that each call
 * AppStart and then settle, so every assertion sees the app idle. Tests read results through sent
 * and server, which filter the messages Unity received and the lines the SDK server printed.
 * launch clears both lists, so counts within a test start at zero at each launch.
 */
package cn.evmevex.eyuancomm.impl.channel;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.AppStart;

import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/** What the game passes in the channel tests, and the steps of the game and the player, each run until the app is idle. */
final class Game {

    /**
     * Passed to CreateRoleLog or EnterSceneLog. Its vipLevel of 3 is what the LDPlayer test looks
     * for, and a test can blank it by replacing the key and value text.
     */
    static final String ROLE = "{\"playerId\":\"r1\",\"playerName\":\"Hero\",\"playerLevel\":\"10\",\"vipLevel\":\"3\",\"roleSex\":\"1\","
            + "\"roleCTime\":\"1700000000\",\"partyName\":\"\",\"serverId\":\"s1\",\"serverName\":\"S1\",\"diamond\":\"5\",\"moneyType\":\"1\","
            + "\"roleState\":\"1\",\"roleFight\":\"1200\",\"charge\":\"0\"}";
    /**
     * Passed to payNew: product gem_100 for 499, with the game's order id cp1.
     */
    static final String PAY = "{\"playerId\":\"r1\",\"playerName\":\"Hero\",\"playerLevel\":\"10\",\"playerVip\":\"3\",\"serverId\":\"s1\","
            + "\"serverName\":\"S1\",\"postAmount\":\"499\",\"exchange\":\"1\",\"productId\":\"gem_100\",\"productName\":\"100 gems\","
            + "\"productDesc\":\"gems\",\"custom\":\"c1\",\"orderId\":\"cp1\",\"partyName\":\"\",\"count\":\"1\",\"productType\":\"1\","
            + "\"roleState\":\"1\",\"timestamp\":\"1\",\"diamond\":\"5\",\"roleCTime\":\"1700000000\"}";

    /**
     * Waits as long as the SDK's call limits ask: it refuses a login, a charge or a logout within 1.5 s (of the device's
     * clock) of the last one, and a logout within 1.5 s of the last login.
     */
    static void pause() throws InterruptedException {
        // A fixed sleep rather than a wait measured from the last call, so every caller waits the
        // full 1.5 s.
        Thread.sleep(1500);
    }

    /** Starts the app (or starts it again in the same process) with nothing yet sent to the game or printed by the server. */
    static void launch() throws Exception {
        // Pausing first keeps a login right after this start from falling within the limit of
        // calls made before it.
        pause();
        UnityPlayer.sent.clear();
        SdkServer.printed.clear();
        AppStart.launch();
    }

    static void call(String method, String arg) throws Exception {
        AppStart.call(method, arg);
        AppStart.settle();
    }

    static void click(String key) throws Exception {
        // AppStart.click returns false when nothing matches key. Failing here names the missing
        // view instead of failing on a later assertion.
        if (!AppStart.click(key)) {
            throw new AssertionError("nothing to click: " + key);
        }
        AppStart.settle();
    }

    /** The device's sign-in dialog of a vendor stand-in: the player types the account and signs in. */
    static void signIn(String account) throws Exception {
        // Types into the view found by edit; click then presses Sign in and settles.
        AppStart.type("edit", account);
        click("Sign in");
    }

    /** The messages the game got whose method is method. */
    static List<String> sent(String method) {
        List<String> found = new ArrayList<>();
        // The list is locked while it is read, because the app's threads may add to it meanwhile.
        synchronized (UnityPlayer.sent) {
            for (String message : UnityPlayer.sent) {
                // The method name must be followed by an opening bracket. For example,
                // sent("LoginSdkCallBack") matches SdkManager.LoginSdkCallBack({...}), but
                // sent("LoginSdk") matches nothing from it.
                if (message.startsWith("SdkManager." + method + "(")) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    /** The lines the server printed that start with prefix. */
    static List<String> server(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (SdkServer.printed) {
            for (String line : SdkServer.printed) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    private Game() {
    }
}
