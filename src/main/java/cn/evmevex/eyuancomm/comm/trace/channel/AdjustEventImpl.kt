/*
 * Sends app events to Adjust, looking up event tokens by key in two JSON asset files. onInitialize
 * loads both files, configures and starts the Adjust SDK, and sets the initialized flag. Every
 * callback that does work checks that flag first and only logs an error when it is false; charge,
 * login and register also need a non-empty user id from SdkLoginInfo. The Adjust device id,
 * whether it comes from attribution or from polling, is written to CommSdkDrive and to MMKV device
 * storage under "aid". Once-only events are tracked with boolean flags in the MMKV event store.
 */
package cn.evmevex.eyuancomm.comm.trace.channel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.impl.CommSdkDrive
import cn.evmevex.eyuancomm.comm.internal.ITrace
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.hawkeye.LogUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Adjust 事件上报，事件 token 读取自 yyxx_game/sdk_log.json 与 yyxx_game/ext_log.json
 **/
class AdjustEventImpl : ITrace {

    /**
     * Maps event names to tokens from sdk_log.json, used for the built-in events and onSdkEvent.
     * It is null when the asset is missing, empty or not valid JSON, and then onInitialize stops
     * early.
     */
    private var sdkLog: JSONObject? = null
    /**
     * Token map from ext_log.json, used only by onExtEvent. A null value does not block
     * initialization; extension events are then skipped.
     */
    private var extLog: JSONObject? = null
    /**
     * Set true only at the end of onInitialize, either when first_open was already recorded or
     * when it is tracked now.
     */
    private var initialized = false

    /**
     * Registered as the Adjust attribution listener. It makes the same two writes as the polling
     * flow in onInitialize.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        CommSdkDrive.getInstance().setCommParam("aid", attribution.adid)
        MMKVManager.getInstance().deviceKV.encode("aid", attribution.adid)
    }

    /**
     * On the first charge recorded on this install, both first_purchase and ecommerce_purchase are
     * sent; after that, only ecommerce_purchase.
     */
    override fun onCharge(context: Context, chargeInfo: SdkChargeInfo) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        sdkLog?.apply {
            //首次购买
            if (MMKVManager.getInstance().eventKV.decodeBool("adjust_first_purchase").not() && JsonUtils.hasJsonKey(this, "first_purchase")) {
                val event = AdjustEvent(getString("first_purchase"))
                // The amount is divided by 100, so an amount of 499 is reported as revenue 4.99 in
                // USD.
                event.setRevenue(chargeInfo.amount.toDouble() / 100, "USD")
                event.setOrderId(chargeInfo.orderId)
                Adjust.trackEvent(event)
                Logger.d("adjust log first charge success")
                // The flag is set only after the event is tracked, so when the first_purchase key
                // is absent the event is still pending for a later charge.
                MMKVManager.getInstance().eventKV.encode("adjust_first_purchase", true)
            }
            //支付成功
            if (JsonUtils.hasJsonKey(this, "ecommerce_purchase")) {
                val event = AdjustEvent(getString("ecommerce_purchase"))
                event.setRevenue(chargeInfo.amount.toDouble() / 100, "USD")
                event.setOrderId(chargeInfo.orderId)
                Adjust.trackEvent(event)
                Logger.d("adjust log charge success")
            }
        }
    }

    /**
     * Unlike onSdkEvent, this looks the name up in ext_log.json and needs no logged-in user; names
     * without a token are ignored.
     */
    override fun onExtEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        extLog?.apply {
            if (JsonUtils.hasJsonKey(this, sdkEvent.eventName)) {
                Adjust.trackEvent(AdjustEvent(getString(sdkEvent.eventName)))
                Logger.d("adjust log ext event ${sdkEvent.eventName} success")
            }
        }
    }

    override fun onInitialize(application: Application) {
        sdkLog = loadSdkLog(application)
        extLog = loadExtLog(application)
        // Without sdk_log.json nothing is configured and initialized stays false, so every later
        // callback only logs an error.
        if (sdkLog == null) {
            Logger.e("adjust log 初始化失败，读取sdk_log.json异常")
            return
        }
        val appId = ParamsUtils.getAdjustAppId(application)
        if (TextUtils.isEmpty(appId)) {
            Logger.e("adjust log 初始化失败，app id为空")
            initialized = false
            return
        }
        //设备上报屏蔽用的环境字段，区分正式、测试
        val env = if (LogUtils.DEBUG) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        // Debug builds (LogUtils.DEBUG) report to the sandbox environment; all others report to
        // production.
        val config = AdjustConfig(application, appId, env, true)

        //日志等级
        config.setLogLevel(LogLevel.VERBOSE)

        //回调事件
        config.setOnAttributionChangedListener { onAttributionChanged(it) }

        //多渠道设置
        val token = ParamsUtils.getAdjustChannelToken(application)
        // The default tracker is set only when a non-empty channel token is configured.
        if (!TextUtils.isEmpty(token)) {
            config.setDefaultTracker(token);
        }

        //初始化事件
        Adjust.onCreate(config)

        // These are added after Adjust.onCreate and attach the game and gcp codes to session
        // callbacks.
        Adjust.addSessionCallbackParameter("game_code", ParamsUtils.getGameCode(application))
        Adjust.addSessionCallbackParameter("gcp_code", ParamsUtils.getGcpCode(application))

        // Polls Adjust.getAdid once a second on an IO thread until it returns a non-empty id, then
        // emits it once and completes. The id is stored the same way onAttributionChanged stores
        // it, and the mapped value is unused.
        flow {
            //获取adid
            while (true) {
                val adid = Adjust.getAdid()
                if (TextUtils.isEmpty(adid)) {
                    // delay suspends instead of blocking the IO thread, and there is no limit on
                    // attempts.
                    delay(1000)
                    continue
                }
                emit(adid)
                break
            }
        }.mapNotNull {
            CommSdkDrive.getInstance().setCommParam("aid", it)
            MMKVManager.getInstance().deviceKV.encode("aid", it)
        }.launchIn(CoroutineScope(Dispatchers.IO))

        //事件上报， sdk行为日志（app打开），应该放置在初始化方法之后
        if (MMKVManager.getInstance().eventKV.decodeBool("adjust_activities")) {
            // After first_open has been recorded once on this install, later launches mark the
            // component ready without sending it again.
            initialized = true
            return
        }
        // On a first launch, initialized becomes true only if sdk_log.json has a first_open token;
        // otherwise it stays false and the next launch repeats this check.
        sdkLog?.apply {
            if (JsonUtils.hasJsonKey(this, "first_open")) {
                Adjust.trackEvent(AdjustEvent(getString("first_open")))
                Logger.d("adjust log open app success")
                MMKVManager.getInstance().eventKV.encode("adjust_activities", true)
                initialized = true
            }
        }
    }

    /**
     * There is no once-only flag here, so every call with a logged-in user tracks
     * login_success_account again.
     */
    override fun onLogin(context: Context) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        sdkLog?.apply {
            if (JsonUtils.hasJsonKey(this, "login_success_account")) {
                Adjust.trackEvent(AdjustEvent(getString("login_success_account")))
                Logger.d("adjust log account login success")
            }
        }
    }

    /**
     * Passes activity pauses on to Adjust session tracking, but only after a successful
     * initialization.
     */
    override fun onPause(activity: Activity) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        Adjust.onPause()
    }

    /**
     * Like onLogin, this sends sign_up on every call with a logged-in user; nothing records that
     * it was already sent.
     */
    override fun onRegister(context: Context) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        if (TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            Logger.e("adjust log failed , user is null")
            return
        }
        sdkLog?.apply {
            if (JsonUtils.hasJsonKey(this, "sign_up")) {
                Adjust.trackEvent(AdjustEvent(getString("sign_up")))
                Logger.d("adjust log register success")
            }
        }
    }

    override fun onResume(activity: Activity) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        Adjust.onResume()
    }

    /**
     * Generic path that maps any event name through sdk_log.json rather than ext_log.json, with no
     * user check.
     */
    override fun onSdkEvent(context: Context, sdkEvent: SdkEvent) {
        if (!initialized) {
            Logger.e("adjust log failed , component initialize failed")
            return
        }
        sdkLog?.apply {
            if (JsonUtils.hasJsonKey(this, sdkEvent.eventName)) {
                Adjust.trackEvent(AdjustEvent(getString(sdkEvent.eventName)))
                Logger.d("adjust log sdk event ${sdkEvent.eventName} success")
            }
        }
    }

    /**
     * No-op: activity creation is not reported to Adjust.
     */
    override fun onCreate(activity: Activity) {
    }

    /**
     * No-op, so dispatchRoleCreate from the manager sends nothing to Adjust.
     */
    override fun onRoleCreate(context: Context) {
    }

    /**
     * Reads the asset line by line and joins the lines without separators, which JSON parsing
     * tolerates. Returns null for an empty file or on any exception, such as a missing asset or
     * malformed JSON; the exception is only printed.
     */
    private fun loadSdkLog(context: Context): JSONObject? {
        try {
            val sdkLog = StringBuilder()
            BufferedReader(InputStreamReader(context.assets.open("yyxx_game/sdk_log.json"))).use { br ->
                var line = ""
                // readLine returns null at end of stream; also copies each non-null line into line
                // before the comparison.
                while (br.readLine()?.also { line = it } != null) {
                    sdkLog.append(line)
                }
            }

            return if (TextUtils.isEmpty(sdkLog.toString())) {
                null
            } else {
                JSONObject(sdkLog.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same procedure as loadSdkLog for ext_log.json; a null result only disables extension events.
     */
    private fun loadExtLog(context: Context): JSONObject? {
        try {
            val extLog = StringBuilder()
            BufferedReader(InputStreamReader(context.assets.open("yyxx_game/ext_log.json")))
                    .use { br ->
                        var line = ""
                        while (br.readLine()?.also { line = it } != null) {
                            extLog.append(line)
                        }
                    }

            return if (TextUtils.isEmpty(extLog.toString())) {
                null
            } else {
                JSONObject(extLog.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
