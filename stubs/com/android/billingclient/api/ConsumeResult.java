/* Stand-in for the Google Play Billing client (the Play Store billing service is not on this device): only the members this project calls. */
package com.android.billingclient.api;

public class ConsumeResult {

    private final BillingResult billingResult;
    private final String purchaseToken;

    ConsumeResult(BillingResult billingResult, String purchaseToken) {
        this.billingResult = billingResult;
        this.purchaseToken = purchaseToken;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
