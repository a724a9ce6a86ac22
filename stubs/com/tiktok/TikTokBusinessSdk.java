/*
 * Stand-in for the TikTok Business SDK (an ad attribution service, not rebuilt): it logs what it is given
 * under the tag "TikTokBusinessSdk" and keeps the tracked events, so a run can print them.
 */
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.EventName;

import java.util.ArrayList;
import java.util.List;

public class TikTokBusinessSdk {

    private static final String TAG = "TikTokBusinessSdk";
    private static TTConfig config;
    private static boolean tracking;
    /** Each event tracked while tracking was on. */
    public static final List<EventName> events = new ArrayList<>();

    public enum LogLevel { NONE, INFO, WARN, DEBUG }

    public static class TTConfig {
        final Context context;
        String appId = "";
        String ttAppId = "";
        boolean autoIapTrack;
        boolean debug;
        LogLevel logLevel = LogLevel.NONE;

        public TTConfig(Context context) {
            this.context = context;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            autoIapTrack = true;
            return this;
        }

        public TTConfig openDebugMode() {
            debug = true;
            return this;
        }

        /**
         * The level is stored but nothing reads it: every line is logged whatever it is, while the
         * real SDK filters its own logging by it.
         */
        public TTConfig setLogLevel(LogLevel level) {
            logLevel = level;
            return this;
        }
    }

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
        Log.i(TAG, "initializeSdk appId=" + ttConfig.appId + " ttAppId=" + ttConfig.ttAppId
                + " autoIap=" + ttConfig.autoIapTrack + " debug=" + ttConfig.debug);
    }

    public static void startTrack() {
        tracking = config != null;
    }

    public static void trackTTEvent(EventName event) {
        if (!tracking) {
            Log.e(TAG, "trackTTEvent " + event + " before initializeSdk and startTrack");
            return;
        }
        synchronized (events) {
            events.add(event);
        }
        Log.i(TAG, "trackTTEvent " + event);
    }
}
