/*
 * Keeps one shared list of analytics channels and sends each app event to them in list order.
 * initialize reads a switch per channel from ParamsUtils, appends an instance for each enabled
 * channel and then calls onInitialize on every entry. It must run before any dispatch method,
 * because until then the list is empty and each dispatch does nothing. The dispatch methods only
 * forward their arguments, so each channel decides for itself whether to act.
 */
package cn.evmevex.eyuancomm.comm.trace

import android.app.Activity
import android.app.Application
import android.content.Context
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.internal.ITrace
import cn.evmevex.eyuancomm.comm.trace.channel.AdjustEventImpl
import cn.evmevex.eyuancomm.comm.trace.channel.FacebookTrace
import cn.evmevex.eyuancomm.comm.trace.channel.FirebaseTrace
import cn.evmevex.eyuancomm.comm.trace.channel.TikTokTrace
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils

class TraceEventManager private constructor() {

    companion object {
        /**
         * Created on first access under a lock, so every caller gets the same manager and the same
         * trace list.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TraceEventManager()
        }
    }

    /**
     * Filled only by initialize and emptied only by clearTraces; each dispatch walks it in
     * insertion order.
     */
    private val traces: MutableList<ITrace> = mutableListOf()

    /**
     * initialize only appends, so calling it again without this step leaves each enabled channel
     * in the list twice.
     */
    fun clearTraces() {
        if (traces.isNotEmpty()) {
            traces.clear()
        }
    }

    /**
     * 事件初始化
     **/
    fun initialize(application: Application) {
        //adjust 事件
        if (ParamsUtils.getAdjustTrace(application)) {
            // Channels are appended in this fixed order, which is also the order every dispatch
            // reaches them.
            traces.add(AdjustEventImpl())
        }
        //firebase 事件
        if (ParamsUtils.getFirebaseTrace(application)) {
            traces.add(FirebaseTrace())
        }
        //facebook 事件
        if (ParamsUtils.getFacebookTrace(application)) {
            traces.add(FacebookTrace())
        }
        //tiktok 事件
        if (ParamsUtils.getTiktokTrace(application)) {
            traces.add(TikTokTrace())
        }
        // Runs only after all enabled channels are added, so each channel is initialized with the
        // list already complete.
        traces.forEach {
            it.onInitialize(application)
        }
    }

    /**
     * 注册事件
     * */
    fun dispatchRegister(context: Context) {
        traces.forEach {
            it.onRegister(context)
        }
    }

    /**
     * 界面恢复
     * */
    fun dispatchResume(activity: Activity) {
        traces.forEach {
            it.onResume(activity)
        }
    }

    /**
     * 界面暂停
     * */
    fun dispatchPause(activity: Activity) {
        traces.forEach {
            it.onPause(activity)
        }
    }

    /**
     * 登录成功事件
     * */
    fun dispatchLogin(context: Context) {
        traces.forEach {
            it.onLogin(context)
        }
    }

    /**
     * 充值事件
     * */
    fun dispatchCharge(context: Context, chargeInfo: SdkChargeInfo) {
        traces.forEach {
            it.onCharge(context, chargeInfo)
        }
    }

    /**
     * 创建角色事件
     * */
    fun dispatchRoleCreate(activity: Activity) {
        traces.forEach {
            it.onRoleCreate(activity)
        }
    }

    /**
     * 扩展事件
     * */
    fun dispatchExtEvent(context: Context, sdkEvent: SdkEvent) {
        traces.forEach {
            it.onExtEvent(context, sdkEvent)
        }
    }
}
