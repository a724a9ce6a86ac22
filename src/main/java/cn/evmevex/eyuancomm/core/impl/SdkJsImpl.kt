/*
 * Exposes two methods to JavaScript in a WebView and forwards each call, as a method name and a
 * data string, to JsCallback.handleCall.
 */
package cn.evmevex.eyuancomm.core.impl

import android.webkit.JavascriptInterface
import cn.evmevex.eyuancomm.comm.utils.Logger
import org.json.JSONException

/**
 * desc : Js接口实现
 *
 */
class SdkJsImpl(val callback: JsCallback) {

    /**
     * Receives every call from the page; jsCallback returns its string to the script, while
     * gmoCloseScreen discards it.
     */
    interface JsCallback {
        @Throws(JSONException::class)
        fun handleCall(method: String, data: String): String
    }

    /**
     * 关闭界面
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun gmoCloseScreen() {
        callback.handleCall("gmoCloseScreen", "")
    }

    /**
     * 预制callback
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun jsCallback(method: String, data: String): String {
        Logger.d("jsCallback method : $method , data : $data")
        return callback.handleCall(method, data)
    }
}
