/*
 * Connects the shared channel interfaces to the Huawei HMS and AppGallery Connect SDKs. It covers
 * app-level setup, forwarding of Activity lifecycle events, sign-in through a dialog where the
 * user picks a provider, purchases with a server-side delivery notice, and a floating-ball menu
 * for switching and linking accounts. initApplication must run first. initialize comes next, and
 * its success creates the buoy client, registers the token listener and sets up the float-ball
 * manager. login then stores the callback that the token listener and signIn both report to. Most
 * calls record the Activity in currentActivity, which the float-ball callbacks use for resources
 * and dialogs.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IApplication
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.comm.internal.feature.IFloatBall
import cn.evmevex.eyuancomm.comm.internal.feature.ILifeCycle
import cn.evmevex.eyuancomm.comm.network.SdkRequest
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.widget.ScaleLoadingDialog
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatBall
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatBallMenu
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatCenterServiceManager
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatFeature
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import com.huawei.agconnect.AGCRoutePolicy
import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.agconnect.api.AGConnectApi
import com.huawei.agconnect.auth.AGConnectAuth
import com.huawei.agconnect.auth.SignInResult
import com.huawei.hmf.tasks.Task
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsInstance
import com.huawei.hms.analytics.HiAnalyticsTools
import com.huawei.hms.api.HuaweiMobileServicesUtil
import com.huawei.hms.common.ApiException
import com.huawei.hms.jos.AppParams
import com.huawei.hms.jos.JosApps
import com.huawei.hms.jos.games.Games
import com.huawei.hms.jos.games.buoy.BuoyClient
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.utils.ResourceLoaderUtil
import org.json.JSONObject

class ChannelSdkHuawei : IFeature, IApplication, ILifeCycle, IFloatBall {

    /**
     * Stays null until initialize succeeds. Until then the ?. calls in onResume and onPause do
     * nothing.
     */
    private var buoyClient: BuoyClient? = null
    /**
     * Set in initApplication. logout and signIn read it, so they need initApplication to have run
     * first.
     */
    private lateinit var analytics: HiAnalyticsInstance
    private var loginDialog: LoginDialog? = null
    private var linkDialog: LinkDialog? = null
    /**
     * Set by initialize and passed to every LoginDialog and LinkDialog built afterwards.
     */
    private var isLandscape = false
    private var loadingDialog: ScaleLoadingDialog? = null
    /**
     * Replaced when signIn runs init again after status 7400. Only the latest task is kept.
     */
    private lateinit var initTask: Task<Void>
    /**
     * Stays -1 until a sign-in succeeds, then holds the provider type used (1, 2 or 8). The link
     * menu uses it to hide that provider's button.
     */
    private var loginType = -1
    private var tokenListenerAdded = false
    /**
     * Set by onFloatBallLogout. The menu's switch item calls it, so onFloatBallLogout must run
     * before that item is tapped.
     */
    private lateinit var floatBallLogout: ICallback

    // Activity
    private lateinit var currentActivity: Activity
    override fun onStart(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onStart()
    }

    override fun onRestart(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onRestart()
    }

    override fun onResume(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onResume()
        // Shows the buoy window and attaches the float manager here, and onPause reverses both.
        // The overlays are therefore present only while an Activity is resumed.
        buoyClient?.showFloatWindow()
        FloatCenterServiceManager.getInstance().attach()
    }

    override fun onPause(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onPause()
        buoyClient?.hideFloatWindow()
        FloatCenterServiceManager.getInstance().detach()
    }

    override fun onStop(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onStop()
    }

    override fun onDestroy(activity: Activity) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onDestroy()
        // Releases the float manager on every destroyed Activity, not only the last one.
        FloatCenterServiceManager.getInstance().release()
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onNewIntent(intent)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        currentActivity = activity
        AGConnectApi.getInstance().activityLifecycle().onActivityResult(requestCode, resultCode, data)
        // Every result goes to both the AGConnect lifecycle and the in-app pay helper. No
        // requestCode is filtered here.
        HuaweiInAppPay.instance.onActivityResult(activity, requestCode, resultCode, data)
    }

    // Feature
    override fun getChannelName(): String {
        return "huawei"
    }

    override fun getChannelVersion(): String {
        return "6.3.0.301"
    }

    /**
     * Shows loading, then starts the payment. Pay codes 0 and 1 send the order JSON to the server.
     * A server answer of 1 or 2 counts as delivered. Any other pay or server code ends with -1 and
     * hides the loading dialog.
     */
    override fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        currentActivity = activity
        showLoading(activity)
        HuaweiInAppPay.instance.pay(activity, chargeInfo, object : HuaweiInAppPay.ResultCallback {
            override fun onResult(code: Int, result: String) {
                if (code == 0 || code == 1) {
                    // 通知发货
                    val obj = JSONObject(result)
                    SdkRequest.getInstance().notifyOrder(activity, obj) { info ->
                        if (info.code == 1 || info.code == 2) {
                            // Pay code 0 finishes the flow with 0. Pay code 1 instead queries
                            // product info again, so the loading dialog stays up and callback is
                            // not called here. For example, pay 1 followed by server 2 leads into
                            // queryProductInfo.
                            if (code == 0) {
                                dismissLoading()
                                Logger.d("支付流程完成")
                                callback.onResult(0, "支付流程完成")
                            } else {
                                // 重新消耗
                                Logger.d("重新消耗成功，继续发起支付")
                                HuaweiInAppPay.instance.queryProductInfo(activity, chargeInfo)
                            }
                        } else {
                            dismissLoading()
                            Logger.d("通知发货发生异常")
                            callback.onResult(-1, "通知发货发生异常")
                        }
                    }
                } else {
                    dismissLoading()
                    Logger.d("支付发生异常")
                    callback.onResult(-1, "支付发生异常")
                }
            }
        })
    }

    /**
     * Always false, so the caller gets no exit screen from this channel.
     */
    override fun hasExitView(activity: Activity): Boolean {
        currentActivity = activity
        // 是否有退出游戏的界面
        return false
    }


    override fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        currentActivity = activity
        this.isLandscape = isLandscape
        // Set before init is called.
        ResourceLoaderUtil.setmContext(activity)
        // Init runs asynchronously. Everything that needs the SDK ready is placed in the success
        // listener below.
        initTask = JosApps.getJosAppsClient(activity).init(AppParams(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME) {})
        initTask.addOnSuccessListener {
            // The lifecycle onCreate is forwarded only after init succeeds, using the Activity
            // given to initialize.
            AGConnectApi.getInstance().activityLifecycle().onCreate(activity)
            buoyClient = Games.getBuoyClient(activity)
            // Fires on every token change. An empty token, as after signOut, is skipped, so
            // loginCallback only ever receives a non-empty access_token wrapped in JSON. Added on
            // the first successful init only, as another would report each sign-in once more.
            if (!tokenListenerAdded) {
                tokenListenerAdded = true
                AGConnectAuth.getInstance().addTokenListener { tokenSnapshot ->
                    if (TextUtils.isEmpty(tokenSnapshot.token)) return@addTokenListener
                    val obj = JSONObject()
                    obj.put("access_token", tokenSnapshot.token)
                    loginCallback.onResult(0, obj.toString())
                }
            }
            // floatBallCallback is passed here. Its menu and ball image come from that object.
            FloatCenterServiceManager.getInstance().init(activity, isLandscape, floatBallCallback)
            Logger.d("华为SDK初始化成功")
            callback.onResult(0, "华为SDK初始化成功")
        }.addOnFailureListener { e ->
            Logger.d("华为SDK初始化失败, " + e.message)
            // Status codes 7002, 7400 and 7401 only change the log line. Every failure reports -1
            // to callback.
            if (e is ApiException) {
                when (e.statusCode) {
                    7002 -> Logger.e("Network error")
                    7400 -> Logger.e("has reject the protocol")
                    7401 -> Logger.e("has reject the protocol")
                }
            }
            callback.onResult(-1, "华为SDK初始化失败")
        }.addOnCompleteListener {
            Logger.d("OnComplete")
        }
    }


    /**
     * The login result does not come from this method or from signIn's success listener. It
     * reaches loginCallback through the token listener once a non-empty token arrives. Because
     * loginCallback is lateinit, login must set it before any such token change.
     */
    override fun login(activity: Activity, callback: ICallback) {
        currentActivity = activity
        loginCallback = callback
        // Signs out first so that a fresh sign-in produces a new token. The empty token from
        // signOut is skipped by the listener.
        AGConnectAuth.getInstance().signOut()
        // Only one LoginDialog exists at a time. The old one is dismissed before a new one is
        // built.
        if (loginDialog != null) {
            loginDialog!!.dismiss()
            loginDialog = null
        }
        loginDialog = LoginDialog(activity, isLandscape)
        val ivHw = loginDialog!!.ivHw
        // Each provider button turns itself off for 1000 ms after a tap, so quick repeated taps
        // start only one signIn. The types are 1 for this button, 8 for ivGoogle and 2 for
        // ivFacebook.
        ivHw.setOnClickListener {
            ivHw.isClickable = false
            signIn(activity, 1)
            ivHw.postDelayed({
                ivHw.isClickable = true
            }, 1000)
        }
        val ivGoogle = loginDialog!!.ivGoogle
        ivGoogle.setOnClickListener {
            ivGoogle.isClickable = false
            signIn(activity, 8)
            ivGoogle.postDelayed({
                ivGoogle.isClickable = true
            }, 1000)
        }
        val ivFacebook = loginDialog!!.ivFacebook
        ivFacebook.setOnClickListener {
            ivFacebook.isClickable = false
            signIn(activity, 2)
            ivFacebook.postDelayed({
                ivFacebook.isClickable = true
            }, 1000)
        }
        loginDialog!!.show()
    }

    override fun logout(activity: Activity, callback: ICallback) {
        currentActivity = activity
        AGConnectAuth.getInstance().signOut()
        // Logs the sign-out event and reports success at once, without waiting for any SDK result.
        analytics.onEvent("\$SignOut", null)
        FloatCenterServiceManager.getInstance().detach()
        // 执行登出操作成功后调用
        callback.onResult(0, "用户登出成功")
    }


    // ########### IApplication ###########
    override fun initApplication(application: Application) {
        // Runs from Application setup, before any Activity method. analytics is lateinit, so
        // logout and signIn need this to have run first.
        HuaweiMobileServicesUtil.setApplication(application)
        val builder = AGConnectOptionsBuilder()
        builder.setRoutePolicy(AGCRoutePolicy.SINGAPORE)
        // open throws IOException if the agconnect-services.json asset is missing. The options
        // must be built before AGConnectInstance.initialize reads them.
        builder.setInputStream(application.assets.open("agconnect-services.json"))
        AGConnectInstance.initialize(application, builder)
        // Analytics logging is turned on before the instance is fetched.
        HiAnalyticsTools.enableLog()
        analytics = HiAnalytics.getInstance(application)
    }

    override fun attachBaseContext(application: Application, context: Context) {
    }


    /**
     * Shows loading, then signs in with the given provider type. On success it closes the loading
     * dialog and the login dialog, logs a sign-in event and records loginType.
     */
    private fun signIn(activity: Activity, type: Int) {
        showLoading(activity)
        AGConnectAuth.getInstance().signIn(activity, type)
            .addOnSuccessListener { signInResult: SignInResult? ->
                dismissLoading()
                loginDialog?.let {
                    it.dismiss()
                    loginDialog = null
                }

                // Maps type to the analytics channel name: 1 to huawei, 2 to facebook, 8 to
                // google. Any other type gives "".
                val param = when (type) {
                    1 -> {
                        "huawei"
                    }
                    2 -> {
                        "facebook"
                    }
                    8 -> {
                        "google"
                    }
                    else -> ""
                }
                val bundle = Bundle()
                bundle.putString("\$LoanChannel", param)
                analytics.onEvent("\$SignIn", bundle)
                // Set only on success. A failed sign-in leaves the previous value.
                loginType = type
            }
            .addOnFailureListener { e ->
                Logger.e(e.localizedMessage)
                // Only an ApiException with status 7400 leads to a retry. Every other error,
                // including non-API exceptions, reports -1 to loginCallback.
                if (e is ApiException) {
                    val status = e.statusCode
                    // After 7400, init is run again and, once it succeeds, the same sign-in is
                    // retried; a failed init ends the login. The retry's showLoading replaces the
                    // current loading dialog.
                    if (status == 7400) {
                        // has reject the official protocol
                        // reInit
                        Logger.e("reInit...")
                        initTask = JosApps.getJosAppsClient(activity).init(AppParams(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME))
                        initTask.addOnSuccessListener {
                            signIn(activity, type)
                        }.addOnFailureListener {
                            dismissLoading()
                            loginCallback.onResult(-1, "登录失败")
                        }
                    } else {
                        dismissLoading()
                        loginCallback.onResult(-1, "登录失败")
                    }
                } else {
                    dismissLoading()
                    loginCallback.onResult(-1, "登录失败")
                }
            }
    }

    /**
     * Links the signed-in user to a second provider. On success a toast is shown and the link
     * dialog closes. On failure that provider type is unlinked and the dialog stays open, so the
     * user can try again.
     */
    private fun linkAccount(activity: Activity, type: Int) {
        AGConnectAuth.getInstance().currentUser.link(activity, type)
            .addOnSuccessListener { signInResult: SignInResult? ->
                ToastUtils.toastInfo(activity, "Account linked successfully")
                Logger.d("账号关联成功")
                linkDialog?.let {
                    it.dismiss()
                    linkDialog = null
                }
            }
            .addOnFailureListener { e ->
                AGConnectAuth.getInstance().currentUser.unlink(type)
                ToastUtils.toastInfo(activity, "Account linking failed，" + e.localizedMessage)
                Logger.d("账号关联失败, " + e.localizedMessage)
            }
    }

    /**
     * Only detaches the float manager. The buoy window is left alone.
     */
    override fun hideFloatBall(activity: Activity) {
        FloatCenterServiceManager.getInstance().detach()
    }

    override fun showFloatBall(activity: Activity) {
        FloatCenterServiceManager.getInstance().attach()
    }

    /**
     * Stores the callback for the float menu's switch item. A later call replaces the earlier one.
     */
    override fun onFloatBallLogout(callback: ICallback) {
        floatBallLogout = callback
    }

    override fun openExitView(activity: Activity, callback: ICallback) {
        currentActivity = activity
    }


    //#############

    private fun dismissLoading() {
        // Safe to call when nothing is showing. It only clears the field after dismissing.
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }

    /**
     * Keeps at most one loading dialog. Calls in a row, such as signIn retried after 7400, replace
     * the dialog rather than stacking new ones.
     */
    private fun showLoading(context: Context) {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
        loadingDialog = ScaleLoadingDialog(context, "")
        loadingDialog!!.show()
    }

    private lateinit var loginCallback: ICallback


    /**
     * Resolves drawables and builds dialogs through currentActivity. This needs a lifecycle or
     * feature call to have set it before the float ball asks.
     */
    private val floatBallCallback: FloatBall.FloatBallCallback = object : FloatBall.FloatBallCallback {
        override fun onInitMenuData(): List<FloatBallMenu.FloatBallMenuItem> {
            // Builds the menu in a fixed order: switch, link, close.
            val datas: MutableList<FloatBallMenu.FloatBallMenuItem> = ArrayList()
            datas.add(FloatBallMenu.FloatBallMenuItem(FloatFeature.FEATURE_SWITCH))
            datas.add(FloatBallMenu.FloatBallMenuItem(FloatFeature.FEATURE_LINK))
            datas.add(FloatBallMenu.FloatBallMenuItem(FloatFeature.FEATURE_CLOSE))
            return datas
        }

        // A hidden ball is drawn at 0.8 alpha with an image for the side it sits on. A visible
        // ball is drawn at full alpha with the main image. For example, isHide true with
        // isLeftLocation false gives the right-side image at 0.8.
        override fun onUpdateBallView(ballView: ImageView, isLeftLocation: Boolean, isHide: Boolean) {
            var res: Int
            if (isHide) {
                ballView.alpha = 0.8f
                res = if (isLeftLocation) {
                    ResUtils.getResId(currentActivity, "yyxx_float_logo_left_img", "drawable")
                } else {
                    ResUtils.getResId(currentActivity, "yyxx_float_logo_right_img", "drawable")
                }
            } else {
                ballView.alpha = 1f
                res = ResUtils.getResId(currentActivity, "yyxx_float_logo_img", "drawable")
            }
            ballView.setBackgroundResource(res)
        }

        override fun onDismissMenu(ball: FloatBall) {
            ball.dismissMenu()
        }

        override fun onMenuItemClick(ball: FloatBall, item: FloatBallMenu.FloatBallMenuItem, pos: Int) {
            when (item.type) {
                FloatFeature.FEATURE_SWITCH -> {
                    // Hands the switch over to the game through floatBallLogout with code 0 and
                    // detaches the ball. It does not sign out here.
                    floatBallLogout.onResult(0, "浮标切换账号")
                    FloatCenterServiceManager.getInstance().detach()
                }
                FloatFeature.FEATURE_LINK -> {
                    // A new LinkDialog is built on every tap after any old one is dismissed.
                    if (linkDialog != null) {
                        linkDialog!!.dismiss()
                        linkDialog = null
                    }
                    linkDialog = LinkDialog(currentActivity, isLandscape)
                    if (linkDialog != null) {
                        // Hides the button for the provider already used to sign in. With
                        // loginType -1, no visibility is changed.
                        if (loginType == 1) {
                            linkDialog!!.ivHw.visibility = View.GONE
                            linkDialog!!.ivGoogle.visibility = View.VISIBLE
                            linkDialog!!.ivFacebook.visibility = View.VISIBLE
                        } else if (loginType == 2) {
                            linkDialog!!.ivHw.visibility = View.VISIBLE
                            linkDialog!!.ivGoogle.visibility = View.VISIBLE
                            linkDialog!!.ivFacebook.visibility = View.GONE
                        } else if (loginType == 8) {
                            linkDialog!!.ivHw.visibility = View.VISIBLE
                            linkDialog!!.ivGoogle.visibility = View.GONE
                            linkDialog!!.ivFacebook.visibility = View.VISIBLE
                        }
                        val ivClose = linkDialog!!.ivClose
                        // The close button dismisses the dialog. Like the provider buttons, it
                        // turns itself off for 1000 ms after a tap.
                        ivClose.setOnClickListener {
                            ivClose.isClickable = false
                            if (linkDialog != null) {
                                linkDialog!!.dismiss()
                                linkDialog = null
                            }
                            ivClose.postDelayed({
                                ivClose.isClickable = true
                            }, 1000)
                        }
                        val ivHw = linkDialog!!.ivHw
                        // The link buttons use the same provider types as login: 1 for this
                        // button, 8 for ivGoogle and 2 for ivFacebook. Each calls linkAccount with
                        // currentActivity at the moment of the tap.
                        ivHw.setOnClickListener {
                            ivHw.isClickable = false
                            linkAccount(currentActivity, 1)
                            ivHw.postDelayed({
                                ivHw.isClickable = true
                            }, 1000)
                        }
                        val ivGoogle = linkDialog!!.ivGoogle
                        ivGoogle.setOnClickListener {
                            ivGoogle.isClickable = false
                            linkAccount(currentActivity, 8)
                            ivGoogle.postDelayed({
                                ivGoogle.isClickable = true
                            }, 1000)
                        }
                        val ivFacebook = linkDialog!!.ivFacebook
                        ivFacebook.setOnClickListener {
                            ivFacebook.isClickable = false
                            linkAccount(currentActivity, 2)
                            ivFacebook.postDelayed({
                                ivFacebook.isClickable = true
                            }, 1000)
                        }
                        linkDialog!!.show()
                    }
                }
                // Only closes the menu and leaves the ball attached.
                FloatFeature.FEATURE_CLOSE -> ball.dismissMenu()
            }
        }

    }

}
