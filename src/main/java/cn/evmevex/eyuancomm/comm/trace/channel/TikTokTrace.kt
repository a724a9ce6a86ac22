/*
 * Reports lifecycle events to the TikTok Business SDK. onInitialize builds a config from the
 * package name and a TikTok app id from ParamsUtils, turns on automatic in-app purchase tracking,
 * adds debug logging only when LogUtils.DEBUG is set, then initializes the SDK and starts
 * tracking. There is no initialized flag and no user-id check, so each callback calls trackTTEvent
 * directly. Charge, pause, resume and SDK events send nothing from here.
 */
package cn.evmevex.eyuancomm.comm.trace.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.internal.ITrace
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.AppUtils
import cn.evmevex.support.hawkeye.LogUtils
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.EventName

class TikTokTrace : ITrace {
    override fun onInitialize(application: Application) {
        val ttAppId = ParamsUtils.getTiktokAppId(application)
        val ttConfig = TikTokBusinessSdk.TTConfig(application)
            .setAppId(AppUtils.getPackageName(application))
            .setTTAppId(ttAppId)
            .enableAutoIapTrack()
        // Debug mode and INFO logging have to be set on the config before initializeSdk reads it.
        if (LogUtils.DEBUG) ttConfig.openDebugMode().setLogLevel(TikTokBusinessSdk.LogLevel.INFO)
        TikTokBusinessSdk.initializeSdk(ttConfig)
        // startTrack is called after initializeSdk, so the other callbacks expect onInitialize to
        // have run first.
        TikTokBusinessSdk.startTrack()
    }

    override fun onRegister(context: Context) {
        TikTokBusinessSdk.trackTTEvent(EventName.REGISTRATION)
    }

    override fun onRoleCreate(context: Context) {
        TikTokBusinessSdk.trackTTEvent(EventName.CREATE_ROLE)
    }

    override fun onLogin(context: Context) {
        TikTokBusinessSdk.trackTTEvent(EventName.LOGIN)
    }

    /**
     * No purchase event is sent by hand; the config above enables the SDK's automatic IAP
     * tracking.
     */
    override fun onCharge(context: Context, chargeInfo: SdkChargeInfo) {}

    override fun onPause(activity: Activity) {}

    override fun onResume(activity: Activity) {}

    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {}

    override fun onCreate(activity: Activity) {
        TikTokBusinessSdk.trackTTEvent(EventName.LAUNCH_APP)
    }

    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        // Only these four names are mapped to TikTok events. Any other name sends nothing but
        // still writes the success debug line.
        if (sdkEvent.eventName == "tutorialComplete") {
            TikTokBusinessSdk.trackTTEvent(EventName.COMPLETE_TUTORIAL)
        } else if (sdkEvent.eventName == "getMarried") {
            TikTokBusinessSdk.trackTTEvent(EventName.UNLOCK_ACHIEVEMENT)
        } else if(sdkEvent.eventName == "joinTheAlliance"){
            TikTokBusinessSdk.trackTTEvent(EventName.JOIN_GROUP)
        } else if(sdkEvent.eventName == "roleLevel10"){
            TikTokBusinessSdk.trackTTEvent(EventName.ACHIEVE_LEVEL)
        }
        Logger.d("tiktok log ext event ${sdkEvent.eventName} success")
    }


}
