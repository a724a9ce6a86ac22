/*
 * Static logging helpers that turn any message into text. Each message goes to the optional
 * ILogger that DataPointCore installs, and to Android Log under a tag that defaults to
 * "data-point-sdk".
 */
package cn.evmevex.datapoint;

import android.util.Log;

import java.lang.reflect.Array;

class Logger {

    public static ILogger logger;

    public static void d(Object msg) {
        d("data-point-sdk", msg);
    }

    public static void e(Object msg) {
        e("data-point-sdk", msg);
    }

    public static void i(Object msg) {
        i("data-point-sdk", msg);
    }

    public static void d(String classTag, Object msg) {
        print(Log.DEBUG, classTag, msg);
    }

    public static void e(String classTag, Object msg) {
        print(Log.ERROR, classTag, msg);
    }

    public static void i(String classTag, Object msg) {
        print(Log.INFO, classTag, msg);
    }

    private static void print(int level, String classTag, Object msg) {
        String text;
        // Null becomes "null". Arrays are expanded element by element, so new int[]{1, 2} gives
        // "int[] [ 1, 2 ] ". Anything else uses its toString through string concatenation.
        if (msg == null) {
            text = "null";
        } else {
            final Class c = msg.getClass();
            if (c.isArray()) {
                final int length = Array.getLength(msg);
                StringBuilder builder = new StringBuilder(c.getSimpleName());
                builder.append(" [ ");
                for (int i = 0; i < length; i++) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(Array.get(msg, i));
                }
                builder.append(" ] ");
                text = builder.toString();
            } else {
                text = "" + msg;
            }
        }
        // The ILogger gets every level it is passed, while Android Log only gets ERROR, INFO and
        // DEBUG. A null logger just skips the forwarding.
        if (logger != null) {
            logger.log(level, text);
        }
        switch (level) {
            case Log.ERROR:
                Log.e(classTag, text);
                break;
            case Log.INFO:
                Log.i(classTag, text);
                break;
            case Log.DEBUG:
                Log.d(classTag, text);
                break;
            // Any other level reaches only the ILogger.
            default:
                break;
        }
    }

}
