/*
 * Shows a web page in a centered dialog over the host activity and lets the page call back into
 * the SDK through a JavaScript object named "eyuangame". Construction sets up the window, shows a
 * loading spinner, configures the WebView and loads the url, or an offline message when there is
 * no network. The spinner closes when page progress reaches 100. Calls from the page reach
 * jsCallback, which returns data lookups directly and moves any view or dialog work onto the UI
 * thread. Navigation to a host that Host.originHost rejects gives the page a white background,
 * shows the close button and removes the bridge, while links that are not http or https are handed
 * to other apps through launchUrl.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.center

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.impl.CommSdkDrive
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.network.Host
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.widget.ScaleLoadingDialog
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.impl.SdkJsImpl
import cn.evmevex.eyuancomm.core.impl.share.ShareImpl
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.AppUtils
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.JsonUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.device.DeviceInfoUtils
import cn.evmevex.support.hawkeye.ToastUtils

import org.json.JSONObject

/**
 * The dialog is bound to the given activity, which also serves as its Context, and url is loaded
 * once during construction, so each page needs a new instance.
 */
class HybridFeatureContainer(private val activity: Activity, private val url: String) : Dialog(activity) {
    /**
     * These are assigned in initViews, which init reaches through setupWindow; reading them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var container : FrameLayout
    private lateinit var webView: WebView
    private lateinit var ivClose: ImageView
    /**
     * Holds a value only while a spinner is up; showLoading and dismissLoading make sure at most
     * one exists.
     */
    private var loadingDialog: ScaleLoadingDialog? = null
    /**
     * The same callback backs every SdkJsImpl bridge this dialog installs, including the ones
     * re-added after navigation, so every page on the SDK's hosts sees the same methods.
     */
    private val jsCallback = object : SdkJsImpl.JsCallback {
        // Returns a string to the page. The lookup methods return their value; every other method,
        // and any unknown name, falls through to the empty string at the end. For example, "close"
        // dismisses the dialog and returns "".
        override fun handleCall(method: String, data: String): String {
            when(method) {
                "back" -> {
                    activity.runOnUiThread {
                        goBack()
                    }
                }
                "close" -> {
                    activity.runOnUiThread {
                        dismissContainer()
                    }
                }
                "submitLog" -> {
                    // The upload reports back later, and its message is shown as a toast on the UI
                    // thread. By then this call has already returned an empty string.
                    SdkRequest.instance.uploadLogFile(activity, true) {
                        activity.runOnUiThread {
                            // 显示结果
                            ToastUtils.toastInfo(activity, it.msg)
                        }
                    }
                }
                "getCommon" -> {
                    return CommSdkDrive.getInstance().getCommMap()
                }
                "getToken" -> {
                    return SdkLoginInfo.instance.token
                }
                "getRoleInfo" -> {
                    // Builds the object from the current login and role fields. If a put throws,
                    // the fields added before it are still returned; if the first one fails, the
                    // page gets "{}".
                    val json = JSONObject()
                    try {
                        json.put("login_type", SdkLoginInfo.instance.loginType)
                        json.put("uid", SdkLoginInfo.instance.userId)
                        json.put("role_id", SdkLoginInfo.instance.currentRoleId)
                        json.put("role_name", SdkLoginInfo.instance.currentRoleName)
                        json.put("role_level", SdkLoginInfo.instance.currentRoleLevel)
                        json.put("server_id", SdkLoginInfo.instance.currentServerId)
                        json.put("server_name", SdkLoginInfo.instance.currentServerName)
                    } catch (e: Throwable) {
                    }
                    return json.toString()
                }
                "jump2bindPhone" -> {
                    // Opens the member center only when no phone number is stored. With a number
                    // already bound, the call does nothing and returns "".
                    if (TextUtils.isEmpty(SdkLoginInfo.instance.phoneNum)) {
                        activity.runOnUiThread {
                            showMemberCenter()
                        }
                    }
                }
                "facebookShare" -> {
                    // data must be a JSON object whose line, tag and quote keys are each optional
                    // and default to empty strings. The page gets FBShareCallback(1) when the
                    // share returns code 0 and -1 for any other code; JSON that fails to parse
                    // also gives -1 through the catch.
                    try {
                        val json = JSONObject(data)
                        val line = if (JsonUtils.hasJsonKey(json, "line")) json.getString("line") else ""
                        val tag = if (JsonUtils.hasJsonKey(json, "tag")) json.getString("tag") else ""
                        val quote = if (JsonUtils.hasJsonKey(json, "quote")) json.getString("quote") else ""
                        ShareImpl.getInstanceLazy().share(activity, line, tag, quote, object : ICallback {
                            override fun onResult(code: Int, result: String) {
                                if (code == 0) {
                                    webView.loadUrl("javascript:wk.FBShareCallback(1)")
                                } else {
                                    webView.loadUrl("javascript:wk.FBShareCallback(-1)")
                                }
                            }
                        })
                    } catch (e: Throwable) {
                        activity.runOnUiThread { webView.loadUrl("javascript:wk.FBShareCallback(-1)") }
                    }
                }
                "getFirebaseInstanceId" -> {
                    return CommSdkDrive.getInstance().getCommParam("firebase_id")
                }
                "jumpFacebookPage" -> {
                    // Reads account_id and account_name, each defaulting to empty. If the app with
                    // package com.facebook.katana is installed, the profile is opened through its
                    // own scheme using the id; otherwise a web page is built from the name.
                    val json = JSONObject(data)
                    val accountId = if (JsonUtils.hasJsonKey(json, "account_id")) json.getString("account_id") else ""
                    val accountName = if (JsonUtils.hasJsonKey(json, "account_name")) json.getString("account_name") else ""
                    var uri = if (AppUtils.isPackageInstalled(activity, "com.facebook.katana")) {
                        Uri.parse("fb://profile/" + accountId)
                    } else {
                        Uri.parse("https://www.facebook.com/" + accountName)
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(uri)
                    activity.startActivity(intent)
                }
                "jumpExternalPage" -> {
                    // Opens the url key with ACTION_VIEW and then dismisses the dialog on the UI
                    // thread. If the key is missing, an empty url is parsed.
                    val json = JSONObject(data)
                    val url = if (JsonUtils.hasJsonKey(json, "url")) json.getString("url") else ""
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(url))
                    activity.startActivity(intent)
                    activity.runOnUiThread {
                        dismissDialog()
                    }
                }
            }
            return ""
        }
        // Goes through the dialog's onBackPressed, so the page history is walked back before the
        // dialog closes.
        private fun goBack() {
            this@HybridFeatureContainer.onBackPressed()
        }
        // Both "close" and "jumpExternalPage" end in a plain dismiss, which runs the dismiss
        // listener set in init.
        private fun dismissContainer() {
            dismiss()
        }
        private fun dismissDialog() {
            dismiss()
        }
        // Shows MemberCenterContainer first and then dismisses this dialog, so the member center
        // takes its place on screen.
        private fun showMemberCenter() {
            MemberCenterContainer(context).show()
            dismiss()
        }
    }


    /**
     * Order matters here: requestWindowFeature must run before setContentView, which setupWindow
     * calls, and setupWindow then shows the spinner and has initViews load the page.
     */
    init {
        // A touch outside the window cancels the dialog, which also dismisses it and runs the
        // listener below.
        setCanceledOnTouchOutside(true)
        if (window != null) {
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupWindow(context)
        // The page and any pending file chooser callback are let go with the dialog.
        setOnDismissListener {
            webView.destroy()
            fileCallback = null
        }
        Logger.d(url)
    }

    /**
     * Goes back through the page history while there is any; only when nothing is left does the
     * dialog close.
     */
    override fun onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack()
        } else {
            dismiss()
        }
    }
    /**
     * A spinner that is already showing is dismissed and replaced, so repeated calls never stack
     * two loading dialogs.
     */
    private fun showLoading(context: Context) {
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
        loadingDialog = ScaleLoadingDialog(context, "")
        loadingDialog!!.show()
    }
    private fun setupWindow(context: Context) {
        // The layout is looked up by name at runtime; the ids used in initViews must exist inside
        // it.
        val layoutId = ResUtils.getResId(activity, "yyxx_hybrid_0", "layout")
        setContentView(layoutId)
        val params: WindowManager.LayoutParams = window?.attributes as WindowManager.LayoutParams
        params.let {
            // 设置窗口高宽度
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
            // The width depends on orientation: in landscape it is three quarters of the first
            // value from DensityUtils.getHeightAndWidth, otherwise that value minus 80 pixels. For
            // a value of 1080, landscape gives 810 and portrait gives 1000. The height wraps the
            // content.
            if(EYuanGameSdk.isLandscape) {
                val screenArr: IntArray = DensityUtils.getHeightAndWidth(context)
                it.width = screenArr[0] * 3 / 4
            } else {
                val screenArr: IntArray = DensityUtils.getHeightAndWidth(context)
                it.width = screenArr[0] - 80
            }
            // 设置窗口的摆放
            it.gravity = Gravity.CENTER
        }
        // The spinner goes up before loading starts, so onProgressChanged reaching 100 is what
        // takes it down.
        showLoading(context)
        initViews()
    }

    private fun initViews() {
        // These ids are also resolved by name. If one is missing, findViewById returns null and
        // assigning it to the non-null property throws.
        container = findViewById(ResUtils.getResId(activity, "yyxx_webview_container", "id"))
        webView= findViewById(ResUtils.getResId(activity, "yyxx_webview", "id"))
        webView.isVerticalScrollBarEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        //js方法
        webView.addJavascriptInterface(SdkJsImpl(jsCallback), "eyuangame")
        //背景透明
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Hidden on the SDK's own pages; shouldOverrideUrlLoading shows it when navigation leaves
        // those hosts.
        ivClose = findViewById(ResUtils.getResId(activity, "yyxx_iv_close", "id"))
        ivClose.visibility = View.GONE
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicks are turned off for 1000 ms after a press so a double tap cannot dismiss
                // twice. A delayed post on the view turns them back on.
                ivClose.isClickable = false
                this@HybridFeatureContainer.dismiss()
                ivClose.postDelayed(object : Runnable {
                    override fun run() {
                        ivClose.isClickable = true
                    }
                }, 1000)
            }
        })
        val webSettings = webView.settings
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = false
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(false)
        //使用localStorage则必须打开
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        //启用地理定位
        webSettings.setGeolocationEnabled(true)
        // Pages are always fetched from the network and never from the WebView cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Writes the cookies held in memory to storage before the page loads.
        CookieManager.getInstance().flush()

        //---app网络判断
        if(DeviceInfoUtils.isNetworkConnected(activity)) {
            // Without a network connection, a fixed message is shown instead of url. The spinner
            // still closes when that load reaches 100.
            webView.loadUrl(url)
        } else {
            webView.loadData("网络异常,请检查重试", "text/html; charset=UTF-8", null)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            // Runs for navigations the page starts. It first switches the background, close button
            // and bridge according to the host. A scheme other than http or https goes to
            // launchUrl and returns true, so the WebView stays where it is. An http link with
            // history is loaded by hand, and any other case returns false so WebView loads it
            // itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val hitTestResult: WebView.HitTestResult = view.getHitTestResult()
                if (Host.originHost(url)) {
                    // 打开内嵌H5页面
                    container.setBackgroundColor(Color.parseColor("#00FFFFFF"))
                    // 关闭按钮
                    ivClose.visibility = View.GONE
                    // Re-adds the bridge under the same name that initViews used, so a page that
                    // returns to the SDK's hosts gets jsCallback again.
                    view.addJavascriptInterface(SdkJsImpl(jsCallback), "eyuangame")
                } else {
                    container.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    // 关闭按钮
                    ivClose.visibility = View.VISIBLE
                    // A page outside the SDK's hosts gets no bridge to the login token and role data.
                    view.removeJavascriptInterface("eyuangame")
                }
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    launchUrl(url)
                    return true
                } else if (view.canGoBack()) {
                    // When the hit test reports UNKNOWN_TYPE, returning false hands the load to
                    // WebView; otherwise the url is loaded explicitly and the default handling is
                    // cancelled.
                    if (hitTestResult.type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false
                    }
                    view.loadUrl(url)
                    return true
                }
                return false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The spinner is dismissed only at exactly 100 and only while it is still showing;
            // lower progress values leave it up.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                val progressBar: ScaleLoadingDialog? = loadingDialog
                if (newProgress==100 && progressBar != null) {
                    if(progressBar.isShowing)
                        dismissLoading()
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            // Returning true tells WebView that this code owns filePathCallback. openFileChooser
            // stores it in the companion field.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                openFileChooser(filePathCallback)
                return true
            }
        }
    }

    private fun dismissLoading() {
        loadingDialog?.let {
            it.dismiss()
            loadingDialog = null
        }
    }

    /**
     * Offers an image-only GET_CONTENT chooser from the host activity with request code 2. The
     * pending callback stays in fileCallback until something invokes it or the dialog is
     * dismissed.
     */
    private fun openFileChooser(callback: ValueCallback<Array<Uri>>) {
        Logger.i("Open ImageChooser For Higher than Android5")
        fileCallback = callback
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.setType("image/*")
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        activity.startActivityForResult(chooserIntent, 2)
    }

    private fun launchUrl(url: String) {
        val intent: Intent
         try {
             // Strings starting with the three listed schemes are parsed as intent URIs; any other
             // link becomes a plain ACTION_VIEW of the parsed uri.
             if(url.startsWith("intent://") || url.startsWith("line://")) {
                 intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
             } else if(url.startsWith("shopeepay://")) {
                 intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
             }  else {
                 intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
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
    companion object{
        /**
         * Shared by all instances, so it holds only the most recent pending chooser callback. Each
         * openFileChooser call replaces it and each dismiss clears it.
         */
        var fileCallback: ValueCallback<Array<Uri>>? = null
    }
}
