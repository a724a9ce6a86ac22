/*
 * Shares a link through Facebook's share dialog and reports the outcome to an ICallback as a code
 * and a message. Each share call builds a fresh dialog and registers a new ShareCallback on the
 * singleton's single CallbackManager. It then shows link content made of the URL, hashtag and
 * quote. The result comes back later through onActivityResult, which feeds that same
 * CallbackManager, and the manager then calls the registered ShareCallback.
 */
package cn.evmevex.eyuancomm.core.impl.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.utils.Logger
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

/**
 * 分享的实现
 */

class ShareImpl private constructor(){
    companion object {
        private val instanceLazy: Lazy<ShareImpl> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ShareImpl() }
        val instance: ShareImpl by instanceLazy

        fun getInstanceLazy() = instance
    }

    /**
     * Created on first use and shared by every share call, so onActivityResult always feeds the
     * manager the dialogs registered with.
     */
    private val fbCallbackLazy: Lazy<CallbackManager> = lazy { CallbackManager.Factory.create() }
    private val fbCallback: CallbackManager by fbCallbackLazy

    /**
     * Replaced on each share call, so it only ever refers to the latest dialog.
     */
    private var shareDialog: ShareDialog? = null
    fun share(activity: Activity, url: String, tag: String, quote: String, callback: ICallback){
        shareDialog = ShareDialog(activity)
        // Request code 1001 tags this share's result. Results reach ShareCallback only when the
        // host activity forwards its onActivityResult to ShareImpl.onActivityResult.
        shareDialog?.registerCallback(fbCallback, ShareCallback(callback), 1001)
        val content = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .setShareHashtag(
                ShareHashtag.Builder()
                    .setHashtag(tag)
                    .build()
            )
            .setQuote(quote)
            .build()

        shareDialog?.show(content)
    }

    /**
     * Success maps to 0, while cancel and error both map to -1. Callers can tell those two apart
     * only by the message text.
     */
    class ShareCallback(private val callback: ICallback): FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            Logger.d("facebook share onSuccess")
            callback.onResult(0, "facebook share onSuccess")
        }

        override fun onCancel() {
            Logger.d("facebook share onCancel")
            callback.onResult(-1, "facebook share onCancel")
        }

        override fun onError(error: FacebookException) {
            Logger.d("facebook share onError")
            callback.onResult(-1, "facebook share onError")
        }

    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        fbCallback.onActivityResult(requestCode, resultCode, data)
    }


}
