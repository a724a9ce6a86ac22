/*
 * Acts as the game-facing SDK facade: one process-wide instance checks that initialize ran, then
 * hands login, payment, sharing, exit and lifecycle calls to their managers. installConfig parses
 * the server config into the shared initBean, prefetches the float-ball images, starts the float
 * service and then asks for notification permission before fetching an FCM token. A successful
 * login may show a notice page and an age dialog, then reports the FCM token. charge needs a login
 * userId and a prior roleLauncher or roleCreate call. Call initialize and then installConfig
 * before login, charge or openExitView, since they read initBean.
 */
package cn.evmevex.eyuancomm.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import cn.evmevex.eyuancomm.core.entity.bean.InitBean
import cn.evmevex.eyuancomm.core.impl.InAppBilling
import cn.evmevex.eyuancomm.core.impl.floatball.FloatCenterServiceManager
import cn.evmevex.eyuancomm.core.impl.login.LoginManager
import cn.evmevex.eyuancomm.core.impl.share.ShareImpl
import cn.evmevex.eyuancomm.core.impl.skin.default_.center.HybridFeatureContainer
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.GmoRealNameDialog
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.eyuancomm.core.widget.dialog.MessageDialog
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils
import cn.evmevex.support.permission.IPermissionCallback
import cn.evmevex.support.permission.PermissionKit
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Only one instance is created, reached through instance. The initialized and roleLoggedIn flags
 * live on it, while isLandscape, initBean and floatBallLogoutCallback live in the companion.
 */
class EYuanGameSdk {

    /**
     * Check whether SDK initialization is complete
     */
    private var initialized = false

    companion object {

        /**
         * In this file it is written only by setOnFloatBallLogoutCallback, and only after
         * initialize has run.
         */
        var floatBallLogoutCallback: ICallback? = null

        @JvmStatic
        val instance: EYuanGameSdk
            get() = InstanceHolder.getSdk()

        /**
         * Nested object initialization is lazy and thread-safe, so the single instance is created
         * on first access to instance.
         */
        private object InstanceHolder {
            private val sdk = EYuanGameSdk()
            fun getSdk(): EYuanGameSdk {
                return sdk
            }
        }

        /**
         * 横竖屏标识
         */
        var isLandscape = false
        /**
         * Assigned only in installConfig. Reading it before then throws
         * UninitializedPropertyAccessException, and login, charge, openExitView and reportFcmToken
         * all read it.
         */
        lateinit var initBean: InitBean
    }

    /**
     * 角色登录
     */
    private var roleLoggedIn = false

    /**
     * At most one exit dialog is tracked. openExitView dismisses the old one first, and either
     * button clears the field.
     */
    private var exitDialog: MessageDialog? = null


    /**
     * SDK初始化
     */
    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        Logger.i("EYuanGameSdk initialize ...")
        // A repeated call, as after a failed server init, does not initialize again but still
        // hears "0", so the caller's init can go on.
        if (initialized) {
            Logger.e("EYuanGameSdk initialize 已经执行，拦截此次调用")
            // 已经初始化过sdk,不需要在进行初始化
            callback.onResult(0, "SDK初始化成功")
            return
        }

        // This method makes no network call: it stores the orientation, sets the flag and reports
        // success at once.
        EYuanGameSdk.isLandscape = isLandscape

        // From here on, checkInitialized lets every guarded method through; nothing in this file
        // sets the flag back to false.
        initialized = true

        callback.onResult(0, "SDK初始化成功")
    }

    fun installConfig(activity: Activity, config: String) {
        // Before initialize this returns silently, because there is no callback to report to.
        if (checkInitialized("installConfig", null)) return

        initBean = InitBean.PARSER.parse(config)
        // initBean must be set before this line, because the image prefetch and the float service
        // read its floatCfg.
        configureRequests(activity)
        FloatCenterServiceManager.getInstanceLazy().start(activity)
        // Runs last. The token arrives later, in onFcmTokenComplete.
        requestPushPermission(activity)
    }

    fun consumeOrder(
        activity: Activity,
        chargeInfo: SdkChargeInfo,
        purchaseToken: String,
        cache: Boolean
    ) {
        // Unlike the other entry points, this is not guarded by checkInitialized and goes straight
        // to InAppBilling.
        InAppBilling.getInstanceLazy()
            .consume(activity, chargeInfo, purchaseToken, cache)
    }

    /**
     * SDK登录
     * */
    fun login(activity: Activity, isAutoLogin: Boolean, callback: ICallback) {
        Logger.i("EYuanGameSdk login ...")
        if (checkInitialized("login", callback)) return
        // Clears the previous account's login info before the new attempt starts.
        SdkLoginInfo.instance.reset()
        // State 0 means success, and only then do the notice, the age dialog and the token report
        // run. The caller's callback gets the same state and dataJson on every outcome.
        LoginManager.getInstanceLazy().login(activity, isAutoLogin) { state, dataJson ->
            if (state == 0) {

                // The notice shows only when switchState is 1, the url is non-empty, the server
                // replies with code 1 and its data has "popup" set to 1. For example, {"popup":1}
                // opens noticeCfg.url, while {"popup":0} or a missing key shows nothing.
                // readNotice replies later, so the page can appear after the caller's callback.
                if (initBean.noticeCfg.switchState == 1) {
                    if (!TextUtils.isEmpty(initBean.noticeCfg.url)) {
                        SdkRequest.instance
                            .readNotice(activity, SdkLoginInfo.instance.userId) {
                                if (it.code == 1) {
                                    if (!TextUtils.isEmpty(it.data)) {

                                        val jsonObject = JSONObject(it.data)
                                        if (JsonUtils.hasJsonKey(jsonObject, "popup")) {

                                            //	0,不弹窗 1,每次弹窗

                                            val popupState = jsonObject.getInt("popup")

                                            if (popupState == 1) {
                                                HybridFeatureContainer(
                                                    activity,
                                                    initBean.noticeCfg.url
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }

                // 海外适龄弹框
                if (initBean.sdkRnCfg) {
                    // Missing keys default to false and "". Example:
                    // {"sdk_rn":0,"sdk_rn_link":"x"} shows the dialog, while sdk_rn 1 or an empty
                    // link shows none. If dataJson is not a JSON object, JSONObject throws before
                    // callback.onResult is reached.
                    val jsonObject = JSONObject(dataJson)
                    var sdk_rn = false
                    var sdk_rn_link = ""
                    if (JsonUtils.hasJsonKey(jsonObject, "sdk_rn")) {
                        sdk_rn = jsonObject.getInt("sdk_rn") == 1
                    }
                    if (JsonUtils.hasJsonKey(jsonObject, "sdk_rn_link")) {
                        sdk_rn_link = jsonObject.getString("sdk_rn_link")
                    }

                    if (!sdk_rn && !TextUtils.isEmpty(sdk_rn_link)) {
                        GmoRealNameDialog(activity, isLandscape, sdk_rn_link).show()
                    }
                }
                // Report push token
                reportFcmToken(activity)
            }
            // On success this runs after the dialogs are shown and the token report has started.
            callback.onResult(state, dataJson)
        }

    }

    /**
     * 角色登录
     */
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("EYuanGameSdk roleLauncher ...")
        if (checkInitialized("roleLauncher", null)) return
        // Both roleLauncher and roleCreate set this flag. charge requires it, and nothing in this
        // file clears it, not even logout.
        roleLoggedIn = true
    }

    /**
     * 角色创建
     */
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("EYuanGameSdk roleCreate ...")
        if (checkInitialized("roleCreate", null)) return
        roleLoggedIn = true
    }

    /**
     * 角色升级
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        Logger.i("EYuanGameSdk roleLevelUp ...")
        // Only logs and checks initialization.
        if (checkInitialized("roleLevelUp", null)) return
    }

    /**
     * SDK游戏支付
     * */
    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        Logger.i("EYuanGameSdk charge ...")
        // Checks run in this order: init, userId, role, network. The first failure reports -1 with
        // its message and stops.
        if (checkInitialized("charge", callback)) return

        // 用户未成功登录
        if (TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            Logger.e("支付失败，用户未登录或登录失败")
            callback.onResult(-1, "支付失败，用户未登录或登录失败")
            return
        }
        if (!roleLoggedIn) {
            Logger.e("支付失败，角色未登录或登录失败")
            callback.onResult(-1, "支付失败，角色未登录或登录失败")
            return
        }
        if (!DeviceInfoUtils.isNetworkConnected(activity)) {
            Logger.e("当前网络连接异常，请重试")
            callback.onResult(-1, "当前网络连接异常，请重试")
            return
        }
        // payment 为 3 时使用网页支付
        if (3 == chargeInfo.payment) {
            if (TextUtils.isEmpty(chargeInfo.payment_url)) {
                HybridFeatureContainer(activity, initBean.floatCfg.chargeCfg.url).show()
            } else {
                HybridFeatureContainer(activity, chargeInfo.payment_url).show()
            }

        } else {
            InAppBilling.getInstanceLazy().pay(activity, chargeInfo, callback)
        }
    }

    /**
     * SDK退出游戏弹窗
     * */
    fun openExitView(activity: Activity, callback: ICallback) {
        Logger.i("EYuanGameSdk openExitView ...")
        // Dismisses any earlier dialog so that repeated calls never stack two exit dialogs.
        if (exitDialog != null) {
            exitDialog!!.dismiss()
            exitDialog = null
        }
        // Compared as a string: only "1" picks the magic layout, and any other value gets the
        // default one.
        exitDialog = if (initBean.sdkUiCode == "1") {
            MessageDialog(activity, isLandscape, ResUtils.getResId(activity, "yyxx_tips_dialog_magic", "layout"), true)
        } else {
            MessageDialog(activity, isLandscape, ResUtils.getResId(activity, "yyxx_tips_dialog_0", "layout"), true)
        }
        exitDialog?.run {
            textView.text = ResUtils.getResString(activity, "yyxx_tv_exit_content")
            // 退出
            leftButton.text = ResUtils.getResString(activity, "yyxx_tv_exit_left")
            // Exit reports 0 and continue reports -1. Each button turns itself off for 1000 ms to
            // absorb double taps, and the callback fires even if the dialog was already hidden.
            leftButton.setOnClickListener { v ->
                v.isClickable = false
                if (isShowing) {
                    dismiss()
                    exitDialog = null
                }
                callback.onResult(0, "退出游戏")
                v.postDelayed({ v.isClickable = true }, 1000L)
            }

            // 继续
            rightButton.text = ResUtils.getResString(activity, "yyxx_tv_exit_right")
            rightButton.setOnClickListener { v ->
                v.isClickable = false
                if (isShowing) {
                    dismiss()
                    exitDialog = null
                }
                callback.onResult(-1, "继续游戏")
                v.postDelayed({ v.isClickable = true }, 1000L)
            }
            show()
        }
    }

    /**
     * SDK登出
     * */
    fun logout(activity: Activity, callback: ICallback) {
        Logger.i("EYuanGameSdk logout ...")
        // Resets the login info and detaches the float service, then reports 0 at once.
        // roleLoggedIn is left as it is.
        if (checkInitialized("logout", callback)) return
        SdkLoginInfo.instance.reset()
        FloatCenterServiceManager.getInstanceLazy().detachService()
        callback.onResult(0, "用户登出成功")
    }

    /**
     * 设置全局登出回调接口
     */
    fun setOnFloatBallLogoutCallback(callback: ICallback) {
        // Before initialize the callback is dropped silently.
        if (checkInitialized("setOnFloatBallLogoutCallback", null)) return

        floatBallLogoutCallback = callback
    }

    /**
     * SDK生命周期方法
     * */
    fun onStart(activity: Activity) {
        Logger.i("EYuanGameSdk onStart ...")
    }

    fun onResume(activity: Activity) {
        Logger.i(" EYuanGameSdk onResume ...")
        // Paired with onPause, which detaches the service; logout detaches it too.
        FloatCenterServiceManager.getInstanceLazy().attachService()
    }

    fun onRestart(activity: Activity) {
        Logger.i("EYuanGameSdk onRestart ...")
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.i("EYuanGameSdk onNewIntent ...")
    }

    fun onPause(activity: Activity) {
        Logger.i("EYuanGameSdk onPause ...")
        FloatCenterServiceManager.getInstanceLazy().detachService()
    }

    fun onStop(activity: Activity) {
        Logger.i("EYuanGameSdk onStop ...")
    }

    fun onDestroy(activity: Activity) {
        Logger.i("EYuanGameSdk onDestroy ...")
        // Destroys the float service first, then releases the MMKV store.
        FloatCenterServiceManager.getInstanceLazy().destroy()
        MMKVManager.getInstance().release()
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i("EYuanGameSdk onActivityResult ...")
        // Code 2 answers HybridFeatureContainer's file chooser. No data, or a result other than
        // RESULT_OK, gives an empty array; otherwise the array holds the one picked Uri.
        when (requestCode) {
            2 -> {
                Logger.d("onActivityResult FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5")
                val callback = HybridFeatureContainer.fileCallback
                if (callback == null) {
                    Logger.d("mUploadMessageForAndroid5 == null")
                    return
                }
                if (data == null) {
                    callback.onReceiveValue(arrayOf())
                    return
                }
                val result =
                    if (Activity.RESULT_OK == resultCode) data.data
                    else null
                if (result == null) {
                    callback.onReceiveValue(arrayOf())
                } else {
                    callback.onReceiveValue(arrayOf(result))
                }
                HybridFeatureContainer.fileCallback = null
                return
            }

            // Code 1001 goes to ShareImpl, and every other code is ignored.
            1001 -> {
                // 来自内部分享的回调
                ShareImpl.getInstanceLazy().onActivityResult(requestCode, resultCode, data)
                return
            }
            else -> return
        }
    }

    /**
     * 断开链接
     */
    fun disconnectPlayService() {
        InAppBilling.getInstanceLazy().disconnect()
    }

    /**
     * 获取用户令牌
     */
    private fun onFcmTokenComplete(task: Task<String>) {
        // A failed token task is ignored, and fcmToken keeps its previous value.
        if (!task.isSuccessful) return
        // This callback is asynchronous, so fcmToken may still be unset when a login completes and
        // reportFcmToken runs.
        initBean.fcmToken = task.result
        Logger.i("FirebaseMessaging：${initBean.fcmToken}")
    }

    /**
     * @description 请求通知推送权限
     */
    private fun requestPushPermission(context: Context) {
        // POST_NOTIFICATIONS needs a runtime request from Android 13 (TIRAMISU). On older versions
        // the token is fetched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = MMKVManager.getInstance().deviceKV.decodeString("requestNotificationPermission", "")
            // A non-empty stored flag means the request was already made on this device.
            if (!TextUtils.isEmpty(result)) return
            PermissionKit.enablePermissionDialog = false
            PermissionKit.with()
                .permission(Manifest.permission.POST_NOTIFICATIONS).request(
                    context,
                    object : IPermissionCallback {
                        override fun onGranted(grantedList: MutableList<String>, all: Boolean) {
                            Logger.i(" request  extend permission:onGranted")
                            //权限授予回调
                        }

                        override fun onDenied(deniedList: MutableList<String>, never: Boolean) {
                            Logger.i(" request  extend permission :onDenied...")
                            //权限拒绝回调
                        }

                        // Runs whatever the user chose, so the flag is stored and a token is
                        // fetched even when permission is denied.
                        override fun onProxyFinish() {
                            Logger.i(" request  extend permission :onProxyFinish...")
                            //权限组申请任务执行完成后回调
                            // 记录状态，只请求一次
                            MMKVManager.getInstance().deviceKV
                                .encode("requestNotificationPermission", "true")
                            initFcm()
                        }
                    }
                )
        } else {
            initFcm()
        }
    }

    /**
     * 初始化FCM，用于消息推送
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun initFcm() {
        // Asynchronous: the result goes to onFcmTokenComplete, which stores it in initBean.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(::onFcmTokenComplete)
    }

    // 配置相关的请求
    private fun configureRequests(activity: Activity) {
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.leftIconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.rightIconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
        SdkRequest.instance.downloadImageFile(activity, initBean.floatCfg.iconUrl)
    }

    /**
     * Returns true when the caller must stop. A null callback means the failure is only logged.
     */
    private fun checkInitialized(method: String, callback: ICallback?): Boolean {
        if (!initialized) {
            Logger.e("invoke $method error ... EYuanGameSdk not initialized yet")
            callback?.onResult(-1, "EYuanGameSdk 还未进行初始化")
            return true
        }
        return false
    }


    /**
     * @description 上报FCM Token到服务器
     */
    private fun reportFcmToken(context: Context) {
        // The last reported token is stored in the device store keyed by userId. Example: user
        // "u1" saved "t1" and the current token is "t1", so nothing is sent; with "t2" it is
        // reported, and code 1 stores "t2" under "u1".
        val savedToken = MMKVManager.getInstance().deviceKV.decodeString(
            SdkLoginInfo.instance.userId,
            ""
        )
        if (savedToken.equals(initBean.fcmToken)) {
            Logger.i("EYuanGameSdk  The token is unchanged and no report is required")
            return
        }

        //需要修改账号的push 信息
        SdkRequest.instance.reportNotificationToken(
            context, SdkLoginInfo.instance.userId, initBean.fcmToken,
        ) {
            if (it.code == 1) {
                // Saved only on success, so a failed report is tried again at the next login.
                MMKVManager.getInstance().deviceKV.encode(SdkLoginInfo.instance.userId,initBean.fcmToken)
                Logger.i("EYuanGameSdk  reportFcmToken success.  ${ SdkLoginInfo.instance.userId}")
            }
        }

    }
}
