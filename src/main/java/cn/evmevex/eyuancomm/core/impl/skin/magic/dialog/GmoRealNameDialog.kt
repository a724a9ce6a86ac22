/*
 * Presents a real-name page in a centred, non-cancelable dialog whose WebView can close the dialog
 * from script. The constructor sets up the window and calls initView. initView inflates the
 * layout, widens the window in landscape, and registers a script interface built around
 * jsCallback. It then configures and loads the page and installs a client. Within this class the
 * dialog is dismissed only when script sends the gmoCloseScreen method or when either button of
 * the certificate-error prompt is pressed.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.evmevex.eyuancomm.core.impl.SdkJsImpl
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GmoRealNameDialog(
    context: Context,
    private val isLandscape: Boolean,
    private val url: String,

) :Dialog(context){

    /**
     * Only gmoCloseScreen triggers an action. Every method name, known or not, gets an empty
     * string back.
     */
    private val jsCallback: SdkJsImpl.JsCallback = object : SdkJsImpl.JsCallback {
        override fun handleCall(method: String, data: String): String {
            when(method) {
                "gmoCloseScreen" ->{
                    // JS bridge calls arrive off the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        dismiss()
                    }
                }
            }

            return "";
        }
    }

    private lateinit var webView:WebView

    init {
        setCanceledOnTouchOutside(false)
        // With both flags off, neither a touch outside the dialog nor the back key closes it.
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView()
    }

    private fun initView(){
        val layoutInflater = LayoutInflater.from(context)
        val layoutId =
            ResUtils.getResId(context, "yyxx_gmo_real_name_dialog_0", "layout")
        val root = layoutInflater.inflate(layoutId, null)
        setContentView(root)
        // window!! throws if the dialog has no window.
        val lp: WindowManager.LayoutParams? = window!!.attributes
        lp?.let {
            it.gravity = Gravity.CENTER
            if (isLandscape){
                // Integer arithmetic multiplies before dividing, so a first element of 1080 gives
                // 1080*2/3 = 720 and 1000 gives 666. In portrait the width is left untouched.
                it.width = DensityUtils.getHeightAndWidth(context)[0]*2/3
            }
        }
        webView =
            root.findViewById<WebView>(ResUtils.getResId(context, "yyxx_gmo_webview", "id"))
        webView.isHorizontalScrollBarEnabled = false;
        webView.isVerticalScrollBarEnabled = false;
        // Exposes an SdkJsImpl wrapping jsCallback to page script under the name webkit. It is
        // added before loadUrl because an interface only becomes visible to script on the next
        // page load.
        webView.addJavascriptInterface(SdkJsImpl(jsCallback), "webkit")
        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)


        // getDir creates each app-private directory if it is missing and returns it, so both paths
        // point to existing directories.
        webSettings.databasePath = context.getDir("databases", Context.MODE_PRIVATE).path
        webSettings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).path)
        webSettings.pluginState = WebSettings.PluginState.ON_DEMAND

        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Persists cookies before the page request starts.
        CookieManager.getInstance().flush()

        if (DeviceInfoUtils.isNetworkConnected(context)) {
            webView.loadUrl(url)
        } else {
            webView.loadData(
                "网络异常,请检查重试",
                "text/html; charset=UTF-8",
                null
            )
        }


        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            // Both buttons cancel the handler, which stops the failing load, and then dismiss this
            // dialog as well. Because the prompt is not cancelable, the user must pick one of the
            // two buttons.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // tell the user the page is not shown: a page that fails the certificate check never loads
                AlertDialog.Builder(view.context).setMessage(
                    ResUtils.getResString(
                        context,
                        "yyxx_ssh_verify_error"
                    )
                ).setPositiveButton(
                    ResUtils.getResString(
                        context,
                        "yyxx_tv_confirm"
                    )
                ) { dialog, which ->
                    handler.cancel()
                    dismiss()
                }
                    .setNeutralButton(
                        ResUtils.getResString(
                            context,
                            "yyxx_cancel"
                        )
                    ) { dialogInterface, which ->
                        handler.cancel()
                        dismiss()
                    }
                    .setCancelable(false).create().show()
            }

            // This follows the same rule as in the other dialogs. It returns false to let the
            // WebView load non-http URLs, load when there is no back history, or load on an
            // unknown hit-test type. A tapped link on a later page is loaded by hand and reported
            // as handled with true.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The hit-test result is read for every URL but used only on the http and https
                // path.
                val result = view.hitTestResult
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (!view.canGoBack()) {
                        // 如果不可点击回退，就通过
                        return false
                    }
                    if (result.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        // 如果非正常点击，跳过
                        return false
                    }
                    view.loadUrl(url)
                    return true
                }
                return false
            }

        })
    }
}
