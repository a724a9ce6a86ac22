/*
 * Routes the host's SDK calls to one channel implementation chosen by channel id. Core calls such
 * as login, logout, charge, initialize, exit view and destroy go to any IFeature. Optional calls
 * for role data, float ball, config, application hooks and activity lifecycle reach the channel
 * only when its instance also implements that interface, checked by a safe cast on every call.
 * When no instance exists for the id, methods do nothing and getters return an empty string or
 * false.
 */
package cn.evmevex.eyuancomm.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IApplication
import cn.evmevex.eyuancomm.comm.internal.feature.IConfig
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.comm.internal.feature.IFloatBall
import cn.evmevex.eyuancomm.comm.internal.feature.ILifeCycle
import cn.evmevex.eyuancomm.comm.internal.feature.IRoleData

class ImplSdkProxy(channelId: String) {

    /**
     * The first proxy call of any kind builds the instance, including attachBaseContext during
     * Application startup. Later calls reuse it. Kotlin's default lazy is synchronized, so
     * SdkGenerator runs once even under concurrent first calls. A null result is cached too, so an
     * unknown id such as "9" stays null for the proxy's lifetime.
     */
    private val mImpl: IFeature? by lazy { SdkGenerator.getSdkInstance(channelId) }

    fun attachBaseContext(application: Application, context: Context) {
        // Channels not implementing IApplication are skipped.
        (mImpl as? IApplication)?.attachBaseContext(application, context)
    }

    fun setOnFloatBallLogout(callback: ICallback) {
        (mImpl as? IFloatBall)?.onFloatBallLogout(callback)
    }

    /**
     * Falls back to "" instead of null, so callers never get null when no channel matched.
     */
    fun getChannelVersion(): String = mImpl?.getChannelVersion() ?: ""

    fun getChannelName(): String = mImpl?.getChannelName() ?: ""

    /**
     * A missing channel reports false, so callers treat it as having no exit view.
     */
    fun hasExitView(activity: Activity): Boolean = mImpl?.hasExitView(activity) ?: false

    fun logout(activity: Activity, callback: ICallback) {
        mImpl?.logout(activity, callback)
    }

    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        mImpl?.charge(activity, chargeInfo, callback)
    }

    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        (mImpl as? IRoleData)?.roleCreate(activity, roleInfo)
    }

    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        (mImpl as? IRoleData)?.roleLauncher(activity, roleInfo)
    }

    /**
     * This proxy name maps onto the channel's roleUpgrade method.
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        (mImpl as? IRoleData)?.roleUpgrade(activity, roleInfo)
    }

    fun showFloatBall(activity: Activity) {
        (mImpl as? IFloatBall)?.showFloatBall(activity)
    }

    fun hideFloatBall(activity: Activity) {
        (mImpl as? IFloatBall)?.hideFloatBall(activity)
    }

    fun initApplication(application: Application) {
        (mImpl as? IApplication)?.initApplication(application)
    }

    fun openExitView(activity: Activity, callback: ICallback) {
        mImpl?.openExitView(activity, callback)
    }

    fun onDestroy(activity: Activity) {
        mImpl?.onDestroy(activity)
    }

    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        mImpl?.initialize(activity, isLandscape, callback)
    }

    fun installConfig(activity: Activity, config: String) {
        (mImpl as? IConfig)?.installConfig(activity, config)
    }

    fun login(activity: Activity, callback: ICallback) {
        mImpl?.login(activity, callback)
    }


    /**
     * The result Intent may be null and is passed on unchanged, as is the Intent in onNewIntent.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        (mImpl as? ILifeCycle)?.onActivityResult(activity, requestCode, resultCode, data)
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        (mImpl as? ILifeCycle)?.onNewIntent(activity, intent)
    }

    fun onPause(activity: Activity) {
        (mImpl as? ILifeCycle)?.onPause(activity)
    }

    fun onResume(activity: Activity) {
        (mImpl as? ILifeCycle)?.onResume(activity)
    }

    fun onStart(activity: Activity) {
        (mImpl as? ILifeCycle)?.onStart(activity)
    }

    fun onStop(activity: Activity) {
        (mImpl as? ILifeCycle)?.onStop(activity)
    }

    fun onRestart(activity: Activity) {
        (mImpl as? ILifeCycle)?.onRestart(activity)
    }
}
