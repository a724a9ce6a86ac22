/*
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here): a plain view that prints
 * each message the Java side sends to the game, so a run shows what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Each message sent, as "object.method(arg)", for the run or a test to read. */
    public static final List<String> sent = new ArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Delivers a message to a method of a game object; here it is printed. */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        synchronized (sent) {
            sent.add(gameObject + "." + method + "(" + arg + ")");
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + arg + ")");
    }

    /**
     * These lifecycle calls do nothing here, while Unity's player starts, pauses, resumes and
     * shuts down the engine through them.
     */
    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The game takes every key and touch it is given. */
    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
