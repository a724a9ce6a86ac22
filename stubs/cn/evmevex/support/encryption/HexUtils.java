/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.encryption;

public class HexUtils {

    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
