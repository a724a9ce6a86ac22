package com.zenrotix.n3d;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotix.n3d.activity.UnityMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app as Android runs it (EYuanCommSdkApplication, then the launcher UnityMainActivity) under
 * Robolectric, with this class playing the game and the player from the script file -Dscript names:
 * call &lt;method&gt; [arg], type &lt;view id&gt; &lt;text&gt;, click &lt;view id or text&gt;, screen, back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private UnityMainActivity activity;

    @Test
    public void play() throws Exception {
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                step(line.trim().split(" ", 3));
                settle();
            }
        }
    }

    private void step(String[] words) throws Exception {
        String rest = words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "call":
                call(words[1], words.length > 2 ? words[2] : null);
                break;
            case "type":
                ((TextView) find(top(), words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                View view = find(top(), rest);
                if (view == null || !view.performClick()) {
                    System.out.println("nothing to click: " + rest);
                }
                break;
            case "screen":
                print(top(), "");
                break;
            case "back":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Calls the activity's public method as the game does; a method of two strings takes the first word and the rest. */
    private void call(String name, String arg) throws Exception {
        for (Method method : UnityMainActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length > 2 || (types.length > 0) != (arg != null)) {
                continue;
            }
            Object[] values = types.length == 2 ? arg.split(" ", 2) : types.length == 1 ? new Object[]{arg} : new Object[0];
            for (int i = 0; i < types.length; i++) {
                String text = String.valueOf(values[i]);
                values[i] = types[i] == boolean.class ? Boolean.parseBoolean(text) : types[i] == int.class ? Integer.parseInt(text)
                        : types[i] == float.class ? Float.parseFloat(text) : text;
            }
            Object result = method.invoke(activity, values);
            System.out.println(name + " -> " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
            return;
        }
        System.out.println("no method " + name + (arg == null ? "()" : "(arg)"));
    }

    /** The root view of the window on top: the last one added that is shown. */
    @SuppressWarnings("unchecked")
    private View top() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).isShown()) {
                return roots.get(i);
            }
        }
        return activity.getWindow().getDecorView();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view)) || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!idName(view).isEmpty() || !text.isEmpty()) {
            System.out.println(indent + idName(view) + " " + view.getClass().getSimpleName() + text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** Runs the main looper, on Robolectric's clock, until nothing is left to do for a while. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0, quiet = 0; i < 400 && quiet < 20; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            quiet = looper.isIdle() && looper.getNextScheduledTaskTime().isZero() ? quiet + 1 : 0;
        }
    }
}
