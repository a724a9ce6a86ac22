/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.gaid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising id, read once from Google Play services on a worker thread.
 */
public class GAIDUtils {

    public interface Callback {
        /** code 0: the id was read (it may be empty when the user limits tracking); else result says why not. */
        void onResult(int code, String result);
    }

    private static volatile String googleAdid = "";

    public static void initGoogleAdId(final Context context, final Callback callback) {
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                googleAdid = info.isLimitAdTrackingEnabled() || info.getId() == null ? "" : info.getId();
                callback.onResult(0, googleAdid);
            } catch (Exception e) {
                callback.onResult(-1, String.valueOf(e.getMessage()));
            }
        }, "gaid").start();
    }

    public static String getGoogleAdid() {
        return googleAdid;
    }
}
