/*
 * Process-wide singleton that starts and binds FloatCenterService. When the connection arrives, it
 * hands the service the activity, orientation and callback saved by init. attach, detach and
 * release are forwarded to the service. Until the connection arrives, attach only logs an error
 * and returns.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei.floatview

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.utils.Logger

/**
 * 浮标管理的外同观察类
 */
class FloatCenterServiceManager private constructor() {

    private var service: FloatCenterService? = null
    private var serviceIntent: Intent? = null

    private var activity: Activity? = null
    private var isLandscape: Boolean = false
    private var callback: FloatBall.FloatBallCallback? = null


    companion object {
        /**
         * SYNCHRONIZED ensures that concurrent first calls share one instance.
         */
        private val lazyInstance = lazy(
            LazyThreadSafetyMode.SYNCHRONIZED
        ) { FloatCenterServiceManager() }

        fun getInstance(): FloatCenterServiceManager {
            return lazyInstance.value
        }
    }

    /**
     * 挂载浮标
     */
    fun attach() {
        if (service == null) {
            Logger.e("浮标服务未初始化或发生异常")
            return
        }
        service?.attach()
        // The ball stays attached only when SdkLoginInfo has a non-empty user id; otherwise it is
        // detached again right away.
        if (!TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            service?.attach()
        } else {
            detach()
        }
    }

    /**
     * 释放浮标控件
     */
    fun detach() {
        service?.detach()
    }

    /**
     * 初始化
     */
    fun init(activity: Activity, isLandscape: Boolean, callback: FloatBall.FloatBallCallback) {
        this.activity = activity
        this.isLandscape = isLandscape
        this.callback = callback
        // Start and bind happen only while no service is connected.
        if (service == null) {
            serviceIntent = Intent(activity.applicationContext, FloatCenterService::class.java)
            activity.applicationContext.startService(serviceIntent)
            activity.applicationContext.bindService(
                serviceIntent!!,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
            bound = true
        }
    }

    /**
     * Set as soon as binding is requested, so release can unbind even before onServiceConnected
     * has run.
     */
    private var bound = false

    /**
     * 关联服务
     */
    private val serviceConnection = object : ServiceConnection {
        // Reads activity, isLandscape and callback at connection time, so the latest init values
        // are used. Release clears them, but it also unbinds, so no connection follows it.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // onBind always returns a FloatCenterServiceBinder, so this cast gives the running
            // service instance.
            this@FloatCenterServiceManager.service =
                (service as FloatCenterService.FloatCenterServiceBinder).service
            this@FloatCenterServiceManager.service?.initService(
                activity!!,
                isLandscape,
                callback!!
            )
        }

        override fun onServiceDisconnected(className: ComponentName?) {

        }
    }

    /**
     * @description 释放浮标管理类
     */
    fun release() {
        service?.release()
        // Also when the connection has not arrived yet, so a later init binds afresh.
        if (bound) {
            // Unbinds and then stops the service, because a service that was both started and
            // bound needs both calls to end.
            activity?.applicationContext?.unbindService(serviceConnection)
            activity?.applicationContext?.stopService(serviceIntent)
        }
        service = null
        bound = false
        serviceIntent = null
        activity = null
        callback = null
    }

}
