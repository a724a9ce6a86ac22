/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import java.security.SecureRandom;

public class StrUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    public static String reverseString(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
