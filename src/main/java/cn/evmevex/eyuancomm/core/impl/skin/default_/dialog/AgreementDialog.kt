/*
 * Shows a web page inside an untitled dialog with a transparent window background. The constructor
 * first runs initView, which inflates the layout and assigns tvTitle, ivReturn and wvLoading. It
 * then runs setupWebView, which builds a WebView in the layout's container, configures it and
 * loads the URL or an offline notice. The order matters because setupWebView looks up the
 * container and its callbacks use wvLoading. The progress bar is hidden when loading reaches full
 * progress or an error is reported, and the dismiss listener destroys the WebView.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils

class AgreementDialog(context: Context, url: String, isLandscape: Boolean): Dialog(context) {
    private lateinit var tvTitle: TextView
    /**
     * Outside code can read this to attach a return action but cannot replace it. Only initView
     * assigns it.
     */
    lateinit var ivReturn: ImageView
        private set
    /**
     * This is public and settable. Both web callbacks read the property when they fire, so
     * assigning a different bar after setup changes which view they hide.
     */
    lateinit var wvLoading: ProgressBar
    private val landscape: Boolean = isLandscape
    init {
        initView(context)
        this.setupWebView(url)
    }

    private fun initView(context: Context) {
        //设置对话框显示触摸外部不消失
        this.setCanceledOnTouchOutside(false)
        //设置背景为透明色
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //不显示标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // requestWindowFeature above must come before the setContentView below, because Android
        // refuses window features once content is set. Every id here is obtained from ResUtils
        // with a resource name and type instead of R constants.
        val layout = ResUtils.getResId(context, "yyxx_agreement_dialog_0", "layout")
        val root = LayoutInflater.from(context).inflate(layout, null)
        setContentView(root)

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        // The header text comes from a string resource. Nothing in the web callbacks changes it
        // later.
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_agreement_title")

        wvLoading = findViewById(ResUtils.getResId(context, "yyxx_webview_loading", "id"))
    }

    private fun setupWebView(url: String) {
        // The WebView is built in code rather than inflated. The container must exist in the
        // layout, or the non-null FrameLayout assignment throws.
        val webView = WebView(context)
        webView.isVerticalScrollBarEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.setBackgroundColor(Color.WHITE)
        val container : FrameLayout = findViewById(ResUtils.getResId(context, "yyxx_webview_container", "id"))
        container.addView(webView)
        // The page goes with the dialog.
        setOnDismissListener { webView.destroy() }

        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setGeolocationEnabled(true)
        // Every resource is fetched from the network and any cached copy is skipped.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Writes cookies held in memory to persistent storage before the first load.
        CookieManager.getInstance().flush()


        // When offline, a short inline HTML notice is shown instead of the URL. The charset
        // travels in the mime string, and the null encoding means the text is not treated as
        // base64.
        if (DeviceInfoUtils.isNetworkConnected(context)) {
            webView.loadUrl(url)
        } else {
            val message = "网络异常,请检查重试"
            webView.loadData(message, "text/html; charset=UTF-8", null)
        }

        webView.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                wvLoading.visibility = View.GONE
            }
            // Returning false lets the WebView load the URL itself. The first navigation, with no
            // back history, returns false. A navigation whose hit type is unknown, for example
            // when no element was tapped, also returns false. Once there is history, a tapped link
            // is loaded here with loadUrl and reported as handled with true. Schemes other than
            // http and https always return false.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (view.canGoBack() == false) {
                        return false
                    }
                    if (view.hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false
                    }
                    view.loadUrl(url)
                    return true
                }
                return false
            }
        })

        webView.setWebChromeClient(object : WebChromeClient() {

            // Only exactly 100 hides the bar, so intermediate values leave it spinning.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    wvLoading.visibility = View.GONE
                }
            }

            // The page title is passed to the default client and is not shown; the header keeps
            // its resource text.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            // Defers to the default client, so this dialog opens no file chooser of its own.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        })


    }

}
