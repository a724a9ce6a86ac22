/*
 * Holds at most one FloatBall for bound clients and passes attach, detach and release calls to it.
 * initService must run before attach, because attach needs the activity and the lateinit callback.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei.floatview

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * @desc 浮标管理的服务类
 */
class FloatCenterService : Service() {

    private var floatBall: FloatBall? = null
    private lateinit var callback: FloatBall.FloatBallCallback
    private var isLandscape = false
    private var activity: Activity? = null

    /**
     * Binder that hands out this service instance to bound clients.
     */
    inner class FloatCenterServiceBinder : Binder() {
        val service: FloatCenterService
            get() = this@FloatCenterService
    }

    /**
     * 开启浮标刷新
     */
    fun attach() {
        // Returns without effect until initService has supplied an activity.
        if (activity == null) {
            return
        }
        if (floatBall == null) {
            // The ball is created only once, so later initService values do not reach an existing
            // ball.
            floatBall = FloatBall(activity!!, isLandscape, callback)
        }
        floatBall?.attach()
    }

    fun detach() {
        floatBall?.detach()
    }


    fun initService(
        activity: Activity,
        isLandscape: Boolean,
        callback: FloatBall.FloatBallCallback
    ) {
        this.activity = activity
        // 浮标初始化位置
        this.isLandscape = isLandscape
        // 浮标内容回调
        this.callback = callback
    }

    override fun onBind(intent: Intent): IBinder {
        return FloatCenterServiceBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    fun release() {
        floatBall?.release()
    }

}
