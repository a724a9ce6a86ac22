/*
 * Drives a Google Play in-app purchase as a chain of asynchronous steps that all report through
 * one shared ICallback. pay checks Play services, builds a fresh BillingClient and connects. A
 * successful setup leads to queryPurchases, which either hands back an already purchased item with
 * code 2 or moves on to queryProductDetails and launchBillingFlow2. The purchase listener set in
 * initClient reports the outcome with code 1, and consume later spends the token, ending with code
 * 0 or, for a cached order, going back into queryProductDetails. Each failure reports -1 with a
 * message; pay must run before consume or disconnect, since both fields it sets are lateinit.
 */
package cn.evmevex.eyuancomm.core.impl

import android.app.Activity
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * desc : 谷歌IAB实现
 *
 */
class InAppBilling private constructor() {
    /**
     * Process-wide singleton created on first access under a lock; getInstanceLazy returns the
     * same object as instance.
     */
    companion object {
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { InAppBilling() }
        val instance by instanceLazy

        fun getInstanceLazy() = instance
    }

    /**
     * Replaced by initClient on every pay call and read by the query, launch, consume and
     * disconnect steps, so none of them may run before pay has built it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set by pay and read by every later step, including consume, so results go to the caller of
     * the most recent pay.
     */
    private lateinit var callback: ICallback
    private val busy = AtomicBoolean(false)

    /**
     * 断开谷歌支付平台连接
     */
    fun disconnect() {
        Logger.d("断开谷歌收银台连接，以清空被消耗或者失败的缓存订单")
        billingClient.endConnection()
    }

    /**
     * 支付主入口
     */
    fun pay(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        // Stored before the availability check so that the failure below and each later
        // asynchronous step report to this caller.
        this.callback = callback
        if (isGooglePlayAvailable(activity).not() || busy.get()) {
            ToastUtils.toastInfo(activity, "Your phone or Google account does not support In-app Billing")
            return callback.onResult(-1, "谷歌iab支付服务不可用")
        }
        // startConnection uses the client, so initClient must run first.
        initClient(activity)
        startConnection(activity, chargeInfo)
    }

    /**
     * 消耗订单
     */
    fun consume(activity: Activity, chargeInfo: SdkChargeInfo, token: String, cache: Boolean) {
        if (cache) consumeCacheOrder(activity, chargeInfo, token)
        else consumeOrder(activity, token)
    }

    /**
     * 初始化Google Play Client
     */
    private fun initClient(activity: Activity) {
        Logger.i("initialize Google Play Client ...")
        // This listener receives the outcome of the flow opened in launchBillingFlow2 and is the
        // only place that reports code 1.
        billingClient = BillingClient.newBuilder(activity)
            .setListener { billingResult, purchases: List<Purchase?>? ->
                logResult(billingResult, "onPurchasesUpdated")
                if (isResultOk(billingResult)) {
                    if (purchases.isNullOrEmpty())
                        return@setListener callback.onResult(-1, "支付失败")
                    // Only the first purchase in the update is inspected; any others are ignored.
                    val purchase = purchases[0]
                    val status = purchase!!.purchaseState
                    if (status == Purchase.PurchaseState.PURCHASED) {
                        val json = JSONObject().apply {
                            // Reads back the account id that launchBillingFlow2 set from
                            // info.orderId, which ties the purchase to the SDK order.
                            put("order_id", purchase.accountIdentifiers?.obfuscatedAccountId)
                            put("order_notify_data", purchase.originalJson)
                        }
                        callback.onResult(1, json.toString())
                    } else {
                        // Any state other than PURCHASED, such as pending, is reported as a
                        // failure.
                        callback.onResult(-1, "支付失败")
                    }
                } else callback.onResult(-1, "支付失败")
            }.enablePendingPurchases().build()
    }

    /**
     * 连接Google Play
     */
    private fun startConnection(activity: Activity, chargeInfo: SdkChargeInfo) {
        Logger.i("start connection Google Play ...")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logResult(billingResult, "onBillingSetupFinished")
                // Only an OK setup goes on; a failed setup is reported and not retried.
                if (isResultOk(billingResult)) {
                    queryPurchases(activity, chargeInfo)
                } else {
                    callback.onResult(-1, "连接谷歌商店失败")
                }
            }

            // A lost connection is only logged and does not notify callback.
            override fun onBillingServiceDisconnected() {
                Logger.e("onBillingServiceDisconnected")
            }
        })
    }

    /**
     * 查询待消耗订单
     */
    private fun queryPurchases(activity: Activity, info: SdkChargeInfo) {
        Logger.d("start queryPurchasesAsync ...")
        // Guards against running before initClient or before setup has completed; either case
        // reports -1 instead of querying.
        if (this::billingClient.isInitialized && billingClient.isReady) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, purchases ->
                logResult(billingResult, "queryPurchasesAsync")
                if (isResultOk(billingResult)) {
                    // With no owned in-app purchases the new payment goes ahead; otherwise only
                    // the first owned purchase decides the path.
                    if (purchases.size <= 0) {
                        queryProductDetails(activity, info)
                    } else {
                        val received = purchases[0]
                        val purchaseState = received.purchaseState
                        Logger.d("purchaseState: $purchaseState")
                        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                            Logger.e("存在未消耗订单，发起补单流程")
                            val json = JSONObject().apply {
                                put("order_id", received.accountIdentifiers?.obfuscatedAccountId)
                                put("order_notify_data", received.originalJson)
                            }
                            // An owned PURCHASED item is returned with code 2 and no new payment
                            // starts in this call.
                            callback.onResult(2, json.toString())
                        } else {
                            queryProductDetails(activity, info)
                        }
                    }
                } else {
                    ToastUtils.toastInfo(
                        activity,
                        ResUtils.getResString(activity, "yyxx_charge_tv_error")
                    )
                    callback.onResult(-1, "查询商品信息异常")
                }
            }
        } else {
            callback.onResult(-1, "Iap客户端初始化失败")
        }
    }

    /**
     * 查询商品信息
     */
    private fun queryProductDetails(activity: Activity, info: SdkChargeInfo) {
        Logger.d("start queryProductDetailsAsync ...")
        // Asks for exactly one INAPP product, info.productId, so launchBillingFlow2 takes the
        // first entry of the result.
        val param = QueryProductDetailsParams.newBuilder().setProductList(
            mutableListOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId(info.productId)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )
        ).build()

        billingClient.queryProductDetailsAsync(param) { billingResult, productDetailsList ->
            logResult(billingResult, "queryProductDetailsAsync")
            if (isResultOk(billingResult)) {
                Logger.d(productDetailsList)
                launchBillingFlow2(activity, info, productDetailsList)
            } else {
                ToastUtils.toastInfo(
                    activity,
                    ResUtils.getResString(activity, "yyxx_charge_tv_error")
                )
                callback.onResult(-1, "查询商品信息异常")
            }
        }
    }

    /**
     * 唤起Google Play支付
     */
    private fun launchBillingFlow2(
        activity: Activity, info: SdkChargeInfo, productDetailsList: List<ProductDetails>
    ) {
        Logger.d("start launchBillingFlow ...")
        // info.orderId is attached as the account id so that the listener in initClient can return
        // it as order_id.
        val billingBuilder = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(info.orderId)
            .setProductDetailsParamsList(
                mutableListOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetailsList[0]).build())
            )
            .build()
        val billingResult = billingClient.launchBillingFlow(activity, billingBuilder)
        logResult(billingResult, "launchBillingFlow")
        // An OK code means only that the purchase screen opened; the real outcome arrives later in
        // the listener set by initClient, so success is not reported here.
        if (isResultOk(billingResult).not()) {
            ToastUtils.toastInfo(
                activity,
                ResUtils.getResString(activity, "yyxx_charge_tv_error")
            )
            callback.onResult(-1, "启动谷歌收银台失败")
        }
    }

    /**
     * 消耗订单
     */
    private fun consumeOrder(activity: Activity, token: String) {
        Logger.d("start consumeOrder ...")
        // runBlocking waits on the calling thread until the suspending consumePurchase returns, so
        // the result is delivered before consume returns.
        val consumeResult = runBlocking {
            billingClient.consumePurchase(
                ConsumeParams.newBuilder().setPurchaseToken(token).build()
            )
        }
        logResult(consumeResult.billingResult, "consumePurchase")
        if (isResultOk(consumeResult.billingResult)) {
            // Code 0 marks the end of a normal payment, after the purchased token has been spent.
            callback.onResult(0, "支付流程完成")
        } else {
            ToastUtils.toastInfo(
                activity,
                ResUtils.getResString(activity, "yyxx_charge_tv_error")
            )
            callback.onResult(-1, "消耗订单异常")
        }
    }

    /**
     * 消耗缓存订单
     */
    private fun consumeCacheOrder(activity: Activity, info: SdkChargeInfo, token: String) {
        Logger.d("start consumeCacheOrder ...")
        val consumeResult = runBlocking {
            billingClient.consumePurchase(
                ConsumeParams.newBuilder().setPurchaseToken(token).build()
            )
        }
        logResult(consumeResult.billingResult, "consumePurchase")
        if (isResultOk(consumeResult.billingResult)) {
            // After a cached order's token is consumed, the payment for info resumes at the
            // product query, reusing the client and callback from the last pay call.
            queryProductDetails(activity, info)
        } else {
            ToastUtils.toastInfo(
                activity,
                ResUtils.getResString(activity, "yyxx_charge_tv_error")
            )
            callback.onResult(-1, "消耗订单异常")
        }
    }

    /**
     * 判断返回结果是否正常
     */
    private fun isResultOk(result: BillingResult): Boolean =
        result.responseCode == BillingClient.BillingResponseCode.OK

    /**
     * 查看谷歌服务是否可用
     */
    private fun isGooglePlayAvailable(activity: Activity): Boolean {
        // Only ConnectionResult.SUCCESS counts; any other status makes pay fail with -1.
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    }

    /**
     * 打印Google Play接口调用结果
     */
    private fun logResult(result: BillingResult, apiName: String) {
        // Each billing response is logged with its step name, for example "launchBillingFlow,
        // code: 0, msg: ...".
        Logger.d("$apiName, code: ${result.responseCode}, msg: ${result.debugMessage}")
    }
}
