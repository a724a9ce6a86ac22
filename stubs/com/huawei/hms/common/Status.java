/* Stand-in for Huawei HMS common classes (not on any registry): only the members this project calls. */
package com.huawei.hms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/** A status code and, when the user can act on it, a resolution: a screen that answers through onActivityResult. */
public class Status {

    private final int statusCode;
    private final String message;
    private final Intent resolution;
    private final int resolutionResultCode;

    public Status(int statusCode, String message) {
        this(statusCode, message, null, Activity.RESULT_CANCELED);
    }

    /** resolution is the data the resolution screen answers with, under resolutionResultCode. */
    public Status(int statusCode, String message, Intent resolution, int resolutionResultCode) {
        this.statusCode = statusCode;
        this.message = message;
        this.resolution = resolution;
        this.resolutionResultCode = resolutionResultCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return message;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Shows the resolution screen; when it closes, the activity's onActivityResult gets requestCode with the
     * screen's answer, on the main thread (the stand-in has no screen: it answers at once).
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The real Status starts its resolution PendingIntent with
                // startIntentSenderForResult; here onActivityResult is invoked directly, by
                // reflection, with the stored data Intent.
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resolutionResultCode, resolution);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
