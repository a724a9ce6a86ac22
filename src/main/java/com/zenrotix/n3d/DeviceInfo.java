/*
 * Static helpers, each reading one platform source and turning a missing value into "" or null
 * instead of throwing. telephony returns null without READ_PHONE_STATE, so GetMEID then gives ""
 * and GetIMEI gives two nulls. CheckEmulator only compares Build strings, and getCpuName falls
 * back to Build.HARDWARE when /proc/cpuinfo gives nothing.
 */
package com.zenrotix.n3d;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device facts the game asks for. Values the device does not give out come back as "" or null.
 */
public class DeviceInfo {

    public static String GetMAC(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service or missing connection info ends in "", just like a null address.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    public static boolean CheckEmulator(Context context) {
        // Any one of the eight markers is enough: a FINGERPRINT starting with "generic" alone
        // makes this true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("unknown")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
    }

    public static String GetMEID(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            // A SecurityException can still occur after the permission check, and it also gives
            // "".
            String meid = tm == null ? null : tm.getMeid();
            return meid == null ? "" : meid;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The IMEI of each of the two slots; an element is null where the device gives none. */
    public static String[] GetIMEI(Context context) {
        String[] imei = new String[2];
        TelephonyManager tm = telephony(context);
        // If tm is null the loop never runs, and the result is the two nulls of a new array. Each
        // slot has its own try, so a failure on slot 0 does not stop slot 1.
        for (int slot = 0; tm != null && slot < imei.length; slot++) {
            try {
                imei[slot] = tm.getImei(slot);
            } catch (SecurityException | UnsupportedOperationException e) {
                imei[slot] = null;
            }
        }
        return imei;
    }

    public static String GetPackageName(Context context) {
        return context.getPackageName();
    }

    /** The CPU name from /proc/cpuinfo ("Hardware" or "model name"), else Build.HARDWARE. */
    public static String getCpuName() {
        // try-with-resources closes the reader on every path, and the first matching line wins.
        // "Hardware : X" gives "X"; a matching line with no colon has indexOf -1, so the whole
        // line is returned, trimmed.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file cannot be read or no line matches.
        return Build.HARDWARE;
    }

    private static TelephonyManager telephony(Context context) {
        // Returning null here, instead of calling the service, lets callers treat a missing
        // permission like a missing service.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
