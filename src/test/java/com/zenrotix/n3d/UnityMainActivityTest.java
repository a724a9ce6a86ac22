package com.zenrotix.n3d;

import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.zenrotix.n3d.activity.UnityMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher as the game uses it: device and utility calls, exit, and the single-instance rule. */
@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {

    private ActivityController<UnityMainActivity> controller;
    private UnityMainActivity activity;

    @Before
    public void start() {
        UnityPlayer.sent.clear();
        controller = Robolectric.buildActivity(UnityMainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void answersDeviceAndUtilityCalls() {
        assertEquals("com.zenrotix.n3d", activity.GetPackageName());
        assertEquals("0", activity.getGameChannelId());
        for (String imei : activity.GetIMEI()) {
            assertTrue(imei != null);
        }
        assertEquals("", activity.getTextFromClipboard());
        activity.copyTextToClipboard("hello");
        assertEquals("hello", activity.getTextFromClipboard());

        activity.SetSreenBrightness(0.5f);
        activity.GetSreenBrightness();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.sent.contains("SdkManager.GetScreenBrightnessCallBack(0.5)"));
    }

    @Test
    public void exitGameTellsTheGameItLoggedOut() {
        activity.exitGame();
        assertEquals("SdkManager.LogoutSdkCallBack()", UnityPlayer.sent.get(UnityPlayer.sent.size() - 1));
    }

    @Test
    public void backKeyBeforeInitGoesToTheGame() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSecondLaunchFinishesAtOnce() {
        ActivityController<UnityMainActivity> second = Robolectric.buildActivity(UnityMainActivity.class).create();
        assertTrue(second.get().isFinishing());
        assertFalse(activity.isFinishing());
    }
}
