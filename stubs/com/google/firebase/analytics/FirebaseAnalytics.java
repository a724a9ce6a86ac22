/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt): it logs each event it is given under
 * the tag "FirebaseAnalytics" and keeps them, so a run can print them.
 */
package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** Each event logged, as "name params". */
    public final List<String> events = new ArrayList<>();
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseAnalytics getInstance() {
        return INSTANCE;
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    /**
     * Nothing is uploaded here, unlike Firebase Analytics, which batches events to its servers.
     */
    public void logEvent(String name, Bundle params) {
        String event = name + " " + (params == null ? "{}" : params.toString());
        synchronized (events) {
            events.add(event);
        }
        Log.i("FirebaseAnalytics", "logEvent " + event);
    }
}
