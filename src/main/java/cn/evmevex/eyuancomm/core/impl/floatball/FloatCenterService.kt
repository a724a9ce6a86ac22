/*
 * Shows a floating ball over a game activity and decides how it looks and what its menu offers,
 * reading every setting from EYuanGameSdk.initBean.floatCfg. A caller gets the service through
 * FloatCenterBinder and hands it an activity and a skin suffix with initService. It then calls
 * attach to create the ball once and show it, detach to hide it, and release to destroy it. The
 * ball view drives the listener: it asks for menu items, reports selections, and asks for a redraw
 * when the ball reaches an edge or half-hides. Every listener branch reads the shared activity and
 * suffix, so initService must run before attach.
 */
package cn.evmevex.eyuancomm.core.impl.floatball

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.widget.ImageView
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.entity.FloatFeature
import cn.evmevex.eyuancomm.core.impl.skin.default_.center.HybridFeatureContainer
import cn.evmevex.eyuancomm.core.impl.skin.magic.center.MemberCenterContainer
import cn.evmevex.eyuancomm.core.utils.CacheBitmapLoader
import cn.evmevex.eyuancomm.core.widget.floatview.FloatBallView
import cn.evmevex.eyuancomm.core.widget.floatview.FloatingBallMenu
import cn.evmevex.support.ResUtils
import cn.evmevex.support.encryption.Md5Utils

class FloatCenterService : Service() {
    /**
     * Created on the first attach and kept through detach, so later attaches show the same view
     * again.
     */
    private var floatingBall: FloatBallView? = null
    private var activity: Activity? = null
    // 皮肤资源后缀
    private var suffix = ""

    /**
     * Passed to FloatBallView. Its remote-icon and feature branches dereference activity with !!,
     * so they depend on initService having run first.
     */
    private val listener = object : FloatBallView.Callback {
        override fun updateBall(ballView: ImageView, leftSide: Boolean, halfHidden: Boolean) {
            // 根据状态应用不同的处理逻辑
            if (halfHidden) {
                // A half-hidden ball is drawn partly transparent and with a side-specific image,
                // so the visible half matches the screen edge it sits on.
                ballView.alpha = 0.8f

                if (leftSide) {
                    // An empty config URL falls back to a bundled drawable whose name carries the
                    // skin suffix, e.g. suffix "_magic" gives "yyxx_float_logo_left_img_magic".
                    // Otherwise the bitmap is read from the cache under the MD5 of the URL, so it
                    // must already be stored under that key.
                    if (TextUtils.isEmpty(EYuanGameSdk.initBean.floatCfg.leftIconUrl)) {
                        ballView.setBackgroundResource(
                            ResUtils.getResId(
                                activity,
                                "yyxx_float_logo_left_img$suffix",
                                "drawable"
                            )
                        )
                    } else {
                        val md5 = Md5Utils.encodeByMD5(EYuanGameSdk.initBean.floatCfg.leftIconUrl)
                        ballView.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(activity!!, md5))
                    }
                } else {
                    if (TextUtils.isEmpty(EYuanGameSdk.initBean.floatCfg.rightIconUrl)) {
                        ballView.setBackgroundResource(
                            ResUtils.getResId(
                                activity,
                                "yyxx_float_logo_right_img$suffix", "drawable"
                            )
                        )
                    } else {
                        val md5 = Md5Utils.encodeByMD5(EYuanGameSdk.initBean.floatCfg.rightIconUrl)
                        ballView.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(activity!!, md5))
                    }
                }

            } else {
                // A fully shown ball is opaque and uses the general icon, with the same
                // drawable-or-cache fallback as the side icons.
                ballView.alpha = 1.0f

                if (TextUtils.isEmpty(EYuanGameSdk.initBean.floatCfg.iconUrl)) {
                    ballView.setBackgroundResource(
                        ResUtils.getResId(
                            activity,
                            "yyxx_float_logo_img$suffix", "drawable"
                        )
                    )
                } else {
                    val md5 = Md5Utils.encodeByMD5(EYuanGameSdk.initBean.floatCfg.iconUrl)
                    ballView.setImageBitmap(CacheBitmapLoader.loadCacheBitmap(activity!!, md5))
                }
            }
        }

        override fun getItems(): MutableList<FloatingBallMenu.MenuItem> {
            // Items are added in a fixed order: member, gif, GM, email, charge, invite, logout,
            // and that order is the menu order. Member and logout need only switchState 1 and get
            // an empty URL, because onItemSelected handles them natively. The other five also need
            // a non-empty URL, since selecting them opens it. With every switch off, the list is
            // empty.
            val items = mutableListOf<FloatingBallMenu.MenuItem>()
            if (EYuanGameSdk.initBean.floatCfg.memberCfg.switchState == 1) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_MEMBER,
                        EYuanGameSdk.initBean.floatCfg.memberCfg.iconUrl, ""
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.gifCfg.switchState == 1 && !TextUtils.isEmpty(
                    EYuanGameSdk.initBean.floatCfg.gifCfg.url
                )
            ) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_GIF,
                        EYuanGameSdk.initBean.floatCfg.gifCfg.iconUrl, EYuanGameSdk.initBean.floatCfg.gifCfg.url
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.gmCfg.switchState == 1 && !TextUtils.isEmpty(
                    EYuanGameSdk.initBean.floatCfg.gmCfg.url
                )
            ) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_GM,
                        EYuanGameSdk.initBean.floatCfg.gmCfg.iconUrl, EYuanGameSdk.initBean.floatCfg.gmCfg.url
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.emailCfg.switchState == 1 && !TextUtils.isEmpty(
                    EYuanGameSdk.initBean.floatCfg.emailCfg.url
                )
            ) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_EMAIL,
                        EYuanGameSdk.initBean.floatCfg.emailCfg.iconUrl, EYuanGameSdk.initBean.floatCfg.emailCfg.url
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.chargeCfg.switchState == 1 && !TextUtils.isEmpty(
                    EYuanGameSdk.initBean.floatCfg.chargeCfg.url
                )
            ) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_CHARGE,
                        EYuanGameSdk.initBean.floatCfg.chargeCfg.iconUrl,
                        EYuanGameSdk.initBean.floatCfg.chargeCfg.url
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.inviteCfg.switchState == 1 && !TextUtils.isEmpty(
                    EYuanGameSdk.initBean.floatCfg.inviteCfg.url
                )
            ) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_INVITE,
                        EYuanGameSdk.initBean.floatCfg.inviteCfg.iconUrl,
                        EYuanGameSdk.initBean.floatCfg.inviteCfg.url
                    )
                )
            }
            if (EYuanGameSdk.initBean.floatCfg.logoutCfg.switchState == 1) {
                items.add(
                    FloatingBallMenu.MenuItem(
                        FloatFeature.FEATURE_LOGOUT,
                        EYuanGameSdk.initBean.floatCfg.logoutCfg.iconUrl, ""
                    )
                )
            }
            return items
        }

        override fun onItemSelected(item: FloatingBallMenu.MenuItem, position: Int) {
            when (item.type) {
                FloatFeature.FEATURE_MEMBER -> {
                    // Only the exact suffix "_magic" picks the magic-skin member center; any other
                    // value, including the empty one, uses the default skin's container.
                    if (suffix == "_magic") {
                        MemberCenterContainer(activity!!).show()
                    } else {
                        cn.evmevex.eyuancomm.core.impl.skin.default_.center.MemberCenterContainer(activity!!).show()
                    }
                }

                FloatFeature.FEATURE_LOGOUT -> {
                    // Reports the account switch with code 0; if no callback is registered,
                    // nothing happens.
                    EYuanGameSdk.floatBallLogoutCallback?.onResult(0, "浮标切换账号")
                }

                else -> {
                    // Every remaining type opens its configured URL in the hybrid container.
                    // getItems adds such items only when that URL is non-empty.
                    HybridFeatureContainer(activity!!, item.url).show()
                }
            }
        }

        override fun onMenuToggled(visible: Boolean) {

        }

    }

    fun attach() {
        // Returns silently until initService has supplied an activity.
        if (activity == null) {
            return
        }
        if (floatingBall == null) {
            floatingBall = FloatBallView(activity!!, EYuanGameSdk.isLandscape, suffix, listener)
        }
        floatingBall?.show()
    }


    fun detach() {
        // Only hides the ball; the view stays for the next attach.
        floatingBall?.hide()
    }

    fun initService(activity: Activity, suffix: String) {
        this.activity = activity
        this.suffix = suffix
    }


    /**
     * Each bind returns a new binder that exposes this service instance to the binding code.
     */
    override fun onBind(intent: Intent?): IBinder {
        return FloatCenterBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }


    fun release() {
        // Destroys the ball view if one was ever created; with no prior attach it is skipped.
        floatingBall?.destroy()
    }


    inner class FloatCenterBinder : Binder() {
        /**
         * Lets the manager reach this instance directly after casting the IBinder from
         * onServiceConnected.
         */
        val service: FloatCenterService
            get() = this@FloatCenterService
    }
}
