/*
 * Sends the same lifecycle events to Firebase Analytics. onInitialize asks for the app instance id
 * in the background and hands the result to cacheFirebaseId. It then sets initialized; the stored
 * firebase_activities flag only decides whether a one-time debug line is written and the flag
 * stored, and no open event is logged. Register, login and charge need initialized and a non-empty
 * user id, while SDK and ext events need only initialized. A charge logs first_purchase once and
 * ecommerce_purchase every time.
 */
package cn.evmevex.eyuancomm.comm.trace.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.impl.CommSdkDrive
import cn.evmevex.eyuancomm.comm.internal.ITrace
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * @desc firebase埋点上报
 */
class FirebaseTrace : ITrace {

    /**
     * This is the only gate checked by the reporting callbacks. The instance-id lookup does not
     * affect it.
     */
    private var initialized = false

    override fun onInitialize(application: Application) {
        Firebase.analytics.run {
            // The listener runs later, perhaps after initialized is already true, so events may be
            // logged before the id is cached.
            appInstanceId.addOnCompleteListener(::cacheFirebaseId)
        }
        // Both branches end with initialized set to true. The else branch differs only in logging
        // and in storing the flag.
        if (MMKVManager.getInstance().eventKV.decodeBool("firebase_activities"))
            initialized = true
        else {
            Logger.d("firebase log open app success")
            MMKVManager.getInstance().eventKV.encode("firebase_activities", true)
            initialized = true
        }
    }

    override fun onRegister(context: Context) {
        if (!initialized) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("firebase log failed , user is null")
            return
        }
        // A null bundle means the event is sent with no parameters.
        Firebase.analytics.logEvent("sign_up", null)
        Logger.d("firebase log sign up success")
        return
    }

    override fun onRoleCreate(context: Context) {}

    override fun onLogin(context: Context) {
        if (!initialized) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("firebase log failed , user is null")
            return
        }
        Firebase.analytics.logEvent("login_success_account", null)
        Logger.d("firebase log account login success")
    }

    override fun onCharge(context: Context, chargeInfo: SdkChargeInfo) {
        if (!initialized) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("firebase log failed , user is null")
            return
        }
        // This is false until it is stored below, so only the first charge that is reported sends
        // first_purchase.
        val first = MMKVManager.getInstance().eventKV.decodeBool("firebase_first_purchase")
        if (!first) {
            val bundleFirst = Bundle()
            // The price is sent as a string. An amount of 1999 becomes "19.99", and 100 becomes
            // "1.0".
            bundleFirst.putString("price", (chargeInfo.amount / 100.0).toString())
            bundleFirst.putString("order_id", chargeInfo.orderId)
            Firebase.analytics.logEvent("first_purchase", bundleFirst)
            Logger.d("firebase log first charge success")
            MMKVManager.getInstance().eventKV.encode("firebase_first_purchase", true)
        }
        // A fresh bundle with the same keys is used. ecommerce_purchase is logged on every charge,
        // the first one included.
        val bundle = Bundle()
        bundle.putString("price", (chargeInfo.amount / 100.0).toString())
        bundle.putString("order_id", chargeInfo.orderId)
        Firebase.analytics.logEvent("ecommerce_purchase", bundle)
        Logger.d("firebase log charge success")
    }

    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        Firebase.analytics.logEvent(sdkEvent.eventName, null)
        Logger.d("firebase log sdk event ${sdkEvent.eventName} success")
    }

    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("firebase log failed , component initialize failed")
            return
        }
        // Ext events use eventName whatever the standard flag says; no alias mapping is done here.
        Firebase.analytics.logEvent(sdkEvent.eventName, null)
        Logger.d("firebase log ext event ${sdkEvent.eventName} success")
    }

    override fun onCreate(activity: Activity) {}

    override fun onPause(activity: Activity) {

    }

    override fun onResume(activity: Activity) {

    }

    /**
     * Only a non-null id is stored, both in deviceKV and as a common SDK parameter. A null result
     * or a failed lookup leaves any earlier cached value unchanged.
     */
    private fun cacheFirebaseId(task: Task<String?>) {
        // task.result is read only after isSuccessful, so a failed lookup gives null rather than
        // reading a failed task's result.
        val firebaseId = if (task.isSuccessful) task.result else null
        if(firebaseId!=null){
            //缓存firebase id
            MMKVManager.getInstance().deviceKV.encode("firebase_id", firebaseId)
            // The same key, firebase_id, is used both for device storage and for the common
            // parameter.
            CommSdkDrive.getInstance().setCommParam("firebase_id", firebaseId)
        }
    }

}
