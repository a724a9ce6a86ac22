/*
 * Connects the shell's channel feature interfaces to the Leidian SDK, reached through the
 * LdSdkManger singleton. Initialization, login and payment open SDK views, then report to the
 * given ICallback with code 0 for success and -1 for failure. The activity's resume, pause and
 * destroy events are passed on to the SDK. The only shared state is logoutCallback:
 * onFloatBallLogout stores it, and the login listener's onLogout calls it later. Creating or
 * launching a role sends the role's data to the SDK through enterGame.
 */
package cn.evmevex.eyuancomm.impl.channel.leidian

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IApplication
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.comm.internal.feature.IFloatBall
import cn.evmevex.eyuancomm.comm.internal.feature.ILifeCycle
import cn.evmevex.eyuancomm.comm.internal.feature.IRoleData
import cn.evmevex.eyuancomm.comm.utils.Logger
import com.ld.sdk.LdSdkManger
import com.ld.sdk.account.api.EntryCallback
import com.ld.sdk.account.api.InitCallBack
import com.ld.sdk.account.api.PayCallback
import com.ld.sdk.account.entry.info.GameRoleInfo
import com.ld.sdk.account.entry.info.LdGamePayInfo
import com.ld.sdk.account.listener.LoginListener
import org.json.JSONObject

class LeidianChannel: IFeature,ILifeCycle,IApplication, IRoleData, IFloatBall {
    override fun getChannelName(): String {
        return "leidian"
    }

    override fun getChannelVersion(): String {
        return "1.0.0"
    }

    override fun initApplication(application: Application) {
    }

    override fun attachBaseContext(application: Application, context: Context) {
    }

    /**
     * Maps the shell's charge fields onto the SDK order: the role id becomes the user id, the
     * currency is always "vnd", and the price is the text form of amount with no unit conversion.
     */
    override fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        val payInfo = LdGamePayInfo()
        payInfo.cpUserId = chargeInfo.roleId
        payInfo.cpOrderId = chargeInfo.orderId
        payInfo.tradeName = chargeInfo.productName
        payInfo.productId = chargeInfo.productId
        payInfo.currencyType = "vnd"
        payInfo.commodityPrice = chargeInfo.amount.toString()
        LdSdkManger.getInstance().showChargeView(activity, payInfo, object : PayCallback {
            override fun payCancel() {
                callback.onResult(-1, "取消支付")
            }

            override fun payFail(reason: String?) {
                Logger.i("payFail:$reason")
                callback.onResult(-1, "支付失败，msg:$reason")
            }

            // Success reports only the code and a message; the SDK's orderId, puid and cpOrderId
            // are not passed on.
            override fun paySuccess(orderId: String?, puid: String?, cpOrderId: String?) {
                Logger.i("onSuccess")
                callback.onResult(0, "支付成功")
            }
        })
    }

    /**
     * isLandscape is not passed to the SDK; the callback gets 0 with an empty message on success.
     */
    override fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        LdSdkManger.getInstance().init(activity, object : InitCallBack {
            override fun onSuccess() {
                Logger.i("onSuccess")
                callback.onResult(0,"")
            }
            override fun onError(msg: String?) {
                Logger.i("onError:$msg")
                callback.onResult(-1, "初始化失败，msg:$msg")
            }
        })
    }

    /**
     * The listener stays with the SDK after the first result, so onLogout can fire long after this
     * login has finished.
     */
    override fun login(activity: Activity, callback: ICallback) {
        LdSdkManger.getInstance().showLoginView(activity, object : LoginListener {
            // Reaches the shell only if onFloatBallLogout was called first; while logoutCallback
            // is null, the logout is dropped without notice.
            override fun onLogout() {
                logoutCallback?.onResult(0,"渠道登出")
            }

            // Returns JSON text such as {"userId":"abc","token":"xyz"}; nickName is not included,
            // and JSONObject.put with a null value leaves that key out.
            override fun onSuccess(openId: String?, token: String?, nickName: String?) {
                val json = JSONObject()
                json.put("userId", openId)
                json.put("token", token)
                callback.onResult(0, json.toString())
            }

            override fun onError(msg: String?) {
                Logger.i(msg)
                callback.onResult(-1, "登录失败，msg:$msg")
            }
        })
    }

    override fun logout(activity: Activity, callback: ICallback) {

    }

    override fun hasExitView(activity: Activity): Boolean {
        return false
    }

    override fun openExitView(activity: Activity, callback: ICallback) {

    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

    }

    override fun onStart(activity: Activity) {

    }

    override fun onRestart(activity: Activity) {

    }

    /**
     * Resume and pause are passed to the SDK unchanged, for the same activity.
     */
    override fun onResume(activity: Activity) {
        LdSdkManger.getInstance().onResume(activity)
    }

    override fun onPause(activity: Activity) {
        LdSdkManger.getInstance().onPause(activity)
    }

    override fun onStop(activity: Activity) {

    }

    /**
     * Releases the SDK's resources for this activity.
     */
    override fun onDestroy(activity: Activity) {
        LdSdkManger.getInstance().DoRelease(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {

    }

    override fun roleUpgrade(activity: Activity, roleInfo: SdkRoleInfo) {
    }

    /**
     * Launch and create send the same data; roleUpgrade sends nothing.
     */
    override fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        submitRoleInfo(activity, roleInfo)
    }

    override fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        submitRoleInfo(activity, roleInfo)
    }

    override fun showFloatBall(activity: Activity) {
    }

    override fun hideFloatBall(activity: Activity) {
    }

    /**
     * Holds only the most recent registration; each call to onFloatBallLogout replaces the one
     * before.
     */
    private var logoutCallback:ICallback? = null
    override fun onFloatBallLogout(callback: ICallback) {
        logoutCallback = callback
    }



    /**
     * Copies the role fields one to one into GameRoleInfo, but roleChange becomes roleType and
     * roleGold becomes money.
     */
    fun  submitRoleInfo(activity: Activity, roleInfo: SdkRoleInfo) {

        val gameRoleInfo = GameRoleInfo()
        gameRoleInfo.serverId = roleInfo.serverId
        gameRoleInfo.serverName = roleInfo.serverName
        gameRoleInfo.roleId = roleInfo.roleId
        gameRoleInfo.roleName = roleInfo.roleName
        gameRoleInfo.roleType = roleInfo.roleChange
        gameRoleInfo.level = roleInfo.roleLevel
        gameRoleInfo.money = roleInfo.roleGold
        gameRoleInfo.partyName = roleInfo.partyName
        // A VIP level that is no number (the shell sends "none" for a role without one) counts as 0.
        gameRoleInfo.vipLevel = roleInfo.vipLevel.toIntOrNull() ?: 0
        // Power values with more than 9 digits may not fit in an Int, so they are capped
        if (roleInfo.rolePower.length > 9) {
            // For example, "1234567890" has 10 characters and becomes 999999999. The check counts
            // characters, so a minus sign counts too.
            gameRoleInfo.powerNum = 999999999
        } else {
            // Text of up to 9 characters goes through toInt, which throws NumberFormatException
            // for any text that is not an integer.
            gameRoleInfo.powerNum = roleInfo.rolePower.toInt()
        }

        // The SDK's result is ignored, so the caller gets no report of whether the submission
        // worked.
        LdSdkManger.getInstance().enterGame(activity, gameRoleInfo, object : EntryCallback {
            override fun callback(success: Boolean, msg: String?) {
            }
        })
    }
}
