/*
 * Two helpers for the Unity bridge: CBUnity sends a result to a method on the SdkManager game
 * object, and GenerateJson builds the JSON text usually passed as that result.
 */
package com.zenrotix.n3d;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK results back to the game object that listens for them in Unity.
 */
public class SdkUnityFunction {

    /** The Unity game object whose methods receive the callbacks. */
    public static final String GAME_OBJECT = "SdkManager";

    public static void CBUnity(String method, String arg) {
        // A null arg is sent as "", so Unity never receives a null string.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, arg == null ? "" : arg);
    }

    /**
     * Builds {"k1":"v1","k2":"v2",...} from alternating keys and values.
     */
    public static String GenerateJson(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // An odd count drops the last key: ("a", "1", "b") gives {"a":"1"}. A null value
            // removes its key under org.json.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
