/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.hawkeye;

import android.util.Log;

public class LogUtils {

    /** Debug builds log everything; otherwise only info and errors. */
    public static boolean DEBUG = false;

    private static final int CHUNK = 4000;

    public static void d(String tag, Object msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** A long message, such as a response body, in logcat-sized pieces. */
    public static void logHandler(String msg) {
        for (int start = 0; DEBUG && start < msg.length(); start += CHUNK) {
            Log.d("LogUtils", msg.substring(start, Math.min(msg.length(), start + CHUNK)));
        }
    }
}
