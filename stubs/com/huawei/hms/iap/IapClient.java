/* Stand-in for Huawei HMS in-app purchases (not on any registry): only the members this project calls. */
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.Status;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Answers as a device whose account can pay and owns no unconsumed purchase; the payment screen answers
 * cancelled (returnCode 60000) unless a test has set Iap.paidForTests.
 */
public class IapClient {

    private static final String RETURN_CODE = "returnCode";
    private static final String PURCHASE_DATA = "inAppPurchaseData";
    private static final String SIGNATURE = "inAppDataSignature";

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        Task<IsEnvReadyResult> task = new Task<>();
        // Always succeeds here, whereas real IAP fails the task with an IapApiException when, for
        // one, no HUAWEI ID is signed in.
        task.setResult(new IsEnvReadyResult());
        return task;
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        Task<OwnedPurchasesResult> task = new Task<>();
        // Always empty, unlike real IAP, which lists the account's unconsumed purchases.
        task.setResult(new OwnedPurchasesResult(new ArrayList<>(), new ArrayList<>()));
        return task;
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        Task<ProductInfoResult> task = new Task<>();
        task.setResult(new ProductInfoResult());
        return task;
    }

    /** The purchase screen as a status resolution: startResolutionForResult answers with the payment's result. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent answer = new Intent();
        if (Iap.paidForTests) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("productId", req.productId);
                purchase.put("developerPayload", req.developerPayload);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
                purchase.put("purchaseTime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer.putExtra(RETURN_CODE, 0);
            answer.putExtra(PURCHASE_DATA, purchase.toString());
            // A fixed string, not the RSA signature over inAppPurchaseData that real IAP returns,
            // so a check with the app's public key fails.
            answer.putExtra(SIGNATURE, "stand-in-signature");
        } else {
            answer.putExtra(RETURN_CODE, 60000);
        }
        int resultCode = Iap.paidForTests ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Task<PurchaseIntentResult> task = new Task<>();
        task.setResult(new PurchaseIntentResult(new Status(0, "purchase screen", answer, resultCode)));
        return task;
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra(RETURN_CODE, 1),
                data.getStringExtra(PURCHASE_DATA), data.getStringExtra(SIGNATURE));
    }
}
