/*
 * Keeps one process-wide instance that passes each host call on to one CommSdkImpl. The impl is
 * created by attachBaseContext or initApplication, and only when the current process name equals
 * the package name. Every other method first checks that the impl exists; if it does not, the
 * method logs and, when given a callback, reports -1 with a message. charge, login and logout also
 * reject calls that come too soon, using millisecond timestamps held in the singleton. The
 * lifecycle and reporting methods pass their arguments through unchanged.
 */
package cn.evmevex.eyuancomm.comm

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.impl.CommSdkImpl
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.support.AppUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * SDK 主入口
 */
class EYuanCommSdk private constructor() {
    /**
     * The holder is initialized on the first access to sdk, so the single instance is built when
     * getInstance is first called, and JVM class initialization runs that construction once.
     */
    private object InstanceHolder {
        val sdk = EYuanCommSdk()
    }

    /**
     * Cached after the first non-empty lookup; while it is empty, both init methods look it up
     * again and skip initialization.
     */
    private var processName: String = ""    // 进程名
    /**
     * Set only when a login passes its checks; logout also reads it, so a logout within 1500 ms of
     * an accepted login is rejected.
     */
    private var lastLoginTime: Long = 0     // 上一次调用登录接口时间
    private var lastLogoutTime: Long = 0    // 上一次调用登出接口时间
    /**
     * Starting at 0 means the first call of each kind always passes its 1500 ms check.
     */
    private var lastChargeTime: Long = 0    // 上一次调用支付接口时间

    // 具体sdk实现实例
    private var impl: CommSdkImpl? = null

    companion object {
        @JvmStatic
        fun getInstance() = InstanceHolder.sdk
    }

    /**
     * 获取当前SDK版本号
     */
    fun getSdkVersion() = "1.4.7"

    /**
     * 在Application attachBaseContext中调用
     * @param [application]
     * @param [context]
     */
    fun attachBaseContext(application: Application, context: Context) {
        if (TextUtils.isEmpty(processName)) {
            processName = AppUtils.getProcessName(application)
        }
        // 只在主进程初始化sdk
        if (TextUtils.isEmpty(processName) || processName != context.packageName) {
            // Returning here leaves impl null in every other process, so every later call there
            // fails isUninitialized.
            return
        }

        // 初始化
        if (impl == null) {
            // Whichever init method runs first creates the impl and the other reuses it;
            // Application.attachBaseContext precedes onCreate, so this one normally wins.
            impl = CommSdkImpl(application)
        }

        impl?.attachBaseContext(application, context)
    }

    /**
     * 调用充值接口
     * @param [activity]
     * @param [chargeInfo] 充值信息
     * @param [callback] 充值返回回调
     */
    fun charge(
        activity: Activity,
        chargeInfo: SdkChargeInfo,
        callback: ICallback,
    ) {
        // An uninitialized SDK answers -1 before the time check, so such a call never moves
        // lastChargeTime.
        if (isUninitialized("charge", callback)) return
        // Example: a charge accepted at t=10000 blocks others until t=11500; a call at 11200 gets
        // -1 and leaves the stamp at 10000, so the window counts from the last accepted call, not
        // the last attempt.
        if (System.currentTimeMillis() - lastChargeTime < 1500L) {
            Logger.e("调用充值接口太频繁，拦截此次操作")
            callback.onResult(-1, "调用充值接口太频繁")
            return
        }
        lastChargeTime = System.currentTimeMillis()
        impl?.charge(activity, chargeInfo, callback)
    }

    /**
     * 获取当前登录账号UserId，未初始化返回""
     */
    fun getCurrentUserId(): String {
        if (isUninitialized("getCurrentUserId", null)) return ""
        // impl is non-null here because the guard passed, and this class never sets impl back to
        // null.
        return impl!!.getUserId()
    }

    /**
     * 是否有退出页面
     */
    fun hasExitView(activity: Activity): Boolean {
        // With no impl this reports false, as if there were no exit view.
        if (isUninitialized("hasExitView", null)) return false
        return impl!!.hasExitView(activity)
    }

    /**
     * 在Application onCreate中调用
     * @param [application]
     */
    fun initApplication(application: Application) {
        if (TextUtils.isEmpty(processName)) {
            processName = AppUtils.getProcessName(application)
        }

        // Android 9.0 及以上，非主进程为WebView设置独立的数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // 非主进程
                if (application.packageName != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // 只在主进程初始化sdk
        if (TextUtils.isEmpty(processName) || processName != application.packageName) {
            return
        }

        // 初始化
        if (impl == null) {
            impl = CommSdkImpl(application)
        }

        // Runs even if attachBaseContext already created the impl; both hooks are forwarded to the
        // same instance.
        impl?.initApplication(application)
    }

    /**
     * 初始化接口
     * @param [activity]
     * @param isLandscape 游戏主体是否是横向
     * @param callback 初始化返回回调
     */
    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        // Fails with -1 unless one of the Application hooks has already built the impl in this
        // process.
        if (isUninitialized("initialize", callback)) return
        impl?.initialize(activity, isLandscape, callback)
    }

    /**
     * 登录接口
     * @param [activity]
     * @param callback 登录返回回调
     */
    fun login(activity: Activity, callback: ICallback) {
        if (isUninitialized("login", callback)) return
        if (System.currentTimeMillis() - lastLoginTime < 1500L) {
            Logger.e("调用登录接口太频繁，拦截此次操作")
            callback.onResult(-1, "调用登录接口太频繁")
            return
        }
        lastLoginTime = System.currentTimeMillis()
        impl?.login(activity, callback)
    }

    /**
     * 登出接口
     * @param [activity]
     * @param callback 登出返回回调
     */
    fun logout(activity: Activity, callback: ICallback) {
        if (isUninitialized("logout", callback)) return
        // Two windows are checked in order, first since the last accepted login, then since the
        // last accepted logout. Example: login at 0, logout at 1000 fails the first check; logout
        // at 2000 passes; another at 3000 fails the second.
        if (System.currentTimeMillis() - lastLoginTime < 1500L) {
            Logger.e("调用登录接口后，调用登出账号接口间隔太短，拦截此次操作")
            callback.onResult(-1, "调用登录接口后，调用登出账号接口间隔太短")
            return
        }
        if (System.currentTimeMillis() - lastLogoutTime < 1500L) {
            Logger.e("调用登出账号接口太频繁，拦截此次操作")
            callback.onResult(-1, "调用登出账号接口太频繁")
            return
        }
        lastLogoutTime = System.currentTimeMillis()
        impl?.logout(activity, callback)
    }

    /**
     * 模块ActivityResult接口
     * @param [activity]
     * @param [requestCode]
     * @param [resultCode]
     * @param [data]
     */
    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The lifecycle hooks take no callback, so when uninitialized they only log and return.
        if (isUninitialized("onActivityResult", null)) return
        impl?.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * 模块Destroy接口
     * @param [activity]
     */
    fun onDestroy(activity: Activity) {
        if (isUninitialized("onDestroy", null)) return
        impl?.onDestroy(activity)
    }

    /**
     * 模块NewIntent接口
     * @param [activity]
     * @param [intent]
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        if (isUninitialized("onNewIntent", null)) return
        impl?.onNewIntent(activity, intent)
    }

    /**
     * 模块Pause接口
     * @param [activity]
     */
    fun onPause(activity: Activity) {
        if (isUninitialized("onPause", null)) return
        impl?.onPause(activity)
    }

    /**
     * 模块ReStart接口
     * @param [activity]
     */
    fun onRestart(activity: Activity) {
        if (isUninitialized("onRestart", null)) return
        impl?.onRestart(activity)
    }

    /**
     * 模块Resume接口
     * @param [activity]
     */
    fun onResume(activity: Activity) {
        if (isUninitialized("onResume", null)) return
        impl?.onResume(activity)
    }

    /**
     * 模块Start接口
     * @param [activity]
     */
    fun onStart(activity: Activity) {
        if (isUninitialized("onStart", null)) return
        impl?.onStart(activity)
    }

    /**
     * 模块Stop接口
     * @param [activity]
     */
    fun onStop(activity: Activity) {
        if (isUninitialized("onStop", null)) return
        impl?.onStop(activity)
    }

    /**
     * 打开退出页面接口
     * @param [activity]
     * @param callback 退出返回回调
     */
    fun openExitView(activity: Activity, callback: ICallback) {
        if (isUninitialized("openExitView", callback)) return
        impl?.openExitView(activity, callback)
    }

    /**
     * 默认事件上报
     * @param [context]
     * @param [pn] 事件名
     * @param [pv] 上报数据
     */
    fun recordEvent(context: Context, pn: String, pv: JSONObject?) {
        // Reporting calls likewise drop the event silently, apart from the log line, if the impl
        // is missing.
        if (isUninitialized("recordEvent", null)) return
        impl?.recordEvent(context, pn, pv)
    }

    /**
     * 创建角色上报
     * @param [activity]
     * @param [roleInfo] 创建角色上报的信息
     */
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isUninitialized("roleCreate", null)) return
        impl?.roleCreate(activity, roleInfo)
    }

    /**
     * 进入游戏上报
     * @param [activity]
     * @param [roleInfo] 进入游戏上报的信息
     */
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isUninitialized("roleLauncher", null)) return
        impl?.roleLauncher(activity, roleInfo)
    }

    /**
     * 角色升级上报
     * @param [activity]
     * @param [roleInfo] 角色升级上报的信息
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isUninitialized("roleLevelUp", null)) return
        impl?.roleLevelUp(activity, roleInfo)
    }

    /**
     * 设置悬浮球登出后的回调
     */
    fun setOnFloatBallLogout(callback: ICallback) {
        if (isUninitialized("setOnFloatBallLogout", callback)) return
        impl?.setOnFloatBallLogout(callback)
    }

    /**
     * 事件上报
     * @param [context]
     * @param sdkEvent 事件信息
     */
    @Throws(JSONException::class)
    fun traceEvent(context: Context, sdkEvent: SdkEvent) {
        // @Throws tells Java callers that a JSONException from impl.traceEvent may reach them.
        if (isUninitialized("traceEvent", null)) return
        impl?.traceEvent(context, sdkEvent)
    }

    /**
     * Returns true when impl is null; a non-null callback is then completed with -1 so the caller
     * gets an answer.
     */
    private fun isUninitialized(methodName: String, callback: ICallback?): Boolean {
        if (impl == null) {
            Logger.e("invoke ${methodName} error ... EYuanCommSdk initialized failed or not initialized yet")
            callback?.onResult(-1, "EYuanCommSdk 初始化失败或还未进行初始化")
            return true
        }
        return false
    }
}
