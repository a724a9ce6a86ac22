/*
 * Both isGooglePlayServicesAvailable overloads of GoogleApiAvailability give back the one static
 * status, so every caller in a test sees the same answer. The field is static, and nothing here
 * resets it, so a test that changes it should set SUCCESS back.
 */
package com.zenrotix.n3d;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services, as the host reports them (robolectric.properties installs this shadow):
 * available, unless a test takes them off the device. Robolectric's shadows-playservices (4.13) does the same
 * but no longer loads under Robolectric 4.18.1.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    /** What the device answers; a test may set another ConnectionResult code. */
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * The minimum APK version is ignored, so even a very high minimum still gets status.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }
}
