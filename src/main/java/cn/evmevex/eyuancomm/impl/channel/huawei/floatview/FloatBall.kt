package cn.evmevex.eyuancomm.impl.channel.huawei.floatview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatBallMenu.FloatBallMenuItem
import cn.evmevex.eyuancomm.impl.channel.huawei.floatview.FloatBallMenu.FloatingBallMenuCallback
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.scheduler.ScheduledWorker
import java.util.concurrent.TimeUnit

class FloatBall(private val activity: Activity, private val landscape: Boolean, private val callback: FloatBallCallback) : FrameLayout(activity), View.OnTouchListener {

    private lateinit var windowManager: WindowManager
    private lateinit var wlp: WindowManager.LayoutParams
    private lateinit var rootLinearLayout: LinearLayout
    private lateinit var frameLayout: FrameLayout
    private lateinit var ballView: ImageView
    private lateinit var ballMenu: FloatBallMenu
    private lateinit var menu: PopupWindow
    private var dragged = false
    private var downX = 0f
    private var downY = 0f
    private var menuShowing = false
    private val TIMER_MSG = 1000
    private var hidden = false
    private var leftLocation = true
    private var menuItemCount = 0
    private var notFullScreen = false
    private var scheduler: ScheduledWorker? = null

    /**
     * Runs on the main looper, so the view changes in handleMessage happen on the UI thread
     * whatever thread the worker fires on.
     */
    private val timerHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == TIMER_MSG) {
                setHidden(true)
                callback.onUpdateBallView(ballView, leftLocation, true)
                // Cancelling after the first hide makes the fixed-rate timer act as a one-shot;
                // touches and menu dismissal restart it.
                if (scheduler != null) {
                    scheduler!!.cancel()
                }
            }
        }
    }

    init {
        // True when the activity window lacks FLAG_FULLSCREEN, meaning the status bar is visible
        // and the menu must be shifted down by its height.
        notFullScreen = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != WindowManager.LayoutParams.FLAG_FULLSCREEN
        initLayoutParams()
        initViews()
        addView(rootLinearLayout)
        // Order matters: wlp is built in initLayoutParams and the child views in initViews, so
        // both must run before the window is added.
        windowManager.addView(this, wlp)
        // The worker is created after the view is added, so the first hide tick never fires before
        // the ball exists.
        scheduler = ScheduledWorker(1)
        scheduleHideTimer()
    }

    private fun initViews() {
        rootLinearLayout = LinearLayout(activity)
        rootLinearLayout.layoutParams = ViewGroup.LayoutParams(
                DensityUtils.dip2px(activity, 48f),
                DensityUtils.dip2px(activity, 48f))
        frameLayout = FrameLayout(activity)
        frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ballView = ImageView(activity)
        ballView.layoutParams = ViewGroup.LayoutParams(DensityUtils.dip2px(activity, 48f),
                DensityUtils.dip2px(activity, 48f))
        callback.onUpdateBallView(ballView, leftLocation, false)
        ballView.scaleType = ImageView.ScaleType.FIT_XY
        ballView.setOnTouchListener(this)
        frameLayout.addView(ballView)
        // 初始化菜单
        ballMenu = FloatBallMenu(activity, object : FloatingBallMenuCallback {
            override fun onMenuItemClick(item: FloatBallMenuItem, pos: Int) {
                callback.onMenuItemClick(this@FloatBall, item, pos)
                // Dismissing fires onMenuDismissed, which clears menuShowing and restarts the hide
                // timer.
                menu.dismiss()
            }

            override fun onDismissMenu() {
                callback.onDismissMenu(this@FloatBall)
            }

            override fun onInitMenuData(): List<FloatBallMenuItem> {
                menuItemCount = callback.onInitMenuData().size
                return callback.onInitMenuData()
            }
        })
        menu = PopupWindow(activity)
        menu.contentView = ballMenu.contentView
        // menuItemCount is set only when the menu asks for its data through onInitMenuData; before
        // that it is 0. One 48 dp slot per item plus one for the ball, e.g. 3 items gives 192 dp.
        menu.width = DensityUtils.dip2px(activity,
                menuItemCount * 48f + 48f)
        menu.height = DensityUtils.dip2px(activity, 48f)
        menu.isFocusable = true
        menu.setBackgroundDrawable(ColorDrawable())
        menu.isOutsideTouchable = true
        menu.setOnDismissListener { onMenuDismissed(this) }
        if (landscape) {
            setMenuLayoutInScreen()
        }
        rootLinearLayout!!.addView(frameLayout)
    }

    private fun initLayoutParams() {
        windowManager = activity!!.windowManager
        wlp = WindowManager.LayoutParams()
        // Type stays in the application window range and is added through the activity's window
        // manager.
        wlp.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
        wlp.format = PixelFormat.RGBA_8888
        // Not focusable, so key input keeps going to the activity underneath.
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        wlp.gravity = Gravity.LEFT or Gravity.TOP
        wlp.x = 0
        // Starts vertically at half of element 1 of getHeightAndWidth.
        wlp.y = DensityUtils.getHeightAndWidth(activity)[1] / 2
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun scheduleHideTimer() {
        // First fires 10 seconds after scheduling, then every 10 seconds until cancelled. Once
        // release has nulled the scheduler, this does nothing.
        scheduler?.invokeAtFixedRate({ postHideMessage(this@FloatBall) }, 10, 10, TimeUnit.SECONDS)
    }


    private fun toggleMenu() {
        if (menuShowing) {
            menuShowing = false
            menu.dismiss()
        } else {
            menuShowing = true
            ballMenu.updateLayout(leftLocation)
            if (notFullScreen) {
                // 状态栏可见，菜单需下移状态栏高度
                menu.showAtLocation(ballMenu.contentView, Gravity.NO_GRAVITY, wlp.x + 10, wlp.y + getStatusBarHeight(activity))
            } else {
                if (isMiuiNotch()) { // MIUI刘海屏适配
                    menu.showAtLocation(ballMenu.contentView, Gravity.NO_GRAVITY, wlp.x + 10, wlp.y + getStatusBarHeight(activity))
                }else if (hasDisplayCutout(activity)){
                    // 刘海屏适配
                    menu.showAtLocation(ballMenu.contentView, Gravity.NO_GRAVITY, wlp.x + 10, wlp.y + getStatusBarHeight(activity))
                } else {
                    menu.showAtLocation(ballMenu.contentView, Gravity.NO_GRAVITY, wlp.x + 10, wlp.y)
                }
            }
        }
    }

    // miui刘海屏适配
    private fun isMiuiNotch(): Boolean {
        var isNotch = false
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            // Reads the property with default 0; any reflection failure leaves the result false.
            isNotch = method.invoke(null, "ro.miui.notch", 0) as Int == 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isNotch
    }

    fun attach() {
        // Acts only from GONE, and detach only from VISIBLE, so repeated calls have no effect.
        if (visibility == GONE) {
            scheduleHideTimer()
            ballView.visibility = VISIBLE
            frameLayout.visibility = VISIBLE
            rootLinearLayout.visibility = VISIBLE
            this@FloatBall.visibility = VISIBLE
        }
    }

    fun detach() {
        if (visibility == VISIBLE) {
            if (menuShowing) {
                menuShowing = false
                menu.dismiss()
            }

            scheduler?.cancel()
            ballView.visibility = GONE
            frameLayout.visibility = GONE
            rootLinearLayout.visibility = GONE
            this@FloatBall.visibility = GONE
        }
    }

    fun dismissMenu() {
        menuShowing = false
        menu.dismiss()
        // Redraws the ball in its shown state. The dismiss listener restarts the hide timer.
        callback.onUpdateBallView(ballView, leftLocation, false)
    }

    fun getActivity(): Activity{
        return activity
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Any touch stops auto-hiding; it is restarted after a drag or when the menu closes.
        scheduler?.cancel()
        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragged = false
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                v.performClick()
                // Snaps to the nearer edge using half of element 0; with 1080 px, x = 540 snaps
                // left and x = 541 snaps right.
                if (wlp!!.x <= DensityUtils.getHeightAndWidth(activity)[0] / 2) {
                    wlp.x = 0
                    leftLocation = true
                } else {
                    wlp.x = DensityUtils.getHeightAndWidth(activity)[0]
                    leftLocation = false
                }
                windowManager!!.updateViewLayout(this, wlp)
                // A release without a drag counts as a tap and toggles the menu instead of
                // restarting the timer.
                if (dragged) {
                    scheduleHideTimer()
                } else {
                    toggleMenu()
                }
                setHidden(false)
                callback.onUpdateBallView(ballView, leftLocation, false)
            }
            MotionEvent.ACTION_MOVE -> {
                val curX = event.x
                val curY = event.y
                // Counts as a drag when either axis moves more than 3 px from the down point.
                // downX/downY are view-local, so raw minus down keeps the grab point under the
                // finger.
                if (Math.abs(downX - curX) > 3 || Math.abs(downY - curY) > 3) {
                    wlp.x = (x - downX).toInt()
                    wlp.y = (y - downY).toInt()
                    windowManager.updateViewLayout(this, wlp)
                    dragged = true
                    if (menu.isShowing) {
                        menu.dismiss()
                        menuShowing = false
                    }
                    // Returning false while dragging leaves the event unconsumed.
                    return false
                }
            }
        }
        return true
    }

    fun release() {
        menu.dismiss()
        // After this, attach can no longer restart the hide timer because the scheduler is gone.
        if (scheduler != null) {
            scheduler!!.cancel()
            scheduler = null
        }
        frameLayout.removeAllViews()
        rootLinearLayout.removeAllViews()
        removeAllViews()
        windowManager.removeView(this)
    }

    private fun setMenuLayoutInScreen() {
        try {
            // Sets PopupWindow's private mLayoutInScreen by reflection; on failure the stack trace
            // is printed and the menu keeps default placement.
            val field = PopupWindow::class.java.getDeclaredField("mLayoutInScreen")
            field.isAccessible = true
            field.set(menu, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun postHideMessage(floatBall: FloatBall) {
        floatBall.timerHandler.sendEmptyMessage(floatBall.TIMER_MSG)
    }

    private fun onMenuDismissed(floatBall: FloatBall) {
        floatBall.menuShowing = false
        floatBall.scheduleHideTimer()
    }

    private fun setHidden(isHidden: Boolean) {
        // While the menu is open on a visible ball, size changes are skipped so the menu stays
        // anchored.
        if (menuShowing && !hidden) {
            return
        }
        hidden = isHidden
        if (isHidden) {
            // Hidden state halves the width to 24 dp while keeping 48 dp height.
            rootLinearLayout!!.layoutParams = LayoutParams(
                    DensityUtils.dip2px(activity, 24f),
                    DensityUtils.dip2px(activity, 48f))
            this.layoutParams = LayoutParams(
                    DensityUtils.dip2px(activity, 24f),
                    DensityUtils.dip2px(activity, 48f))
            frameLayout.updateViewLayout(ballView, this.layoutParams)
        } else {
            rootLinearLayout!!.layoutParams = LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 48f))
            this.layoutParams = LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 48f))
            frameLayout.updateViewLayout(ballView, this.layoutParams)
        }
    }

    private fun getStatusBarHeight(context: Context): Int {
        @SuppressLint("InternalInsetResource") val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    /**
     * 检测当前窗口是否存在刘海屏（DisplayCutout），仅 API 28 及以上
     */
    private fun hasDisplayCutout(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                val rootWindowInsets = activity.window.decorView.rootWindowInsets
                // rootWindowInsets is null until the decor view is attached, which reports no
                // cutout.
                return if (rootWindowInsets != null) {
                    rootWindowInsets.displayCutout != null
                } else false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    interface FloatBallCallback {
        /**
         * 初始化菜单数据
         */
        fun onInitMenuData(): List<FloatBallMenuItem>

        /**
         * 菜单项被点击
         */
        fun onMenuItemClick(ball: FloatBall, item: FloatBallMenuItem, pos: Int)
        fun onUpdateBallView(ballView: ImageView, isLeftLocation: Boolean, isHide: Boolean)

        /**
         * 菜单被取消
         */
        fun onDismissMenu(ball: FloatBall)
    }

}
