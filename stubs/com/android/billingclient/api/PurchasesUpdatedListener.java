/* Stand-in for the Google Play Billing client (the Play Store billing service is not on this device): only the members this project calls. */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
