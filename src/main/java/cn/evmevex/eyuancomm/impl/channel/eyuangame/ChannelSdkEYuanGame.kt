/*
 * Adapts the common channel interfaces for the "eyuangame" channel by forwarding each call to the
 * shared EYuanGameSdk.instance singleton, so this class keeps no state of its own. Lifecycle,
 * login, logout, config, exit view, float-ball logout and role reports pass straight through with
 * their arguments. Only charge adds logic. It wraps the caller's callback and, for codes 1 and 2,
 * notifies the order through SdkRequest before asking the SDK to consume the purchase. It
 * disconnects the play service on each path that ends the flow here.
 */
package cn.evmevex.eyuancomm.impl.channel.eyuangame

import android.app.Activity
import android.content.Intent

import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IConfig
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.comm.internal.feature.IFloatBall
import cn.evmevex.eyuancomm.comm.internal.feature.ILifeCycle
import cn.evmevex.eyuancomm.comm.internal.feature.IRoleData
import cn.evmevex.eyuancomm.comm.network.SdkRequest
import cn.evmevex.eyuancomm.core.EYuanGameSdk

import org.json.JSONObject

class ChannelSdkEYuanGame : IFeature, ILifeCycle, IConfig, IRoleData, IFloatBall {

    override fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        EYuanGameSdk.instance.initialize(activity, isLandscape, callback)
    }

    override fun getChannelName(): String {
        return "eyuangame"
    }

    override fun getChannelVersion(): String {
        return "1.0.0"
    }

    override fun onStart(activity: Activity) {
        EYuanGameSdk.instance.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        EYuanGameSdk.instance.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        EYuanGameSdk.instance.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        EYuanGameSdk.instance.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        EYuanGameSdk.instance.onDestroy(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        EYuanGameSdk.instance.onNewIntent(activity, intent)
    }

    override fun onRestart(activity: Activity) {
        EYuanGameSdk.instance.onRestart(activity)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        EYuanGameSdk.instance.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun login(activity: Activity, callback: ICallback) {
        // The second login argument is fixed to true, so callers of this interface cannot change
        // it.
        EYuanGameSdk.instance.login(activity, true, callback)
    }

    override fun logout(activity: Activity, callback: ICallback) {
        EYuanGameSdk.instance.logout(activity,callback)
    }

    override fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        // The caller receives 0 only when the SDK itself reports 0. It receives -1 with a message
        // when the order notification fails, or when the SDK returns any code other than 0, 1 or
        // 2.
        EYuanGameSdk.instance.charge(activity, chargeInfo, object : ICallback {
            override fun onResult(code: Int, result: String) {
                when (code) {
                    0 -> { //支付过程结束
                        EYuanGameSdk.instance.disconnectPlayService()
                        callback.onResult(0,"支付流程完成")
                    }
                    1, 2 -> { // 通知服务端订单后再消耗订单
                        // The SDK result must be a JSON object whose "order_notify_data" field is
                        // itself a JSON string holding "purchaseToken". Otherwise org.json throws
                        // a JSONException out of onResult before any notification is sent.
                        val params = JSONObject(result)
                        val notifyData = JSONObject(params.getString("order_notify_data"))
                        val purchaseToken = notifyData.getString("purchaseToken")
                        // The whole params object is sent with the notification. The token is read
                        // beforehand so the consume step inside the reply lambda can use it.
                        SdkRequest.getInstance().notifyOrder(activity, params) { resultInfo ->
                            if (resultInfo.code == 1 || resultInfo.code == 2) {
                                // The order is consumed only after the notification answers 1 or
                                // 2. The last argument is true exactly when the SDK reported code
                                // 2, so SDK code 1 with a notification result of 2 passes false.
                                EYuanGameSdk.instance.consumeOrder(
                                    activity,
                                    chargeInfo,
                                    purchaseToken,
                                    code == 2
                                )
                            } else {
                                // Any other notification result, such as 0 or -1, disconnects and
                                // reports -1 without calling consumeOrder.
                                EYuanGameSdk.instance.disconnectPlayService()
                                callback.onResult(-1, "消耗订单异常")
                            }
                        }
                    }
                    else -> {
                        EYuanGameSdk.instance.disconnectPlayService()
                        callback.onResult(-1, "支付失败")
                    }
                }
            }
        })
    }

    override fun installConfig(activity: Activity, config: String) {
        EYuanGameSdk.instance.installConfig(activity, config)
    }

    override fun openExitView(activity: Activity, callback: ICallback) {
        EYuanGameSdk.instance.openExitView(activity, callback)
    }

    override fun hasExitView(activity: Activity): Boolean {
        // Always true, whatever activity is passed, so this channel always reports its own exit
        // view as available.
        return true
    }

    override fun onFloatBallLogout(callback: ICallback) {
        // This registers rather than performs a logout: the callback is handed to the SDK to keep
        // for a float-ball logout.
        EYuanGameSdk.instance.setOnFloatBallLogoutCallback(callback)
    }

    override fun showFloatBall(activity: Activity) {
        // 暂时无悬浮球
    }

    override fun hideFloatBall(activity: Activity) {
        // 暂时无悬浮球
    }

    override fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        EYuanGameSdk.instance.roleLauncher(activity, roleInfo)
    }

    override fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        EYuanGameSdk.instance.roleCreate(activity, roleInfo)
    }

    override fun roleUpgrade(activity: Activity, roleInfo: SdkRoleInfo) {
        // Upgrade reports map to the SDK's roleLevelUp.
        EYuanGameSdk.instance.roleLevelUp(activity, roleInfo)
    }

}
