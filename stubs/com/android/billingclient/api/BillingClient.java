/*
 * Stand-in for the Google Play Billing client (the Play Store billing service is not on this device): it
 * connects at once to an in-memory store that knows every product. A purchase sheet comes back
 * USER_CANCELED (not paid) unless a test has called setNextPurchaseResult; bought products stay owned
 * until consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int DEVELOPER_ERROR = 5;
    }

    /** Purchases made and not yet consumed, as the store keeps them across clients. */
    private static final List<Purchase> owned = new ArrayList<>();
    /** The response the next purchase sheet gives; only a test sets it. */
    private static int nextPurchaseResult = BillingResponseCode.USER_CANCELED;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: make the next purchase sheet end with this response code (OK pays). */
    public static void setNextPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the real client binds to the Play Store billing
        // service through it.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always succeeds on the next main-loop turn, and this stub never calls
        // onBillingServiceDisconnected.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The params are ignored, so owned purchases of every product type come back, and it answers
     * even when not connected.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Every requested product comes back as if the store listed it, whatever its ID, and readiness
     * is not checked.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Shows the purchase sheet; its outcome arrives at the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The real client answers SERVICE_DISCONNECTED when not connected, but this stub gives
        // DEVELOPER_ERROR for that case too.
        if (!ready || params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "not connected or no product");
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        int code = nextPurchaseResult;
        nextPurchaseResult = BillingResponseCode.USER_CANCELED;
        main.post(() -> {
            if (code != BillingResponseCode.OK) {
                listener.onPurchasesUpdated(result(code, "purchase not completed"), null);
                return;
            }
            Purchase purchase = new Purchase(product.getProductId(), UUID.randomUUID().toString(),
                    Purchase.PurchaseState.PURCHASED, params.obfuscatedAccountId);
            synchronized (owned) {
                owned.add(purchase);
            }
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, "purchased"), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Consumes the owned purchase of that token; ITEM_NOT_OWNED when there is none. */
    ConsumeResult consume(ConsumeParams params) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove(purchase);
                    return new ConsumeResult(result(BillingResponseCode.OK, "consumed"), params.purchaseToken);
                }
            }
        }
        return new ConsumeResult(result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase of that token"), null);
    }
}
