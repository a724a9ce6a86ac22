/*
 * Drives the app under Robolectric as Android and a player would. launch starts the loopback
 * SdkServer once, points Host at it, binds every declared service and queues the launch intent.
 * settle then advances the main looper in 100 ms steps, while followActivities turns started
 * intents into activity controllers on the shared stack, grants permission requests and hands
 * sign-in pages to SignInServices. frame does the scrolling and page loading Robolectric leaves
 * out. find walks the shown windows from the top by id name, class name, text or hint, and click,
 * type, back and js act on what it finds. The stack, launcher, toast count, loaded pages and close
 * time are static and shared by every launch in the process, so close must run before the next
 * launch.
 */
package com.zenrotix.n3d;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.evmevex.eyuancomm.comm.network.Host;

import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.ApplicationStage;

import com.zenrotix.n3d.activity.UnityMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import device.SignInServices;
import sdkserver.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app as Android runs it (EYuanCommSdkApplication, then the launcher UnityMainActivity) under
 * Robolectric, with the replacement server on loopback. This class is the host (it starts the app's
 * activities and binds its services as Android would) and plays the game and the player from the script
 * file -Dscript names: call &lt;method&gt; [arg], type &lt;view id or hint&gt; &lt;text&gt;, click &lt;view id or text&gt;,
 * screen, back, server stop|start, js &lt;bridge&gt;.&lt;function&gt; [args] (the shown page's script calling a JS
 * bridge), wait &lt;seconds&gt;, await &lt;view&gt; (the step before it settles only until that view shows). In typed
 * text, {captcha} and {password} stand for the last code and password the server sent. The player allows each
 * permission the app asks for; the Google and Facebook sign-in and share pages are answered by
 * device.SignInServices. Toasts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Created by the first launch and kept for the rest of the process. The script's "server stop"
     * and "server start" act on this same instance.
     */
    public static SdkServer server;
    /** The activities on screen, bottom first. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The launcher the game runs in: the last one started. */
    public static UnityMainActivity launcher;
    /** The toasts printed so far. */
    private static int toasts;
    /** The page each web view has loaded. */
    private static final Map<WebView, String> pages = new WeakHashMap<>();
    /** When the last launch was closed (the launches of a test class share one process, and the SDK's throttles). */
    private static long closed;

    /**
     * Runs the script named by the "script" system property; blank lines and lines starting with #
     * are skipped.
     */
    @Test
    public void play() throws Exception {
        launch();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            System.out.println("> " + lines.get(i));
            // The limit of 3 keeps the rest of the line whole. For example, "type yyxx_eet_input a
            // b" gives ["type", "yyxx_eet_input", "a b"].
            step(lines.get(i).split(" ", 3));
            String next = i + 1 < lines.size() ? lines.get(i + 1) : "";
            // An await line does not settle again: the line before it already settled until its
            // view showed, or until the settle gave up.
            if (!lines.get(i).startsWith("await ")) {
                settle(next.startsWith("await ") ? next.substring("await ".length()) : null);
            }
        }
    }

    /** Starts the server once, points the SDK at it, binds the app's services and launches the launcher. */
    public static UnityMainActivity launch() throws Exception {
        if (server == null) {
            // The port comes from the sdkserver.port property and defaults to SdkServer.PORT.
            server = new SdkServer(Integer.getInteger("sdkserver.port", SdkServer.PORT));
            server.start();
        }
        // The player comes back 2 s after the last close at the earliest: the SDK refuses a login 1.5 s after the last.
        Thread.sleep(Math.max(0, closed + 2000 - System.currentTimeMillis()));
        // Robolectric creates the app at its first use, just below (robolectric.properties); before its onCreate
        // the device does what Android does at install and process start.
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback((created, stage) -> {
            // Only the stage just before Application.onCreate installs, so the providers and
            // signature are in place when the app's own code first runs.
            if (stage == ApplicationStage.PRE_ON_CREATE) {
                install(created);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Set before any service or activity exists, so every request they make goes to the
        // loopback server.
        Host.INSTANCE.setHOST(server.url());
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            // Each service in the manifest is built and created here. Its binder is registered for
            // its component, so bindService on that component connects to this instance.
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            ComponentName name = new ComponentName(app, info.name);
            Intent intent = new Intent().setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        // The toast baseline is taken here so that only toasts shown during this launch are
        // printed.
        stack.clear();
        toasts = ShadowToast.shownToastCount();
        // Robolectric only records this start; the next settle's followActivities builds the
        // activity, which sets launcher.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return launcher;
    }

    /** Launches, then the game asks for a login and the player plays as guest (the default skin's first screen). */
    public static UnityMainActivity launchAsGuest() throws Exception {
        launch();
        call("loginSdk", "{}");
        settle();
        click("yyxx_iv_guest");
        settle();
        return launcher;
    }

    /** The certificate the app is signed with, as a debug build is: a self-signed one keytool made (a resource of the start). */
    public static final String CERTIFICATE = "/debug-certificate.pem";

    /**
     * Grants the install-time (normal) permissions the manifest asks for, gives the package its signing certificate
     * (as installing a signed package does) and installs the app's content providers.
     */
    private static void install(Application app) {
        // Only these install-time permissions are granted up front; runtime ones are granted when
        // the app requests them, in followActivities.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        try {
            // The package's signatures become the single certificate read from the PEM resource,
            // in its DER encoding.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {
                    new Signature(CertificateFactory.getInstance("X.509").generateCertificate(AppStart.class.getResourceAsStream(CERTIFICATE)).getEncoded())};
            // Each provider is made with its no-argument constructor and attached to the app,
            // which runs its onCreate as the system would before the app starts.
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(app, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | CertificateException e) {
            // Wrapped unchecked because install runs inside a lifecycle callback, which cannot
            // throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Closes every activity on screen, the top one first, as leaving the app does. */
    public static void close() {
        // Walks from the end of the stack, so the top activity is paused, stopped and destroyed
        // first.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        // Read by the next launch to space launches at least 2 s apart.
        closed = System.currentTimeMillis();
    }

    private static void step(String[] words) throws Exception {
        // The argument words are joined back together, so a click on a text with spaces works:
        // "click Sign up" gives "Sign up".
        String rest = words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "call":
                // The argument is the rest of the line, so JSON containing spaces is passed whole.
                System.out.println(words[1] + " -> " + call(words[1], words.length > 2 ? words[2] : null));
                break;
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "click":
                if (!click(rest)) {
                    System.out.println("nothing to click: " + rest);
                }
                break;
            case "screen":
                for (View root : windows()) {
                    System.out.println("window " + root.getClass().getSimpleName());
                    print(root, "  ");
                }
                break;
            case "back":
                back();
                break;
            case "js":
                // "js b.f x y z" calls f on bridge b with the two arguments "x" and "y z". The
                // split at the first dot keeps any later dots in the function name.
                String[] call = words[1].split("\\.", 2);
                System.out.println(words[1] + " -> " + js(call[0], call[1], words.length > 2 ? words[2].split(" ", 2) : new String[0]));
                break;
            case "await":
                System.out.println(find(words[1]) != null ? "shown: " + words[1] : "not shown: " + words[1]);
                break;
            case "wait":
                // Example: "wait 0.5" sleeps 500 ms of real time for background threads, then runs
                // 500 ms of main-looper clock for scheduled tasks.
                long millis = (long) (Double.parseDouble(words[1]) * 1000);
                Thread.sleep(millis);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                break;
            case "server":
                if ("stop".equals(words[1])) {
                    server.stop();
                } else {
                    server.start();
                }
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Calls the launcher's public method as the game does; a method of two strings takes the first word and the rest (or ""). */
    public static Object call(String name, String arg) throws Exception {
        // getMethods includes inherited public methods, and the first one that fits is used.
        for (Method method : UnityMainActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method fits when the name matches, it has at most two parameters, and it has
            // parameters exactly when an arg is given. A null arg therefore selects the
            // no-argument overload.
            if (!method.getName().equals(name) || types.length > 2 || (types.length > 0) != (arg != null)) {
                continue;
            }
            // For two parameters, a space is appended before splitting at the first space, so
            // there are always two parts. "a b c" gives "a" and "b c", and "a" gives "a" and "".
            Object[] values = types.length == 2 ? (arg + " ").split(" ", 2) : types.length == 1 ? new Object[]{arg} : new Object[0];
            for (int i = 0; i < types.length; i++) {
                String text = String.valueOf(values[i]);
                // Strings are converted for boolean, int and float parameters, and every other
                // type receives the string. A non-numeric text for an int parameter throws
                // NumberFormatException.
                values[i] = types[i] == boolean.class ? Boolean.parseBoolean(text) : types[i] == int.class ? Integer.parseInt(text)
                        : types[i] == float.class ? Float.parseFloat(text) : text;
            }
            Object result = method.invoke(launcher, values);
            // String arrays are turned into readable text for the printed result.
            return result instanceof String[] ? Arrays.toString((String[]) result) : result;
        }
        // A missing method is reported as a returned message, so a script keeps running.
        return "no method " + name + (arg == null ? "()" : "(arg)");
    }

    public static void type(String key, String text) throws Exception {
        View view = find(key);
        if (view instanceof ViewGroup && !view.getFocusables(View.FOCUS_FORWARD).isEmpty()) {
            // When the key names a row rather than the field itself, the text goes into its first
            // forward-focusable descendant.
            view = view.getFocusables(View.FOCUS_FORWARD).get(0); // an input row: its text field
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(text.replace("{captcha}", server.lastCaptcha()).replace("{password}", server.lastPassword()));
        } else {
            System.out.println("nothing to type into: " + key);
        }
    }

    /**
     * Clicks the view, or the row that takes a tap on it; one that nothing above takes clicks on is tapped
     * (touched down and up at its centre), as a finger does.
     */
    public static boolean click(String key) throws Exception {
        View view = find(key);
        View row = view;
        // Climbs from the found view through its parents until one is clickable or there is no
        // parent view left.
        while (row != null && !row.isClickable() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        // A null view returns false. Otherwise the clickable row is clicked, and a touch at the
        // view's centre is used when no ancestor is clickable or performClick reports no listener.
        return view != null && ((row.isClickable() && row.performClick()) || tap(view));
    }

    private static boolean tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a view at (100, 200) in its window, 50 by 30, is touched at (125, 215).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The non-short-circuit & always sends the up event, even when the down was not handled.
        return view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
                & view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * What a page's script does with a bridge (Robolectric's WebView runs no JavaScript): calls the function of
     * the object registered under name in the top shown web view that has one, on a bridge thread (arguments left out are ""),
     * and answers its result.
     */
    public static Object js(String name, String function, String... args) throws Exception {
        for (View root : windows()) {
            WebView web = webView(root);
            // Only the first web view of each window is checked, and windows are checked from the
            // top.
            Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
            if (bridge != null) {
                for (Method method : bridge.getClass().getMethods()) {
                    // Only methods marked @JavascriptInterface are callable, as in a real page,
                    // and they must take at least as many parameters as were given.
                    if (method.getName().equals(function) && method.getParameterCount() >= args.length
                            && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                        // Missing arguments are padded with "". Three parameters and one argument
                        // give [a, "", ""].
                        Object[] values = Arrays.copyOf(args, method.getParameterCount(), Object[].class);
                        Arrays.fill(values, args.length, values.length, "");
                        Object[] result = new Object[1];
                        // The bridge runs on its own thread, as WebView calls bridges off the main
                        // thread. Anything it posts to the main looper runs only at the next
                        // settle.
                        Thread thread = new Thread(() -> {
                            try {
                                result[0] = method.invoke(bridge, values);
                            } catch (ReflectiveOperationException e) {
                                // A failure of the call is returned as its cause instead of being
                                // thrown, so it is printed like a result.
                                result[0] = e.getCause();
                            }
                        }, "JavaBridge");
                        thread.start();
                        thread.join();
                        return result[0];
                    }
                }
                // The search stops at the first window that has the bridge, even when the function
                // is missing there.
                return "no function " + name + "." + function;
            }
        }
        return "no web view with " + name;
    }

    private static WebView webView(View view) {
        // Depth-first, so the first web view in child order is the one returned.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** Presses back on the top window that takes keys (a float ball's window is not focusable). */
    public static void back() throws Exception {
        View top = null;
        for (View root : windows()) {
            // The first root without FLAG_NOT_FOCUSABLE, counting from the top, receives the key.
            if (top == null && (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                top = root;
            }
        }
        // A down and then an up make one back press.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The root views of the shown windows, the one on top first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        // mViews holds the root of every window added, in the order they were added.
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // The list is copied, so windows added or removed while the result is walked do not change
        // it.
        List<View> roots = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        List<View> shown = new ArrayList<>();
        // Walking backwards puts the most recently added window, the top one, first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).isShown()) {
                shown.add(roots.get(i));
            }
        }
        return shown;
    }

    /**
     * The first shown view, from the top window down, whose id name, text or hint is key; "a/b" is the first b
     * inside the first a (where two views share an id).
     */
    public static View find(String key) throws Exception {
        for (View root : windows()) {
            View found = root;
            // Each part searches inside the previous match, including the match itself. If "a" is
            // found in a window but "b" is not inside it, the next window is tried.
            for (String part : key.split("/")) {
                found = found == null ? null : find(found, part);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String key) {
        if (!seen(view)) {
            return null;
        }
        // A view matches by resource entry name, class simple name, exact text, or hint.
        if (key.equals(idName(view)) || key.equals(view.getClass().getSimpleName()) || (view instanceof TextView && (key.contentEquals(((TextView) view).getText())
                || key.equals(String.valueOf(((TextView) view).getHint()))))) {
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

    /**
     * Shown and not scrolled out of its parent, as a pager's page beside the current one is; a view not laid
     * out yet, or of no size, counts as shown.
     */
    private static boolean seen(View view) {
        // getGlobalVisibleRect is false for a view clipped away completely. An example is a pager
        // page one width off screen, which therefore cannot be found or clicked.
        return view.isShown() && (view.getWidth() == 0 || view.getHeight() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    private static String idName(View view) {
        try {
            // The top byte of a resource id is its package, so an id whose top byte is 0, such as
            // a generated one, has no entry name. A lookup that throws also gives "".
            return view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void print(View view, String indent) {
        if (!seen(view)) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
        // Only views with an id name or text are printed. Unnamed containers are still descended
        // into, and each level indents two more spaces.
        if (!idName(view).isEmpty() || !text.isEmpty()) {
            System.out.println(indent + idName(view) + " " + view.getClass().getSimpleName() + text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /**
     * Runs the main looper on Robolectric's clock, starting the app's activities as they are asked for and
     * closing finished ones, until nothing is left to do for a while.
     */
    public static void settle() throws Exception {
        settle(null);
    }

    /** Settles, but stops as soon as a view whose id name, text or hint is until shows (the player acts on it). */
    public static void settle(String until) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 400 rounds of 100 ms of looper clock, or 40 s. Settling ends earlier after 20
        // quiet rounds in a row, which is 2 s.
        for (int i = 0, quiet = 0; i < 400 && quiet < 20; i++) {
            looper.idleFor(Duration.ofMillis(100));
            // Toasts are checked both before and after the activity and frame work, so those shown
            // by either are printed in order.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Real time lets background threads, such as requests to the loopback server, make
            // progress between rounds.
            Thread.sleep(10);
            boolean moved = followActivities();
            for (View root : windows()) {
                frame(root);
            }
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // A round is quiet only when no activity changed, the looper is idle and no task is
            // scheduled; any activity resets the count to 0.
            quiet = !moved && looper.isIdle() && looper.getNextScheduledTaskTime().isZero() ? quiet + 1 : 0;
            // Checked after every round, so the player acts as soon as the awaited view shows.
            if (until != null && find(until) != null) {
                return;
            }
        }
    }

    /**
     * What Android does for each view of a shown window and Robolectric does not: a drawn frame's computeScroll
     * (a pager scrolls to the page chosen), and a web view loads its new page: fetched, its title printed, the
     * view's clients told that it has loaded.
     */
    private static void frame(View view) throws Exception {
        // Runs on every view in every round, so a pager's scroll to its chosen page finishes.
        view.computeScroll();
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String url = web.getLastLoadedUrl();
            // put returns the previous URL, so a page is fetched only when a view's URL changes.
            // Only http and https URLs are fetched. Weak keys let destroyed web views drop out.
            if (url != null && url.startsWith("http") && !url.equals(pages.put((WebView) view, url))) {
                String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
                // Prints the title's text. Without a title the pattern does not match, and the
                // whole page is printed.
                System.out.println("web page " + url + ": " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
                if (web.getWebChromeClient() != null) {
                    // Progress 100 comes before onPageFinished, the order the view's clients would
                    // see.
                    web.getWebChromeClient().onProgressChanged((WebView) view, 100);
                }
                if (web.getWebViewClient() != null) {
                    web.getWebViewClient().onPageFinished((WebView) view, url);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            frame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** One step of the activity stack: a finished activity goes, a started activity of this app comes on top. */
    private static boolean followActivities() throws Exception {
        // Makes at most one change per call and returns true when it made one, so settle keeps
        // running.
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Only the top activity is checked; a finishing one below it waits until it reaches the
        // top.
        if (top != null && top.get().isFinishing()) {
            stack.remove(top);
            top.pause();
            if (!stack.isEmpty()) {
                // The activity below is resumed before the finished one is stopped and destroyed,
                // the order Android uses.
                stack.get(stack.size() - 1).resume();
            } else {
                System.out.println("the app has finished");
            }
            top.stop().destroy();
            return true;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            String[] names = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new int array is all 0, which is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as allowed.
            int[] results = new int[names.length];
            shadowOf(app).grantPermissions(names);
            System.out.println("permission dialog: " + Arrays.toString(names) + " -> allowed");
            shadowOf(top.get()).receiveResult(next, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return true;
        }
        Activity caller = top == null ? null : top.get();
        // An intent that SignInServices takes is answered by it, and the result it gives is
        // delivered to the activity that started it.
        if (caller != null && SignInServices.answer(caller, next, (code, data) -> shadowOf(caller).receiveResult(next, code, data))) {
            System.out.println("sign-in page: " + next.getComponent().getShortClassName());
            return true;
        }
        ComponentName component = next.getComponent();
        // Implicit intents and intents for other packages are only printed; nothing is built for
        // them.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("started " + next);
            return true;
        }
        // The caller is paused before the new activity is set up, which creates, starts and
        // resumes it.
        if (top != null) {
            top.pause();
        }
        ActivityController<? extends Activity> started =
                Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup();
        stack.add(started);
        if (started.get() instanceof UnityMainActivity) {
            // launcher always refers to the most recently started UnityMainActivity.
            launcher = (UnityMainActivity) started.get();
        }
        return true;
    }
}
