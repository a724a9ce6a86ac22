/*
 * Hashes bytes with MD5 and returns the 32-character lower-case hex digest, or "" when MD5 is
 * unavailable.
 */
package com.zenrotix.n3d;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** Lower-case hex of the MD5 digest of the bytes. */
    public static String getBytesMD5String(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff makes the byte -1 format as "ff" rather than "ffffffff", so
                // every byte gives exactly two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
