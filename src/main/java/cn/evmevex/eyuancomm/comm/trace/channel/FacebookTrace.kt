/*
 * Forwards SDK lifecycle and game events to the Facebook app-events logger. onInitialize must run
 * first: it creates fbLogger, sends a one-time first_open event guarded by a stored flag, and sets
 * initialized. Each non-empty callback returns with an error log while initialized is false.
 * Register, login and charge also need a non-empty user id from SdkLoginInfo. A charge sends a
 * purchase every time and a first_purchase event only while a stored flag is unset.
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
import cn.evmevex.eyuancomm.comm.internal.ITrace
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

class FacebookTrace : ITrace {

    /**
     * Set only by onInitialize, in both branches. It keeps every reporting callback from touching
     * fbLogger before that property is assigned.
     */
    private var initialized = false

    /**
     * This is lateinit, so reading it before onInitialize would throw; the initialized checks stop
     * that from happening.
     */
    private lateinit var fbLogger: AppEventsLogger

    override fun onInitialize(application: Application) {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        fbLogger = AppEventsLogger.newLogger(application)
        // The flag is kept in eventKV storage, which persists. decodeBool gives false for a key
        // that is not there, so first_open is sent only on the first initialization that finds no
        // stored flag.
        if (MMKVManager.getInstance().eventKV.decodeBool("facebook_activities"))
            initialized = true
        else {
            Logger.d("facebook log open app success")
            fbLogger.logEvent("first_open")
            // The flag is written after first_open is logged, and later starts take the short
            // branch above.
            MMKVManager.getInstance().eventKV.encode("facebook_activities", true)
            initialized = true
        }
    }

    override fun onRegister(context: Context) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        // Sign-up is sent under the SDK's standard registration constant, not as a custom name.
        fbLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION)
        Logger.d("facebook log sign up success")
        return
    }

    override fun onRoleCreate(context: Context) {}

    override fun onLogin(context: Context) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        fbLogger.logEvent("login_success_account")
        Logger.d("facebook log account login success")
    }

    override fun onCharge(context: Context, chargeInfo: SdkChargeInfo) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        val userId = SdkLoginInfo.instance.userId
        if (TextUtils.isEmpty(userId)) {
            Logger.e("facebook log failed , user is null")
            return
        }
        val bundle = Bundle()
        // The amount is divided by 100.0, so an amount of 1999 gives a price of 19.99. The same
        // bundle goes with both first_purchase and the purchase event.
        bundle.putDouble("price", chargeInfo.amount / 100.0)
        bundle.putString("order", chargeInfo.orderId)
        // This reads false until the encode below stores true, so only the first charge that is
        // reported also sends first_purchase.
        val first = MMKVManager.getInstance().eventKV.decodeBool("facebook_first_purchase")
        if (!first) {
            fbLogger.logEvent("first_purchase", bundle)
            Logger.d("facebook log first charge success")
            MMKVManager.getInstance().eventKV.encode("facebook_first_purchase", true)
        }
        // This is sent on every charge, the first one included, and the currency is always USD
        // whatever chargeInfo holds.
        fbLogger.logPurchase(
            BigDecimal.valueOf(chargeInfo.amount / 100.0),
            Currency.getInstance("USD"), bundle)
        Logger.d("facebook log charge success")
    }

    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        // The event name is passed through unchanged, and no user id is needed.
        fbLogger.logEvent(sdkEvent.eventName)
        Logger.d("facebook log sdk event ${sdkEvent.eventName} success")
    }

    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        // A standard event is sent under its fbAliasName, filtered by the list below. A
        // non-standard event uses eventName. The debug line prints eventName in both cases.
        if (sdkEvent.standard) {
            // only known facebook standard event names pass through, anything else becomes empty
            val event = when (val alias = sdkEvent.fbAliasName) {
                "fb_mobile_level_achieved",
                "fb_mobile_achievement_unlocked",
                "fb_mobile_rate",
                "fb_mobile_add_payment_info",
                "fb_mobile_search",
                "fb_mobile_add_to_cart",
                "fb_mobile_initiated_checkout",
                "fb_mobile_add_to_wishlist",
                "fb_mobile_tutorial_completion",
                "fb_mobile_spent_credits" -> alias
                else -> ""
            }
            fbLogger.logEvent(event)
        } else
            fbLogger.logEvent(sdkEvent.eventName)
        Logger.d("facebook log ext event ${sdkEvent.eventName} success")
    }

    override fun onPause(activity: Activity) {

    }

    override fun onResume(activity: Activity) {

    }

    override fun onCreate(activity: Activity) {
        if (!initialized) {
            Logger.e("facebook log failed , component initialize failed")
            return
        }
        // Once initialized, this runs on every activity creation, not only the first.
        AppEventsLogger.activateApp(activity.application)
    }

}
