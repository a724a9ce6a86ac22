/*
 * Runs a Huawei IAP payment for one product and reports the outcome through a single
 * ResultCallback. pay() stores the callback and charge info, then checks the IAP environment. If
 * that succeeds, it looks for purchases the user already owns: the first one found is reported at
 * once, and otherwise it looks up the product, creates a purchase intent and opens the payment
 * screen. The host Activity must pass its onActivityResult calls to onActivityResult(), because
 * both the payment screen and the sign-in screen reply there. The callback and chargeInfo fields
 * are shared by every step, so one payment runs at a time.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.support.JsonUtils
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import org.json.JSONObject

/**
 * 华为支付封装类
 */
class HuaweiInAppPay {

    /**
     * A synchronized lazy creates exactly one instance on first access, even under concurrent
     * access. Because callback and chargeInfo live on that instance, each new pay() replaces the
     * values still used by a payment in progress.
     */
    companion object {
        private val instanceLazy: Lazy<HuaweiInAppPay> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HuaweiInAppPay()
        }

        val instance: HuaweiInAppPay by instanceLazy
    }

    /**
     * The codes sent are 0 (paid through the payment screen), 1 (an owned purchase was found) and
     * -1 (failure, with a message in result). For 0 and 1, result is a JSON string holding
     * order_id and order_notify_data.
     */
    interface ResultCallback {
        fun onResult(code: Int, result: String)
    }

    /**
     * Only pay() assigns this, and every handler reports through it, so pay() must run before any
     * handler fires.
     */
    private lateinit var callback: ResultCallback

    /**
     * Set only by pay(), so the payment can start over once the sign-in screen shown for 60050
     * has signed the user in.
     */
    private lateinit var chargeInfo: SdkChargeInfo

    /**
     * 查询已购买但未消耗的订单
     */
    private fun queryOwnedPurchases(activity: Activity, chargeInfo: SdkChargeInfo) {
        val ownedPurchasesReq = OwnedPurchasesReq().apply {
            priceType = 0
        }

        // An owned purchase is checked before buying, so it is reported instead of a new purchase
        // being started.
        Iap.getIapClient(activity).obtainOwnedPurchases(ownedPurchasesReq)
            .addOnSuccessListener { result ->
                onOwnedPurchasesSuccess(activity, chargeInfo, result)
            }
            .addOnFailureListener { e ->
                onOwnedPurchasesFailed(e)
            }
    }

    /**
     * 查询商品信息
     */
    fun queryProductInfo(activity: Activity, chargeInfo: SdkChargeInfo) {
        // Public, but it does not set the callback; its failure and later steps rely on one
        // already stored by pay().
        val productIdList = ArrayList<String>().apply {
            add(chargeInfo.productId)
        }

        val productInfoReq = ProductInfoReq().apply {
            priceType = 0
            productIds = productIdList
        }

        // Any successful lookup goes straight to launchPurchase. The purchase is built from
        // chargeInfo, not from the returned product data.
        Iap.getIapClient(activity).obtainProductInfo(productInfoReq)
            .addOnSuccessListener { result ->
                onProductInfoSuccess(activity, chargeInfo, result)
            }
            .addOnFailureListener { e ->
                onProductInfoFailed(e)
            }
    }

    /**
     * 开始支付
     */
    fun pay(activity: Activity, chargeInfo: SdkChargeInfo, callback: ResultCallback) {
        this.callback = callback
        this.chargeInfo = chargeInfo

        // On success the flow moves to the owned-purchase query. On failure the same activity is
        // passed on, so the sign-in screen can be shown on it.
        Iap.getIapClient(activity).isEnvReady()
            .addOnSuccessListener { result ->
                onEnvReady(activity, chargeInfo, result)
            }
            .addOnFailureListener { e ->
                onEnvCheckFailed(activity, callback, e)
            }
    }

    /**
     * 支付环境检查通过
     */
    private fun onEnvReady(activity: Activity, chargeInfo: SdkChargeInfo, result: IsEnvReadyResult) {
        // The result is not read; only reaching the success listener matters.
        queryOwnedPurchases(activity, chargeInfo)
    }

    /**
     * 支付环境检查失败
     */
    private fun onEnvCheckFailed(activity: Activity, callback: ResultCallback, e: Exception) {
        logException(e)

        // Non-IAP exceptions and unlisted status codes both end with the same "其他外部错误" message.
        if (e is IapApiException) {
            val status = e.status

            when (status.statusCode) {
                60050 -> {
                    Logger.e("未登录帐号")
                    // The sign-in screen answers through onActivityResult with request code 6666.
                    if (status.hasResolution()) {
                        try {
                            // On this path the callback is not called yet. The outcome comes later
                            // through onActivityResult with request code 6666.
                            status.startResolutionForResult(activity, 6666)
                        } catch (ignored: IntentSender.SendIntentException) {
                            callback.onResult(-1, "未登录帐号")
                        }
                    } else {
                        callback.onResult(-1, "未登录帐号")
                    }
                }
                60054 -> {
                    Logger.e("用户当前登录的华为帐号所在的服务地不在华为IAP支持结算的国家/地区中")
                    callback.onResult(-1, "用户当前登录的华为帐号所在的服务地不在华为IAP支持结算的国家/地区中")
                }
                else -> {
                    Logger.e("其他外部错误")
                    callback.onResult(-1, "其他外部错误")
                }
            }
        } else {
            Logger.e("其他外部错误")
            callback.onResult(-1, "其他外部错误")
        }
    }

    /**
     * 商品信息查询失败
     */
    private fun onProductInfoFailed(e: Exception) {
        logException(e)
        callback.onResult(-1, "查询商品信息发生异常")
    }

    /**
     * 未消耗订单查询失败
     */
    private fun onOwnedPurchasesFailed(e: Exception) {
        logException(e)
        callback.onResult(-1, "查询未消耗订单异常")
    }

    /**
     * 未消耗订单查询成功：无订单则继续购买，有订单则回调第一笔订单
     */
    private fun onOwnedPurchasesSuccess(activity: Activity, chargeInfo: SdkChargeInfo, result: OwnedPurchasesResult) {
        // isNullOrEmpty treats a null list and an empty list the same, and both go on to buying.
        if (result.inAppPurchaseDataList.isNullOrEmpty()) {
            queryProductInfo(activity, chargeInfo)
        } else {
            // Only index 0 is used, and the signature is read at the same index, so the first
            // purchase is paired with the first signature.
            val inAppPurchaseData = result.inAppPurchaseDataList[0] as String
            val inAppSignature = result.inAppSignature[0] as String

            val callbackInfo = JSONObject()
            val jsonOrder = JSONObject(inAppPurchaseData)

            // developerPayload carries the orderId that launchPurchase set, which links the
            // purchase back to the order. If the key is missing, order_id is "". For example,
            // payload "A1" gives
            // {"order_id":"A1","order_notify_data":"{\"purchase_data\":…,\"signature\":…}"}.
            if (JsonUtils.hasJsonKey(jsonOrder, "developerPayload")) {
                callbackInfo.put("order_id", jsonOrder.getString("developerPayload"))
            } else {
                callbackInfo.put("order_id", "")
            }

            val notify = JSONObject()
            notify.put("purchase_data", inAppPurchaseData)
            notify.put("signature", inAppSignature)
            // The notify object is stored as a string, so the caller receives JSON embedded as
            // text inside callbackInfo.
            callbackInfo.put("order_notify_data", notify.toString())

            // Code 1 rather than 0 lets the caller tell an already-owned purchase apart from one
            // just paid for.
            callback.onResult(1, callbackInfo.toString())
        }
    }

    /**
     * 商品信息查询成功
     */
    private fun onProductInfoSuccess(activity: Activity, chargeInfo: SdkChargeInfo, result: ProductInfoResult) {
        launchPurchase(activity, chargeInfo)
    }

    /**
     * 创建购买请求
     */
    private fun launchPurchase(activity: Activity, info: SdkChargeInfo) {
        val req = PurchaseIntentReq().apply {
            productId = info.productId
            priceType = 0
            // This payload comes back in the purchase data, and both success paths read it into
            // order_id.
            developerPayload = info.orderId
        }

        Iap.getIapClient(activity).createPurchaseIntent(req)
            .addOnSuccessListener { result ->
                onPurchaseIntentResult(activity, result)
            }
            .addOnFailureListener { e ->
                onPurchaseIntentFailed(e)
            }
    }

    /**
     * 创建购买成功后拉起支付页面
     */
    private fun onPurchaseIntentResult(activity: Activity, result: PurchaseIntentResult) {
        // The payment screen opens only through the status resolution. Its result arrives in
        // onActivityResult with request code 8888.
        if (result.status.hasResolution()) {
            try {
                result.status.startResolutionForResult(activity, 8888)
            } catch (e: IntentSender.SendIntentException) {
                callback.onResult(-1, "调用支付接口异常")
            }
        } else {
            callback.onResult(-1, "调用支付接口异常")
        }
    }

    /**
     * 创建购买失败
     */
    private fun onPurchaseIntentFailed(e: Exception) {
        logException(e)
        callback.onResult(-1, "调用支付接口异常")
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in screen for 60050: once signed in, the payment starts over from the
        // environment check; otherwise it fails.
        if (requestCode == 6666) {
            if (resultCode == Activity.RESULT_OK) {
                pay(activity, chargeInfo, callback)
            } else {
                callback.onResult(-1, "未登录帐号")
            }
            return
        }
        // Other request codes are left to their own handlers. A reply to 8888 with null data
        // returns without calling the callback.
        if (requestCode != 8888 || data == null) {
            return
        }

        val purchaseResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)
        // Return code 0 builds the same JSON as onOwnedPurchasesSuccess but reports code 0. 60000
        // reports a cancel, -1, 1 and 60051 report an error, and any other value reports a parse
        // error.
        when (purchaseResultInfo.returnCode) {
            0 -> {
                Logger.d("支付成功")
                val callbackInfo = JSONObject()
                val jsonOrder = JSONObject(purchaseResultInfo.inAppPurchaseData)

                if (JsonUtils.hasJsonKey(jsonOrder, "developerPayload")) {
                    callbackInfo.put("order_id", jsonOrder.getString("developerPayload"))
                } else {
                    callbackInfo.put("order_id", "")
                }

                val notify = JSONObject()
                notify.put("purchase_data", purchaseResultInfo.inAppPurchaseData)
                notify.put("signature", purchaseResultInfo.inAppDataSignature)
                callbackInfo.put("order_notify_data", notify.toString())

                callback.onResult(0, callbackInfo.toString())
            }
            60000 -> {
                callback.onResult(-1, "取消支付")
            }
            -1, 1, 60051 -> {
                callback.onResult(-1, "支付发生异常")
            }
            else -> {
                callback.onResult(-1, "解析支付结果异常")
            }
        }
    }

    private fun logException(e: Exception) {
        // Only the exception message is logged, at debug level.
        Logger.d("华为支付发生异常, msg: ${e.message}")
    }
}
