/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.encryption;

import android.util.Base64;

public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
