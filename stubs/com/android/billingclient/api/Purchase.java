/* Stand-in for the Google Play Billing client (the Play Store billing service is not on this device): only the members this project calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it; originalJson holds productId, orderId, purchaseToken and purchaseState. */
public class Purchase {

    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String obfuscatedAccountId;

    public Purchase(String productId, String purchaseToken, int purchaseState, String obfuscatedAccountId) {
        try {
            originalJson = new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState).put("obfuscatedAccountId", obfuscatedAccountId).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getPurchaseState() {
        try {
            return new JSONObject(originalJson).getInt("purchaseState");
        } catch (JSONException e) {
            return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getPurchaseToken() {
        try {
            return new JSONObject(originalJson).getString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }
}
