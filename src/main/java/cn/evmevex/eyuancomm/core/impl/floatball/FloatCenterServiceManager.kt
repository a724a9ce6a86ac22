/*
 * Singleton that starts and binds FloatCenterService through an activity's application context and
 * forwards show and hide requests to it. start issues the start and bind. onServiceConnected then
 * stores the service and calls initService with the activity and a suffix chosen from sdkUiCode.
 * attachService shows the ball only for a logged-in user with the float switch on. destroy
 * releases the ball, unbinds and stops the service, and clears all state so start can run again.
 */
package cn.evmevex.eyuancomm.core.impl.floatball

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.core.EYuanGameSdk

/**
 * 浮标服务管理类
 */
class FloatCenterServiceManager private constructor() {
    private var service: FloatCenterService? = null
    private var activity: Activity? = null

    private var serviceIntent: Intent? = null
    /**
     * Set as soon as bindService is issued, not on connection; destroy uses it to decide whether
     * to unbind.
     */
    private var bound = false // 是否已启动并绑定服务

    companion object {
        /**
         * 线程安全的懒加载单例
         */
        val instance: FloatCenterServiceManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FloatCenterServiceManager()
        }

        fun getInstanceLazy() = instance
    }

    /**
     * 分离会员中心浮标
     */
    fun detachService() {
        service?.detach()
    }

    fun destroy() {
        service?.release()
        // Unbinding a connection that was never bound throws IllegalArgumentException, so unbind
        // and stop run only after start has issued them.
        if (bound) { // 服务已启动
            activity?.applicationContext?.unbindService(serviceConnection)
            activity?.applicationContext?.stopService(serviceIntent)
        }
        service = null
        bound = false
        serviceIntent = null
        activity = null
    }

    /**
     * 检测用户是否登录成功-是：加载会员中心浮标,否：将浮标移出屏幕
     */
    fun attachService() {
        // The service arrives asynchronously after start, so calls made before onServiceConnected
        // take this branch.
        if (service == null) {
            Logger.e("浮标服务未初始化或发生异常")
            return
        }
        // The ball is hidden when no user is logged in or when floatCfg.switchState is not 1.
        if (TextUtils.isEmpty(SdkLoginInfo.instance.userId) || EYuanGameSdk.initBean.floatCfg.switchState != 1) {
            detachService()
        } else {
            service?.attach()
        }
    }


    fun start(activity: Activity) {
        // Replaced on every call; the activity set when the connection completes is the one the
        // service receives.
        this.activity = activity
        // 服务未启动时启动并绑定服务
        if (service == null) {
            serviceIntent = Intent(activity.applicationContext, FloatCenterService::class.java)
            activity.applicationContext.startService(serviceIntent);
            activity.applicationContext.bindService(serviceIntent!!, serviceConnection, Context.BIND_AUTO_CREATE)
            bound = true
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // The cast relies on onBind returning FloatCenterBinder.
            val binder = iBinder as FloatCenterService.FloatCenterBinder
            service = binder.service

            // sdkUiCode "1" selects the "_magic" suffix; any other value gives the empty suffix,
            // meaning default drawables and containers.
            if(EYuanGameSdk.initBean.sdkUiCode == "1"){
                service?.initService(activity!!,"_magic")
            }else{
                service?.initService(activity!!,"")
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {

        }
    }
}
