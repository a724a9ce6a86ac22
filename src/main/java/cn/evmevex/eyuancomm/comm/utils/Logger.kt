/*
 * Routes tagged debug, error and info logging either to Zap or to LogUtils, depending on whether
 * initZap has finished. The untagged overloads add the fixed tag "eyuancomm_sdk" and forward to
 * the tagged ones. The tagged ones check zapReady on every call, so anything logged before initZap
 * goes to LogUtils.
 */
package cn.evmevex.eyuancomm.comm.utils

import android.app.Application

import cn.evmevex.support.hawkeye.LogUtils
import cn.evmevex.support.hawkeye.OwnDebugUtils

import com.dolin.zap.Zap
import com.dolin.zap.entity.Config
import com.dolin.zap.entity.Level

object Logger {

    private var zapReady = false

    @JvmStatic
    fun d(any: Any?) {
        d("eyuancomm_sdk", any)
    }

    @JvmStatic
    fun e(any: Any?) {
        e("eyuancomm_sdk", any)
    }

    @JvmStatic
    fun i(any: Any?) {
        i("eyuancomm_sdk", any)
    }

    @JvmStatic
    fun initZap(application: Application) {
        LogUtils.DEBUG = OwnDebugUtils.isOwnDebug(application, "yyxx_comm.properties", "yyxx_game", "YYXX_OWN_DEBUG")
        // The own-debug check also sets LogUtils.DEBUG, so it changes fallback logging too. Logcat
        // shows DEBUG and above only in own-debug mode and INFO and above otherwise, while file
        // recording always keeps DEBUG.
        val level = if (LogUtils.DEBUG) Level.DEBUG else Level.INFO
        Zap.initialize(
            application,
            Config.Builder()
                .setLogcatLevel(level)
                .setRecordEnable(true)
                .setRecordLevel(Level.DEBUG)
                .setCompressEnable(true)
                .setOverdueDay(3L)
                .setFileSizeLimitDay(10)
                .create()
        )
        // This is set only after Zap.initialize returns, so if initialization throws, logging
        // stays on LogUtils.
        zapReady = true
    }

    @JvmStatic
    fun logHandler(msg: String) {
        LogUtils.logHandler(msg)
    }

    @JvmStatic
    fun d(tag: String, any: Any?) {
        if (zapReady) Zap.d(tag, any) else LogUtils.d(tag, any)
    }

    @JvmStatic
    fun e(tag: String, any: Any?) {
        if (zapReady) Zap.e(tag, any) else LogUtils.e(tag, any)
    }

    @JvmStatic
    fun i(tag: String, any: Any?) {
        if (zapReady) Zap.i(tag, any) else LogUtils.i(tag, any)
    }

}
