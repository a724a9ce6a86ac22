/*
 * Adapts the vivo union SDK to the IFeature and IApplication channel interfaces: it initialises
 * the SDK when the application starts, signs the user in and starts payments. A successful login
 * stores the uid in a field, and charge later puts that uid into the pay info, so a charge made
 * before login carries only the field's initial value. Both SDK callbacks are turned into
 * ICallback results where 0 means success. Logout, the exit view and onDestroy do nothing, and
 * initialize reports 0 straight away.
 */
package cn.evmevex.eyuancomm.impl.channel.vivo

import android.app.Activity
import android.app.Application
import android.content.Context

import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IApplication
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature

import com.vivo.unionpay.sdk.open.VivoPayInfo
import com.vivo.unionpay.sdk.open.VivoRoleInfo
import com.vivo.unionpay.sdk.open.VivoUnionSDK

import org.json.JSONObject

internal class VivoChannel : IFeature, IApplication {

    private var appId: String = ""
    /**
     * Written only by a successful login and read by charge.
     */
    private var uid: String = ""

    override fun attachBaseContext(application: Application, context: Context) {
    }

    override fun initApplication(application: Application) {
        appId = ""
        VivoUnionSDK.initSdk(application, "")
    }

    override fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        callback.onResult(0, "")
    }

    override fun getChannelName() = "vivo"
    override fun getChannelVersion() = "1.6.3.0"

    override fun login(activity: Activity, callback: ICallback) {
        // Passes the SDK's code, token and uid, together with the caller's callback, to
        // onLoginResult.
        VivoUnionSDK.login(activity) { code, authToken, uid -> this@VivoChannel.onLoginResult(this, callback, code, authToken, uid) }
    }

    override fun logout(
        activity: Activity,
        callback: ICallback
    ) {
    }

    override fun hasExitView(activity: Activity): Boolean {
        return false
    }

    override fun openExitView(activity: Activity, callback: ICallback) {
    }

    override fun onDestroy(activity: Activity) {
    }

    override fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        val roleInfo = VivoRoleInfo()
        // The product id and transaction number come from chargeInfo, and the uid is the one saved
        // at login; the SDK's result code goes to onPayResult.
        VivoUnionSDK.pay(
            activity,
            VivoPayInfo.Builder().setAppId(appId)
                .setProductId(chargeInfo.productId)
                .setTransNo(chargeInfo.orderId)
                .setExpireTime("")
                .setExtInfo("透传参数")
                .setUid(uid)
                .setNotifyUrl(
                    ""
                )
                .setSign("")
                .setSignType("RSA")
                .setVivoRoleInfo(roleInfo)
                .build(),
            { resultCode -> this@VivoChannel.onPayResult(callback, resultCode) })
    }

    /**
     * Stores the channel uid and reports the login result; 100 means success, reported as 0 with
     * the uid and the auth token for the server to verify.
     *
     * @param uid 渠道uid
     */
    private fun onLoginResult(vivoChannel: VivoChannel, callback: ICallback, code: Int, authToken: String?, uid: String?) {
        if (code == 100) {
            // If the SDK reports success with a null uid, this non-null assertion throws instead
            // of storing it.
            vivoChannel.uid = uid!!
            // Gives {"openid":uid,"authtoken":token}; org.json drops the authtoken key when the
            // token is null.
            callback.onResult(0, JSONObject().put("openid", uid).put("authtoken", authToken).toString())
        } else {
            // Any code other than 100 is passed on unchanged, with a fixed message.
            callback.onResult(code, "Vivo用户取消或登录失败")
        }
    }

    /**
     * Maps the pay result code to 0 on success and -1 otherwise.
     */
    private fun onPayResult(callback: ICallback, resultCode: Int) {
        if (resultCode == 0) {
            callback.onResult(0, "")
        } else {
            // Every nonzero SDK code, for example 1, becomes -1, so the caller never sees the
            // original code.
            callback.onResult(-1, "")
        }
    }
}
