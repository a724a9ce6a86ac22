/*
 * Shows a web page in a borderless dialog over the given activity and links the page to the SDK
 * through a JavaScript bridge named "eyuangame". Construction runs init, which calls setupView;
 * setupView sets the layout, shows a loading dialog and then calls initWebView. initWebView wires
 * the views, starts the load and installs the clients. The WebChromeClient closes the loading
 * dialog when progress reaches 100. The WebViewClient adds or removes the bridge on each
 * navigation. Bridge calls arrive at jsCallback.handleCall, which returns a string to the page or
 * acts on the dialog and activity.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.center

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import cn.evmevex.eyuancomm.comm.impl.CommSdkDrive
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.network.Host
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.widget.ScaleLoadingDialog
import cn.evmevex.eyuancomm.core.impl.SdkJsImpl
import cn.evmevex.eyuancomm.core.impl.share.ShareImpl
import cn.evmevex.eyuancomm.core.impl.skin.default_.center.HybridFeatureContainer as DefaultHybridFeatureContainer
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.AppUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils
import cn.evmevex.support.hawkeye.ToastUtils

import org.json.JSONObject

/**
 * The url is loaded once during construction, so the dialog is ready to show as soon as it is
 * built.
 */
class HybridFeatureContainer(private val activity: Activity, private val url: String) :
    Dialog(activity) {
    /**
     * Background is switched between transparent and white in shouldOverrideUrlLoading, depending
     * on the target host.
     */
    private lateinit var container: FrameLayout
    private lateinit var webView: WebView
    private lateinit var ivClose: ImageView
    /**
     * Non-null only while a loading dialog is showing; both showLoading and dismissLoadingDialog
     * clear it, so there is never more than one.
     */
    private var loadingDialog: ScaleLoadingDialog? = null

    /**
     * Steps back through the WebView history first, and dismisses the dialog only when there is
     * nothing left to go back to; the page's "back" bridge call uses this same path.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            this.dismiss()
        }
    }

    /**
     * Must run after setContentView, because every view here is looked up by resource id in that
     * layout; a missing id would make findViewById fail on the lateinit fields.
     */
    private fun initWebView() {
        container =
            findViewById(
                ResUtils.getResId(
                    activity,
                    "yyxx_webview_container",
                    "id"
                )
            )
        webView = findViewById(ResUtils.getResId(activity, "yyxx_webview", "id"))
        webView.isVerticalScrollBarEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // jsCallback is declared above the init block, so Kotlin has initialized it by the time
        // init reaches this call.
        webView.addJavascriptInterface(SdkJsImpl(jsCallback), "eyuangame")
        webView.setBackgroundColor(Color.TRANSPARENT)
        ivClose = findViewById(
            ResUtils.getResId(
                activity,
                "yyxx_iv_close",
                "id"
            )
        )
        // Hidden at start, because the first page is shown without a close button; it only appears
        // after navigating to a host that is not accepted.
        ivClose.visibility = View.GONE
        // A tap dismisses the dialog and blocks further taps for 1000 ms.
        ivClose.setOnClickListener(ThrottledClickListener(ivClose, 1000, this))

        val settings = webView.settings
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(false)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.setGeolocationEnabled(true)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()

        // When offline, the WebView shows an inline error message instead of requesting the url.
        if (DeviceInfoUtils.isNetworkConnected(activity)) {
            webView.loadUrl(url)
        } else {
            webView.loadData(
                "网络异常,请检查重试", "text/html; charset=UTF-8",
                null
            )
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            // Decides per navigation whether the WebView keeps the load (false), handles it itself
            // (true after its own loadUrl), or hands the link to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val hitTestResult = view.hitTestResult
                if (Host.originHost(url)) {
                    // Alpha 00 makes the container fully transparent, so the page shows over the
                    // activity behind it.
                    container.setBackgroundColor(Color.parseColor("#00FFFFFF"))
                    ivClose.visibility = View.GONE
                    // Added again here because an earlier navigation to another host may have
                    // removed it.
                    view.addJavascriptInterface(SdkJsImpl(jsCallback), "eyuangame")
                } else {
                    container.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    ivClose.visibility = View.VISIBLE
                    // A page outside the SDK's hosts gets no bridge to the login token and role data.
                    view.removeJavascriptInterface("eyuangame")
                }
                // Worked cases: an http(s) link with no history returns false and the WebView
                // loads it; with history and a known hit-test type it is loaded explicitly and
                // true is returned; with history and UNKNOWN_TYPE, control falls through to return
                // false.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (view.canGoBack()) {
                        if (hitTestResult.type != WebView.HitTestResult.UNKNOWN_TYPE) {
                            view.loadUrl(url)
                            return true
                        }
                    } else {
                        return false
                    }
                } else {
                    openExternalUrl(url)
                    return true
                }
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only a complete load closes the spinner; a page that never reaches 100 leaves it
                // showing.
                if (newProgress == 100) {
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        dismissLoadingDialog()
                    }
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            // Returning true tells the WebView that filePathCallback will be answered later, after
            // the activity result comes back.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                openImageChooser(filePathCallback)
                return true
            }
        }
    }

    /**
     * The loading dialog is shown before initWebView so that it is already up when the load
     * starts.
     */
    private fun setupView(context: Context) {
        this.setContentView(ResUtils.getResId(activity, "yyxx_hybrid_magic", "layout"))
        showLoading(context)
        initWebView()
    }

    private fun dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }

    private fun openExternalUrl(url: String) {
        try {
            // These three schemes are parsed as full intent URIs, so extras and a package in the
            // link are kept; any other scheme becomes a plain ACTION_VIEW.
            val intent = if ((url.startsWith("intent://")
                        || url.startsWith("line://"))
                || url.startsWith("shopeepay://")
            ) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            // As a browser does: only activities that take browsable links, and none that the link names.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e.message.toString())
        }
    }

    /**
     * Only one chooser callback can be pending: storing a new one replaces any earlier one.
     */
    private fun openImageChooser(uploadMsg: ValueCallback<Array<Uri>>) {
        Logger.i("Open ImageChooser For Higher than Android5")
        uploadCallback = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        // The result returns through the activity's onActivityResult under request code 2, not to
        // this dialog.
        activity.startActivityForResult(chooserIntent, 2)
    }

    /**
     * Dismisses any earlier loading dialog before creating a new one, so repeated calls never
     * stack two spinners.
     */
    private fun showLoading(context: Context) {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
        loadingDialog = ScaleLoadingDialog(context, "")
        loadingDialog!!.show()
    }

    /**
     * Guards the close button against double taps; the disabled state is undone by a runnable
     * posted on the same view.
     */
    internal class ThrottledClickListener(
        private val view: View,
        private val delay: Long,
        private val container: HybridFeatureContainer
    ) : View.OnClickListener {
        class ReenableClickRunnable(private val view: View) : Runnable {
            override fun run() {
                view.isClickable = true
            }
        }

        /**
         * Uses the constructor's view, not the clicked one, so the view that is disabled and
         * re-enabled is always the one the listener was built for.
         */
        override fun onClick(view: View) {
            this.view.isClickable = false
            container.dismiss()
            this.view.postDelayed(ReenableClickRunnable(this.view), delay)
        }
    }

    /**
     * Handles every call the page makes through the bridge; methods that only trigger an action
     * return the empty string.
     */
    private val jsCallback: SdkJsImpl.JsCallback = object : SdkJsImpl.JsCallback {
        override fun handleCall(method: String, data: String): String {
            var result = ""
            when (method) {
                "getToken" -> {
                    result = SdkLoginInfo.instance.token
                }

                "getRoleInfo" -> {
                    // If a put throws, the fields added before it are still returned, so the page
                    // may receive a partial object.
                    val json = JSONObject()
                    try {
                        json.put("login_type", SdkLoginInfo.instance.loginType)
                        json.put("uid", SdkLoginInfo.instance.userId)
                        json.put("role_id", SdkLoginInfo.instance.currentRoleId)
                        json.put("role_name", SdkLoginInfo.instance.currentRoleName)
                        json.put("role_level", SdkLoginInfo.instance.currentRoleLevel)
                        json.put("server_id", SdkLoginInfo.instance.currentServerId)
                        json.put("server_name", SdkLoginInfo.instance.currentServerName)
                    } catch (ignored: Throwable) {
                    }
                    result = json.toString()
                }

                "facebookShare" -> try {
                    // The quote argument comes from the "line" key and the content from the
                    // "quote" key; a missing key becomes "".
                    val json = JSONObject(data)
                    val shareQuote =
                        if (JsonUtils.hasJsonKey(json, "line")) json.getString("line") else ""
                    val shareHashTag =
                        if (JsonUtils.hasJsonKey(json, "tag")) json.getString("tag") else ""
                    val shareContent =
                        if (JsonUtils.hasJsonKey(json, "quote")) json.getString("quote") else ""
                    ShareImpl.getInstanceLazy().share(
                        activity,
                        shareQuote,
                        shareHashTag,
                        shareContent,
                        FbShareCallback(this@HybridFeatureContainer)
                    )
                } catch (ignored: Throwable) {
                    // Also reached when data is not valid JSON, so the page always gets -1 for a
                    // request that could not be parsed.
                    activity.runOnUiThread { webView.loadUrl("javascript:wk.FBShareCallback(-1)") }
                }

                "close" -> {
                    activity.runOnUiThread { closeContainer(this@HybridFeatureContainer) }
                }

                "jump2bindPhone" -> if (TextUtils.isEmpty(SdkLoginInfo.instance.phoneNum)) {
                    // Only runs when no phone number is stored; otherwise the call does nothing
                    // and returns "".
                    activity.runOnUiThread {
                        showMemberCenter(this@HybridFeatureContainer)
                    }
                }

                "back" -> activity.runOnUiThread { goBack(this@HybridFeatureContainer) }
                "jumpFacebookPage" -> {
                    // The profile id is used when the package is installed and the account name
                    // otherwise, so the page should send both keys.
                    val json = JSONObject(data)
                    val accountId =
                        if (JsonUtils.hasJsonKey(json, "account_id")) json.getString("account_id") else ""
                    val accountName =
                        if (JsonUtils.hasJsonKey(json, "account_name")) json.getString("account_name") else ""
                    val facebookUrl = if (AppUtils.isPackageInstalled(activity,"com.facebook.katana")) {
                        Uri.parse("fb://profile/$accountId")
                    } else {
                        Uri.parse("https://www.facebook.com/$accountName")
                    }
                    val intent = Intent(Intent.ACTION_VIEW, facebookUrl)
                    activity.startActivity(intent)
                }
                "jumpExternalPage" -> {
                    val json = JSONObject(data)
                    val url = if (JsonUtils.hasJsonKey(json, "url")) {
                        json.getString("url")
                    } else {
                        ""
                    }
                    // A missing "url" key gives an empty Uri; the dialog is dismissed only after
                    // startActivity returns.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                    activity.runOnUiThread { dismissContainer(this@HybridFeatureContainer) }
                }
                "getCommon" -> result = CommSdkDrive.getInstance().getCommMap()

                "getFirebaseInstanceId" -> result =
                    CommSdkDrive.getInstance().getCommParam("firebase_id")

                "submitLog" -> SdkRequest.instance.uploadLogFile(
                    activity, true
                ) { resultInfo ->
                    activity.runOnUiThread {
                        // Upload runs asynchronously; handleCall has already returned "" before
                        // this toast shows the server message.
                        ToastUtils.toastInfo(
                            activity,
                            resultInfo.msg
                        )
                    }
                }

                else -> {}
            }

            // Empty for every method that does not set result, including unknown method names.
            return result
        }

        private fun closeContainer(container: HybridFeatureContainer) {
            container.dismiss()
        }

        private fun dismissContainer(container: HybridFeatureContainer) {
            container.dismiss()
        }

        // The member center is shown before this dialog is dismissed, so the activity is never
        // left without a dialog between the two steps.
        private fun showMemberCenter(container: HybridFeatureContainer) {
            val memberCenterSkin = MemberCenterContainer(container.context)
            memberCenterSkin.show()
            container.dismiss()
        }

        // Shares onBackPressed's logic: history first, then dismiss.
        private fun goBack(container: HybridFeatureContainer) {
            container.onBackPressed()
        }
    }

    /**
     * These steps run in this order during construction, after the property initializers above.
     */
    init {
        this.setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must come before setContentView in setupView, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupView(context)
        Logger.d(url)
    }

    /**
     * Reports the share result to the page's wk.FBShareCallback: code 0 maps to 1, and any other
     * code maps to -1.
     */
    internal class FbShareCallback(private val container: HybridFeatureContainer) :
        ICallback {
        override fun onResult(code: Int, result: String) {
            if (code == 0) {
                container.webView.loadUrl("javascript:wk.FBShareCallback(1)")
            } else {
                container.webView.loadUrl("javascript:wk.FBShareCallback(-1)")
            }
        }
    }

    /**
     * The chooser callback lives in the default skin's static field, so both skins and the
     * activity-result handler read and write the same single slot.
     */
    companion object {
        // EYuanGameSdk.onActivityResult delivers the chooser's result to this callback.
        private var uploadCallback: ValueCallback<Array<Uri>>?
            get() = DefaultHybridFeatureContainer.fileCallback
            set(value) {
                // Writing null here also clears a callback that the default skin's container
                // stored.
                DefaultHybridFeatureContainer.fileCallback = value
            }
    }
}
