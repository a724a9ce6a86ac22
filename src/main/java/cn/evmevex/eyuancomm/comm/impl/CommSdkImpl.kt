/*
 * Bridges a game to a channel SDK whose methods are called by name through ReflectiveProxy, and
 * adds device id resolution, server initialization, login verification, order creation and event
 * tracking around those calls. attachBaseContext sets up logging and storage and starts the device
 * id lookup. initialize waits for that id, runs the channel's initialize and then the server init
 * request. Only a server code of 1 sets the initialized flag that gates login, charge and role
 * calls. Login and role data go into the shared SdkLoginInfo singleton, and ids are cached in MMKV
 * deviceKV and pushed to CommSdkDrive common params.
 */
package cn.evmevex.eyuancomm.comm.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import cn.evmevex.datapoint.DataPoint
import cn.evmevex.datapoint.EventData
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.network.Host
import cn.evmevex.eyuancomm.comm.network.SdkRequest
import cn.evmevex.eyuancomm.comm.trace.TraceEventManager
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.eyuancomm.comm.widget.ScaleLoadingDialog
import cn.evmevex.support.BeanUtils
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.device.DeviceInfoUtils
import cn.evmevex.support.gaid.GAIDUtils
import com.adjust.sdk.Adjust
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import org.json.JSONException
import org.json.JSONObject

internal class CommSdkImpl(context: Context) {
    /**
     * This class only tests this value for null; while it is null, every guarded public call logs
     * and returns early.
     */
    private var sdkProxy: Any? = null

    companion object {
        /**
         * Held in the companion, so all instances share the orientation from the most recent
         * initialize call.
         */
        private var landscape: Boolean = false
    }

    /**
     * Called after a successful login verification. It passes no callback to the guards, so a
     * missing proxy or failed init is only logged.
     */
    private fun showFloatBall(activity: Activity) {
        if (isProxyUnavailable("showFloatBall")) {
            return
        }
        if (isNotInitialized("showFloatBall")) {
            return
        }
        ReflectiveProxy.callMethod("showFloatBall", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    /**
     * Does nothing when no loading dialog is showing. Clearing the field lets showLoadingDialog
     * start fresh.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
    }

    /**
     * Becomes true only when the server init request answers with code 1. isNotInitialized reads
     * it to reject most calls before then.
     */
    private var initialized = false
    private var channelId: String = ""
    private var loadingDialog: ScaleLoadingDialog? = null
    private var progressDialog: ScaleLoadingDialog? = null

    /**
     * Counts one-second waits. The device id poll in initialize and the aid poll in
     * startInitCommSdk both advance and test this same counter.
     */
    private val retryCount = AtomicInteger()
    /**
     * Set once any device id path has published an id; initialize polls it before going on.
     */
    private val deviceIdReady: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when the aid poll stops, either because Adjust returned an id or because the retry limit
     * was reached.
     */
    private val adidReady: AtomicBoolean = AtomicBoolean(false)
    private var deviceId: String = ""
    /**
     * -1 means no cached id was loaded. The cached values are used only when idType >= 0 and
     * deviceId is non-empty.
     */
    private var idType: Int = -1

    init {
        // channelId must be set before loadSdkProxy runs, because that call passes it to
        // createProxy.
        this.channelId = ParamsUtils.getChannelId(context)
        loadSdkProxy()
    }

    /**
     * Resolves the device id in this order: cached MMKV values, then the Google advertising id,
     * then fallbackDeviceId. Every path pushes device_id and id_type to the common params and to
     * DataPoint. Only the non-cached paths write MMKV. MMKVManager and DataPoint must be set up
     * first, as attachBaseContext does.
     */
    private fun initDeviceId(application: Application) {
        // Both keys must exist. Otherwise idType stays -1 and the lookup moves on to the
        // advertising id.
        if (MMKVManager.getInstance().deviceKV.containsKey("id_type") && MMKVManager.getInstance().deviceKV.containsKey("device_id")) {
            idType = MMKVManager.getInstance().deviceKV.decodeInt("id_type", -1)
            deviceId = MMKVManager.getInstance().deviceKV.decodeString("device_id", "")
        }

        if (idType >= 0 && !TextUtils.isEmpty(deviceId)) {
            Logger.i("使用缓存的设备id，id_type: $idType, device_id: $deviceId")

            CommSdkDrive.getInstance().setCommParam("device_id", deviceId)
            CommSdkDrive.getInstance().setCommParam("id_type", idType.toString())

            DataPoint.getInstance()
                .onDeviceIdRead(application, idType, deviceId)

            deviceIdReady.compareAndSet(false, true)
        } else {
            // The answer arrives in a callback, so deviceIdReady may still be false when this
            // method returns; initialize polls for it.
            GAIDUtils.initGoogleAdId(application) { code, result ->
                if (code == 0) {
                    // An empty id, or one equal to this fixed value, is treated as unusable and
                    // sends control to fallbackDeviceId.
                    if (!TextUtils.isEmpty(GAIDUtils.getGoogleAdid()) && GAIDUtils.getGoogleAdid() != "00000000-0000-0000-0000-000000000000") {
                        Logger.i("谷歌框架可以访问，请求gaid")

                        CommSdkDrive.getInstance().setCommParam("device_id", GAIDUtils.getGoogleAdid())
                        CommSdkDrive.getInstance().setCommParam("id_type", "0")

                        DataPoint.getInstance()
                            .onDeviceIdRead(application, 0, GAIDUtils.getGoogleAdid())

                        MMKVManager.getInstance().deviceKV.encode("device_id", GAIDUtils.getGoogleAdid())
                        MMKVManager.getInstance().deviceKV.encode("id_type", 0)

                        deviceIdReady.compareAndSet(false, true)
                    } else {
                        Logger.i("谷歌框架可以访问，gaid被限制跟踪，即将使用device_id替代")
                        fallbackDeviceId(application)
                    }
                } else {
                    Logger.e("谷歌框架不可访问，即将使用device_id替代")
                    fallbackDeviceId(application)
                }
            }
        }
    }

    /**
     * Like the other two paths, this marks the id ready, so initialize does not wait for it.
     */
    private fun fallbackDeviceId(application: Application) {
        // id_type 1 goes with the Android id and 4 with an id from ParamsUtils.simulateDeviceId.
        // Both are persisted, so the next launch takes the cached path.
        val deviceId = DeviceInfoUtils.getAndroidDeviceId(application)
        Logger.d("获取gaid失败,使用android id替代 $deviceId")

        // An empty Android id, or one equal to this fixed value, is replaced by a simulated id.
        if (!TextUtils.isEmpty(deviceId) && deviceId != "0000000000000000") {
            CommSdkDrive.getInstance().setCommParam("device_id", deviceId)
            CommSdkDrive.getInstance().setCommParam("id_type", "1")

            DataPoint.getInstance()
                .onDeviceIdRead(application, 1, deviceId)

            MMKVManager.getInstance().deviceKV.encode("device_id", deviceId)
            MMKVManager.getInstance().deviceKV.encode("id_type", 1)
        } else {
            val simulateId = ParamsUtils.simulateDeviceId()
            CommSdkDrive.getInstance().setCommParam("device_id", simulateId)
            CommSdkDrive.getInstance().setCommParam("id_type", "4")

            DataPoint.getInstance()
                .onDeviceIdRead(application, 4, simulateId)

            MMKVManager.getInstance().deviceKV.encode("device_id", simulateId)
            MMKVManager.getInstance().deviceKV.encode("id_type", 4)
        }
        deviceIdReady.compareAndSet(false, true)
    }


    /**
     * Creates the proxy at most once and returns the stored value after that. The value stays null
     * if creation yielded null, so later calls try again.
     */
    private fun loadSdkProxy(): Any? {
        if (null == sdkProxy) {
            sdkProxy = ReflectiveProxy.createProxy(this.channelId)
        }
        return sdkProxy
    }

    /**
     * Has no proxy guard, so the channel's initApplication is requested even if the proxy could
     * not be created.
     */
    fun initApplication(application: Application) {
        if (null == sdkProxy) {
            sdkProxy = loadSdkProxy()
        }

        // 优先初始化事件分发管理器
        TraceEventManager.instance.initialize(application)

        ReflectiveProxy.callMethod("initApplication", arrayOf(Application::class.java), arrayOf<Any>(application))
    }

    /**
     * Must run before initialize, because it starts the device id lookup whose readiness
     * initialize waits for. Logger, CommSdkDrive and MMKV are set up before initDeviceId, which
     * uses them.
     */
    fun attachBaseContext(application: Application, baseContext: Context) {
        if (null == sdkProxy) {
            sdkProxy = loadSdkProxy()
        }

        Logger.initZap(application)

        CommSdkDrive.getInstance().initSdkDrive(application)

        MMKVManager.getInstance().init(application)

        // DataPoint is installed before initDeviceId reports the id to it. The install result is
        // only logged.
        DataPoint.getInstance().install(application) { code, result ->
            Logger.d(result)
        }
        initDeviceId(application)

        Host.initHostModel(application)

        ReflectiveProxy.callMethod(
            "attachBaseContext", arrayOf(Application::class.java, Context::class.java),
            arrayOf<Any>(application, baseContext)
        )
    }

    /**
     * Checks run in this order: proxy, GCP code, game code, then the repeat check. The screen, aid
     * and firebase_id params are set before the repeat check, so a second call still refreshes
     * them but answers -1.
     */
    fun initialize(activity: Activity, landscape: Boolean, callback: ICallback) {
        Logger.i("EYuanCommSdk initialize ...")
        CommSdkImpl.landscape = landscape

        if (isProxyUnavailable("initialize", callback)) {
            return
        }

        if (TextUtils.isEmpty(ParamsUtils.getGcpCode(activity))) {
            Logger.e("初始化失败，参数异常，请检查yyxx_comm.properties中YYXX_GCP_CODE的值")
            callback.onResult(-1, "初始化失败，参数异常，请检查yyxx_comm.properties中YYXX_GCP_CODE的值")
            return
        }

        if (TextUtils.isEmpty(ParamsUtils.getGameCode(activity))) {
            Logger.e("初始化失败，参数异常，请检查yyxx_comm.properties中YYXX_GAME_CODE的值")
            callback.onResult(-1, "初始化失败，参数异常，请检查yyxx_comm.properties中YYXX_GAME_CODE的值")
            return
        }

        var resolution = DensityUtils.getResolutionByFullScreen(activity)

        CommSdkDrive.getInstance().setCommParam("screen", resolution)

        // aid and firebase_id are applied from the cache only when present. The aid is cached by
        // startInitCommSdk and onResume.
        val aid = MMKVManager.getInstance().deviceKV.decodeString("aid", "")

        if (!TextUtils.isEmpty(aid)) {
            CommSdkDrive.getInstance().setCommParam("aid", aid)
        }

        val firebaseId = MMKVManager.getInstance().deviceKV.decodeString("firebase_id", "")

        if (!TextUtils.isEmpty(firebaseId)) {
            CommSdkDrive.getInstance().setCommParam("firebase_id", firebaseId)
        }

        if (initialized) {
            Logger.e("Sdk初始化已经执行，拦截此次调用")
            callback.onResult(-1, "Sdk初始化已经执行")
            return
        }
        // The dialog stays up until the server init request answers; startInitCommSdk dismisses it
        // there.
        showLoadingDialog(activity)

        if (deviceIdReady.get()) {
            Logger.i("读取ids成功，开始初始化...")
            doInitialize(activity, landscape, callback)
        } else {
            Logger.e("还未读取到ids，将延迟初始化")
            // Polls on the main dispatcher once per second. Example with the counter at 0: five
            // misses take about 5 s, the sixth pass forces the Android id with id_type 1 and sets
            // the flag, and the next pass breaks out of the loop.
            flow<Unit> {
                while (true) {
                    if (deviceIdReady.get()) {
                        break
                    } else {
                        if (retryCount.get() < 5) {
                            Logger.d("还未读取到ids，延迟1s初始化")
                            delay(1000)
                            retryCount.getAndIncrement()
                        } else {
                            Logger.d("获取广告id失败，使用android id替代")

                            CommSdkDrive.getInstance().setCommParam("device_id", DeviceInfoUtils.getAndroidDeviceId(activity))
                            CommSdkDrive.getInstance().setCommParam("id_type", "1")

                            DataPoint.getInstance()
                                .onDeviceIdRead(activity, 1, DeviceInfoUtils.getAndroidDeviceId(activity))

                            MMKVManager.getInstance().deviceKV.encode("device_id", DeviceInfoUtils.getAndroidDeviceId(activity))
                            MMKVManager.getInstance().deviceKV.encode("id_type", 1)

                            deviceIdReady.compareAndSet(false, true)
                        }
                    }
                }
            }.onCompletion {
                // onCompletion runs after the loop exits, so doInitialize follows whether the id
                // arrived in time or was forced.
                Logger.e("读取到ids，共延迟${retryCount}s初始化接口，将进行初始化...")
                doInitialize(activity, landscape, callback)
            }.launchIn(CoroutineScope(Dispatchers.Main))
        }
    }

    /**
     * landscape is passed with Boolean::class.java, which is the primitive boolean type, so the
     * channel method must declare that signature. The channel's result code is ignored:
     * startInitCommSdk runs on any answer.
     */
    private fun doInitialize(activity: Activity, landscape: Boolean, callback: ICallback) {
        val initCallback = object : ICallback {
            override fun onResult(code: Int, result: String) {
                startInitCommSdk(activity, callback)
            }
        }

        ReflectiveProxy.callMethod(
            "initialize", arrayOf(
                Activity::class.java, Boolean::class.java, ICallback::class.java
            ), arrayOf<Any>(activity, landscape, initCallback)
        )
    }

    /**
     * Sends the server init request and answers the caller only from that first reply. If no aid
     * is cached, it also polls Adjust, stores the aid and sends the init request a second time.
     */
    private fun startInitCommSdk(activity: Activity, callback: ICallback) {
        SdkRequest.getInstance().initSdk(activity, "") { result ->
            dismissLoadingDialog()

            // Empty data answers -1, leaves initialized unchanged and installs no config.
            if (TextUtils.isEmpty(result.data)) {
                callback.onResult(-1, "Sdk初始化失败")
                return@initSdk
            }

            // Set before the config step, so installConfig below runs even when the code is not 1.
            initialized = result.code == 1

            // Non-empty data must be a JSON object; the JSONObject constructor throws
            // JSONException otherwise.
            val jsonObject = JSONObject(result.data)

            // self_config is handed to the channel as a raw string through installConfig.
            if (JsonUtils.hasJsonKey(jsonObject, "self_config")) {
                val selfConfig = jsonObject.getString("self_config")

                ReflectiveProxy.callMethod(
                    "installConfig", arrayOf(
                        Activity::class.java, String::class.java
                    ), arrayOf<Any>(activity, selfConfig)
                )
            }

            if (initialized) {
                callback.onResult(0, "Sdk初始化成功")
            } else {
                callback.onResult(-1, "Sdk初始化失败")
            }
        }

        // Skipped when an aid is already cached; initialize has already put that aid into the
        // common params.
        if (TextUtils.isEmpty(MMKVManager.getInstance().deviceKV.decodeString("aid", ""))) {
            flow<Unit> {
                // Checks Adjust.getAdid once a second until it is non-empty or retryCount reaches
                // 12. At the limit it sets adidReady and exits whether or not an id arrived.
                while (true) {
                    if (adidReady.get()) {
                        break
                    } else if (retryCount.get() < 12) {
                        if (!TextUtils.isEmpty(Adjust.getAdid())) {
                            adidReady.compareAndSet(false, true)
                            Logger.d("已经读到aid:${Adjust.getAdid()}")
                            break
                        } else {
                            delay(1000)
                            Logger.d("还未读取到aid,延迟${retryCount.get()}初始化")
                            retryCount.getAndIncrement()
                        }
                    } else {
                        if (TextUtils.isEmpty(Adjust.getAdid())) {
                            Logger.d("未读取到aid,可能aid为空")
                        } else {
                            Logger.d("延迟12秒,已经读到aid:${Adjust.getAdid()}")
                        }
                        adidReady.compareAndSet(false, true)
                    }
                }
            }.onCompletion {
                // Reads the adid again after the loop, so an id that appears only at the limit is
                // still stored. The second initSdk result is only logged.
                val aid = Adjust.getAdid()

                if (!TextUtils.isEmpty(aid)) {
                    MMKVManager.getInstance().deviceKV.encode("aid", aid)

                    CommSdkDrive.getInstance().setCommParam("aid", aid)

                    SdkRequest.getInstance().initSdk(activity, "") { result ->
                        Logger.i("二次上报初始化接口,aid:$aid")
                    }
                } else {
                    Logger.i("aid为空，不做任何操作")
                }
            }.launchIn(CoroutineScope(Dispatchers.Main))
        }
    }

    /**
     * Dismisses any earlier dialog first, so only one loading dialog is tracked at a time.
     */
    private fun showLoadingDialog(context: Context) {
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
        loadingDialog = ScaleLoadingDialog(context, "")
        loadingDialog?.show()
    }

    /**
     * Both guards get the caller's callback, so failures answer -1. On success the callback goes
     * straight to the channel.
     */
    fun setOnFloatBallLogout(callback: ICallback) {
        if (isProxyUnavailable("setOnFloatBallLogout", callback)) {
            return
        }
        if (isNotInitialized("setOnFloatBallLogout", callback)) {
            return
        }
        ReflectiveProxy.callMethod("setOnFloatBallLogout", arrayOf(ICallback::class.java), arrayOf<Any>(callback))
    }

    /**
     * The guards get no callback here, so when the proxy is missing or init has not succeeded, the
     * caller's callback is never invoked.
     */
    fun openExitView(activity: Activity, callback: ICallback) {
        if (isProxyUnavailable("openExitView")) {
            return
        }
        if (isNotInitialized("openExitView")) {
            return
        }
        ReflectiveProxy.callMethod(
            "openExitView", arrayOf(
                Activity::class.java, ICallback::class.java
            ), arrayOf<Any>(activity, callback)
        )
    }

    /**
     * Returns false before init succeeds. After that, the channel's return value is cast to
     * Boolean, which throws if it is null or of another type.
     */
    fun hasExitView(activity: Activity): Boolean {
        if (isProxyUnavailable("hasExitView")) {
            return false
        }
        if (isNotInitialized("hasExitView")) {
            return false
        }
        return ReflectiveProxy.invokeMethod(
            "hasExitView", arrayOf(Activity::class.java), arrayOf<Any>(activity)
        ) as Boolean
    }

    /**
     * Lifecycle hooks check only the proxy, not initialized, so they reach the channel before init
     * succeeds.
     */
    fun onResume(activity: Activity) {
        if (isProxyUnavailable("onResume")) {
            return
        }
        TraceEventManager.instance.dispatchResume(activity)
        ReflectiveProxy.callMethod("onResume", arrayOf(Activity::class.java), arrayOf<Any>(activity))

        // On every resume with a non-empty Adjust adid, this stores the aid, updates the common
        // param and sends another init request whose result is only logged.
        val aid = Adjust.getAdid()

        if (!TextUtils.isEmpty(aid)) {
            MMKVManager.getInstance().deviceKV.encode("aid", aid)

            CommSdkDrive.getInstance().setCommParam("aid", aid)

            SdkRequest.getInstance().initSdk(activity, "") { result ->
                Logger.i("onResume接口赋值aid:$aid")
            }
        }
    }

    fun onPause(activity: Activity) {
        if (isProxyUnavailable("onPause")) {
            return
        }
        TraceEventManager.instance.dispatchPause(activity)
        ReflectiveProxy.callMethod("onPause", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    fun onStart(activity: Activity) {
        if (isProxyUnavailable("onStart")) {
            return
        }
        ReflectiveProxy.callMethod("onStart", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    fun onStop(activity: Activity) {
        if (isProxyUnavailable("onStop")) {
            return
        }
        ReflectiveProxy.callMethod("onStop", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    fun onRestart(activity: Activity) {
        if (isProxyUnavailable("onRestart")) {
            return
        }
        ReflectiveProxy.callMethod("onRestart", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    fun onDestroy(activity: Activity) {
        if (isProxyUnavailable("onDestroy")) {
            return
        }
        // Trace state is cleared before the channel's onDestroy runs.
        TraceEventManager.instance.clearTraces()
        ReflectiveProxy.callMethod("onDestroy", arrayOf(Activity::class.java), arrayOf<Any>(activity))
    }

    /**
     * Int::class.java is the primitive int type. data may be null, so the argument array is typed
     * Any? and the channel must accept a null Intent.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (isProxyUnavailable("onActivityResult")) {
            return
        }
        ReflectiveProxy.callMethod(
            "onActivityResult",
            arrayOf(Activity::class.java, Int::class.java, Int::class.java, Intent::class.java),
            arrayOf(activity, requestCode, resultCode, data)
        )
    }

    fun onNewIntent(activity: Activity, data: Intent?) {
        if (isProxyUnavailable("onNewIntent")) {
            return
        }
        ReflectiveProxy.callMethod(
            "onNewIntent", arrayOf(Activity::class.java, Intent::class.java), arrayOf(activity, data)
        )
    }

    /**
     * Flow: the channel logs in, and on channel code 0 its result string goes to userVerify. Only
     * a verify code of 1 reports success, with SdkLoginInfo as JSON.
     */
    fun login(activity: Activity, callback: ICallback) {
        if (isProxyUnavailable("login", callback)) {
            return
        }
        if (isNotInitialized("login", callback)) {
            return
        }

        val channelCallback = object : ICallback {
            override fun onResult(code: Int, result: String) {
                if (code == 0) {
                    recordEventData(activity, EventData("app_login_success", null))
                    // result is the channel's login payload, passed unchanged to the server.
                    SdkRequest.getInstance().userVerify(activity, result) { verifyResult ->
                        if (verifyResult.code == 1) {
                            if (!TextUtils.isEmpty(verifyResult.data)) {
                                // uid, token and is_reg_user must all be present; getString and
                                // getInt throw JSONException on a missing key.
                                val jsonObject = JSONObject(verifyResult.data)
                                SdkLoginInfo.instance.userId = jsonObject.getString("uid")
                                SdkLoginInfo.instance.token = jsonObject.getString("token")
                                SdkLoginInfo.instance.isRegUser = jsonObject.getInt("is_reg_user") == 1

                                // A registered user gets the register trace before the login
                                // trace.
                                if (SdkLoginInfo.instance.isRegUser) {
                                    TraceEventManager.instance.dispatchRegister(activity)
                                }

                                TraceEventManager.instance.dispatchLogin(activity)

                                queryReportEvents(activity)
                            }
                            // Also runs for verify code 1 with empty data. In that case the JSON
                            // reply carries whatever SdkLoginInfo already held.
                            showFloatBall(activity)

                            callback.onResult(0, SdkLoginInfo.instance.toJsonString())
                        } else {
                            callback.onResult(-1, verifyResult.msg)
                        }
                        // Recorded after either verify outcome, but not when the channel login
                        // itself fails.
                        recordEventData(activity, EventData("app_login_callback", null))
                    }
                } else {
                    callback.onResult(-1, result)
                }
            }
        }

        ReflectiveProxy.callMethod("login", arrayOf(Activity::class.java, ICallback::class.java), arrayOf(activity, channelCallback))
        // Recorded as soon as the channel call returns, whether or not the channel has answered
        // yet.
        recordEventData(activity, EventData("app_show_login_page", null))
    }

    fun logout(activity: Activity, callback: ICallback) {
        if (isProxyUnavailable("logout", callback)) {
            return
        }
        if (isNotInitialized("logout", callback)) {
            return
        }
        // On code 0, LogoutCallback resets SdkLoginInfo before forwarding the result.
        val logoutCallback: ICallback = LogoutCallback(callback)

        ReflectiveProxy.callMethod(
            "logout", arrayOf(Activity::class.java, ICallback::class.java), arrayOf<Any>(activity, logoutCallback)
        )
    }

    /**
     * Asks the server for events tied to the current SdkLoginInfo userId and dispatches each name
     * as an external trace event. Called after login and after a Successfullyshipped trace.
     */
    fun queryReportEvents(context: Context) {
        SdkRequest.getInstance().queryEventReport(
            context,
            SdkLoginInfo.instance.userId
        ) { result ->
            Logger.i("report_event:", result.data)
            // A failed or empty answer carries no events.
            if (TextUtils.isEmpty(result.data)) {
                return@queryEventReport
            }
            val jsonObject = JSONObject(result.data)
            // Without an events key, nothing is dispatched.
            if (JsonUtils.hasJsonKey(jsonObject, "events")) {
                val events = jsonObject.getString("events")
                val eventNames = parseEventList(events)
                for (eventName in eventNames) {
                    val sdkEvent = SdkEvent()
                    sdkEvent.eventName = eventName
                    TraceEventManager.instance.dispatchExtEvent(context, sdkEvent)
                }

            }
        }
    }

    /**
     * Removes every [, ] and double quote, then splits on commas. Example: ["a","b"] gives a and
     * b. Spaces after commas are kept, and [] gives a single empty string.
     */
    private fun parseEventList(eventJson: String): Array<String> {
        return eventJson.replace("\\[".toRegex(), "")
            .replace("]".toRegex(), "")
            .replace("\"".toRegex(), "")
            .split(",").toTypedArray()
    }

    /**
     * Order fields are written to a deep copy, never to the caller's object. A failed copy answers
     * -1 before any dialog or request.
     */
    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        if (isProxyUnavailable("charge", callback)) {
            return
        }
        if (isNotInitialized("charge", callback)) {
            return
        }

        val rechargeInfo = BeanUtils.deepClone(chargeInfo)

        if (rechargeInfo == null) {
            Logger.e("支付失败，支付信息对象拷贝过程异常")
            callback.onResult(-1, "支付失败，支付信息对象拷贝过程异常")
            return
        }

        // When the channel reports code 0, ChargeCallback fires the charge trace with this
        // enriched copy.
        val channelCallback: ICallback = ChargeCallback(activity, rechargeInfo, callback)

        showProgressDialog(activity)

        // The channel is asked to pay only when the order request returns code 1 with non-empty
        // data.
        SdkRequest.getInstance().createOrder(activity, "", rechargeInfo) { result ->
            dismissProgressDialog(activity)
            if (result.code == 1 && !TextUtils.isEmpty(result.data)) {
                val jsonObject = JSONObject(result.data)
                rechargeInfo.orderId =
                    if (JsonUtils.hasJsonKey(jsonObject, "order_id")) {
                        jsonObject.getString("order_id")
                    } else {
                        ""
                    }

                rechargeInfo.channelNotifyUrl =
                    if (JsonUtils.hasJsonKey(jsonObject, "notify_url")) {
                        jsonObject.getString("notify_url")
                    } else {
                        ""
                    }

                // payment defaults to 1 when the key is absent. The string fields default to an
                // empty string.
                rechargeInfo.payment =
                    if (JsonUtils.hasJsonKey(jsonObject, "payment")) {
                        jsonObject.getInt("payment")
                    } else {
                        1
                    }

                rechargeInfo.payment_url =
                    if (JsonUtils.hasJsonKey(jsonObject, "payment_url")) {
                        jsonObject.getString("payment_url")
                    } else {
                        ""
                    }

                ReflectiveProxy.callMethod(
                    "charge",
                    arrayOf(Activity::class.java, SdkChargeInfo::class.java, ICallback::class.java),
                    arrayOf<Any>(activity, rechargeInfo, channelCallback)
                )
            } else {
                // A failed order answers the caller directly, and ChargeCallback is never reached.
                callback.onResult(-1, result.msg)
            }
        }

    }

    /**
     * Uses the same replace-then-show steps as showLoadingDialog, on its own field, so the two
     * dialogs never dismiss each other.
     */
    private fun showProgressDialog(context: Context) {
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
        progressDialog = ScaleLoadingDialog(context, "")
        progressDialog?.show()
    }

    private fun dismissProgressDialog(context: Context) {
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
    }

    /**
     * All three role methods first copy roleInfo into SdkLoginInfo's current role and server
     * fields. roleCreate and roleLauncher also submit role data to the server, whose result is
     * only logged. Of the three, only roleCreate dispatches a trace.
     */
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isProxyUnavailable("roleCreate")) {
            return
        }
        if (isNotInitialized("roleCreate")) {
            return
        }

        SdkLoginInfo.instance.currentRoleId = roleInfo.roleId
        SdkLoginInfo.instance.currentRoleName = roleInfo.roleName
        SdkLoginInfo.instance.currentRoleLevel = roleInfo.roleLevel
        SdkLoginInfo.instance.currentServerId = roleInfo.serverId
        SdkLoginInfo.instance.currentServerName = roleInfo.serverName

        SdkRequest.getInstance().submitRoleData(
            activity, roleInfo, "createRole"
        ) { result ->
            Logger.d(result.toString())
        }

        TraceEventManager.instance.dispatchRoleCreate(activity)

        ReflectiveProxy.callMethod(
            "roleCreate", arrayOf(Activity::class.java, SdkRoleInfo::class.java), arrayOf<Any>(activity, roleInfo)
        )

        recordEventData(activity, EventData("app_create_role", null))
    }

    /**
     * Unlike the other two role methods, this one sends nothing to the server and records no
     * event.
     */
    fun roleLevelUp(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isProxyUnavailable("roleLevelUp")) {
            return
        }
        if (isNotInitialized("roleLevelUp")) {
            return
        }
        SdkLoginInfo.instance.currentRoleId = roleInfo.roleId
        SdkLoginInfo.instance.currentRoleName = roleInfo.roleName
        SdkLoginInfo.instance.currentRoleLevel = roleInfo.roleLevel
        SdkLoginInfo.instance.currentServerId = roleInfo.serverId
        SdkLoginInfo.instance.currentServerName = roleInfo.serverName
        ReflectiveProxy.callMethod(
            "roleLevelUp", arrayOf(Activity::class.java, SdkRoleInfo::class.java), arrayOf<Any>(activity, roleInfo)
        )
    }

    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo) {
        if (isProxyUnavailable("roleLauncher")) {
            return
        }
        if (isNotInitialized("roleLauncher")) {
            return
        }
        SdkLoginInfo.instance.currentRoleId = roleInfo.roleId
        SdkLoginInfo.instance.currentRoleName = roleInfo.roleName
        SdkLoginInfo.instance.currentRoleLevel = roleInfo.roleLevel
        SdkLoginInfo.instance.currentServerId = roleInfo.serverId
        SdkLoginInfo.instance.currentServerName = roleInfo.serverName

        SdkRequest.getInstance().submitRoleData(
            activity, roleInfo, "enterGame"
        ) { result ->
            Logger.d(result.toString())
        }


        ReflectiveProxy.callMethod(
            "roleLauncher", arrayOf(Activity::class.java, SdkRoleInfo::class.java), arrayOf<Any>(activity, roleInfo)
        )

        recordEventData(activity, EventData("app_enter_game", null))
    }

    /**
     * pn becomes the event name; a null jsonObject gives null event data.
     */
    fun recordEvent(context: Context, pn: String, jsonObject: JSONObject?) {
        if (isProxyUnavailable("recordEvent")) {
            return
        }
        if (isNotInitialized("recordEvent")) {
            return
        }
        recordEventData(context, EventData(pn, jsonObject?.toString()))
    }

    /**
     * Has no guard and returns whatever userId SdkLoginInfo holds at that moment; login
     * verification is where it gets set.
     */
    fun getUserId(): String {
        return SdkLoginInfo.instance.userId
    }

    @Throws(JSONException::class)
    fun traceEvent(context: Context, sdkEvent: SdkEvent) {
        if (isProxyUnavailable("traceEvent")) {
            return
        }
        if (isNotInitialized("traceEvent")) {
            return
        }
        TraceEventManager.instance.dispatchExtEvent(context, sdkEvent)

        // Exact, case-sensitive match. This one event name also triggers a fresh query of report
        // events.
        if (sdkEvent.eventName == "Successfullyshipped") {
            Logger.i("query Successfullyshipped status")
            queryReportEvents(context)
        }

    }

    /**
     * With no callback, a failure is only logged; with one, the caller gets -1. Returns true when
     * the calling method should stop.
     */
    private fun isNotInitialized(method: String, callback: ICallback? = null): Boolean {
        if (!initialized) {
            Logger.e("invoke $method error ... EYuanGameSdk initialized failed or not initialized yet")
            callback?.onResult(-1, "EYuanGameSdk 初始化失败或还未进行初始化")
            return true
        }
        return false
    }

    /**
     * Every guarded method checks this before isNotInitialized, so a missing proxy reports its own
     * message.
     */
    private fun isProxyUnavailable(method: String, callback: ICallback? = null): Boolean {
        if (null == sdkProxy) {
            Logger.e("invoke $method error... SdkProxy is null")
            callback?.onResult(-1, "EYuanGameSdk 初始化失败")
            return true
        } else {
            return false
        }
    }

    /**
     * Shared path into DataPoint for the login, role and recordEvent records.
     */
    private fun recordEventData(context: Context, data: EventData) {
        DataPoint.getInstance().record(context, data)
    }
}
