/* Stand-in for the channel vendors' and Facebook's account servers (the vendor SDKs here are not on any registry): the tokens each vendor's sign-in issued, which a game server checks. */
package device;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VendorAccounts {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** vendor + " " + token -> the account id it was issued for. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    /** A new random token for the account id, as the vendor's server issues one at each sign-in. */
    public static String issue(String vendor, String accountId) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        ISSUED.put(vendor + " " + token, accountId);
        return token.toString();
    }

    /** The account id the vendor issued this token for, or null: what a game server asks the vendor's server. */
    public static String accountOf(String vendor, String token) {
        return ISSUED.get(vendor + " " + token);
    }
}
