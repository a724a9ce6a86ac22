package cn.evmevex.eyuancomm.core.widget.floatview

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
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
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.scheduler.ScheduledWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * A draggable ball added to the activity's window; a tap opens a popup menu, and after 10 idle
 * seconds the ball tucks half into the screen edge.
 */
internal class FloatBallView(
    private val activity: Activity,
    private val layoutInScreen: Boolean,
    suffix: String,
    private val callback: Callback
) :
    FrameLayout(activity), View.OnTouchListener {
    private lateinit var windowManager: WindowManager
    private lateinit var layoutParams: WindowManager.LayoutParams
    private lateinit var menu: android.widget.PopupWindow
    private lateinit var ballMenu: FloatingBallMenu
    private lateinit var ballView: ImageView
    private var saleBadge: ImageView? = null
    private lateinit var rootLayout: LinearLayout
    private lateinit var frameLayout: FrameLayout
    private var moved = false
    private var downX = 0f
    private var downY = 0f
    private var menuShowing = false
    private var halfHidden = false

    private var idleWorker: ScheduledWorker? = null
    private var menuColumns = 0

    private var statusBarHeight = 0

    private var leftSide = true

    private var notFullscreen = false


    interface Callback {
        fun getItems(): List<FloatingBallMenu.MenuItem>
        fun updateBall(ballView: ImageView, leftSide: Boolean, halfHidden: Boolean)
        fun onMenuToggled(checked: Boolean)
        fun onItemSelected(item: FloatingBallMenu.MenuItem, position: Int)
    }

    init {
        // True when the activity window lacks FLAG_FULLSCREEN.
        notFullscreen = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != WindowManager.LayoutParams.FLAG_FULLSCREEN
        initWindowParams()
        initViews(suffix)
        addView(rootLayout)
        windowManager.addView(this, layoutParams)
        idleWorker = ScheduledWorker(1)
        startIdleTimer()
    }

    // Tucks the ball half into the screen edge after 10 seconds without interaction
    private fun startIdleTimer() {
        idleWorker?.invokeAtFixedRate(
            { handler.sendEmptyMessage(MSG_IDLE_TIMEOUT) },
            10,
            10,
            TimeUnit.SECONDS
        )
    }

    private fun toggleMenu() {
        if (menuShowing) {
            menuShowing = false
            if(saleBadge != null) {
                saleBadge!!.visibility = View.VISIBLE
            }
            menu.dismiss()
        } else {
            if(saleBadge != null) {
                saleBadge!!.visibility = View.GONE
            }
            menuShowing = true
            callback.onMenuToggled(false)
            ballMenu.setRightAligned(leftSide)
            // Any touch inside the popup shows the badge again; returning false leaves normal
            // popup touch handling in place.
            menu.setTouchInterceptor(object : OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if(saleBadge != null) {
                        saleBadge!!.visibility = View.VISIBLE
                    }
                    return false
                }
            })
            val position = IntArray(2)
            ballView.getLocationOnScreen(position)
            // The menu opens at the window's x, with its top half a ball height above the ball's
            // top.
            menu.showAtLocation(
                ballMenu.contentView,
                Gravity.NO_GRAVITY,
                layoutParams.x,
                position[1] - ballView.height / 2
            )
        }
    }


    fun hide() {
        // Only acts when visible: closes the menu and stops the idle timer before hiding every
        // layer.
        if(visibility == View.VISIBLE) {
            if (menuShowing) {
                menuShowing = false
                menu.dismiss()
            }
            idleWorker?.cancel()
            ballView.visibility = View.GONE
            frameLayout.visibility = View.GONE
            rootLayout.visibility = View.GONE;
            visibility = View.GONE
        }
    }

    fun getSaleBadge(): ImageView? {
        return saleBadge
    }


    // Lets the popup menu be laid out relative to the whole screen
    private fun enableLayoutInScreen() {
        try {
            // Sets PopupWindow's private mLayoutInScreen flag by reflection; on failure the stack
            // trace is printed and the popup keeps its default layout.
            val field = PopupWindow::class.java.getDeclaredField("mLayoutInScreen")
            field.setAccessible(true)
            field.set(menu, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews(suffix: String) {
        rootLayout = LinearLayout(activity);
        rootLayout.layoutParams = ViewGroup.LayoutParams(
            DensityUtils.dip2px(activity, 48f),
            DensityUtils.dip2px(activity, 72f)
        )
        frameLayout = FrameLayout(activity)
        frameLayout.setLayoutParams(
            LayoutParams(
                DensityUtils.dip2px(activity, 48f),
                DensityUtils.dip2px(activity, 72f)
            )
        )
        ballView = ImageView(activity)
        val lParams =
            LayoutParams(
                DensityUtils.dip2px(activity, 48f),
                DensityUtils.dip2px(activity, 48f)
            )
        lParams.gravity = Gravity.BOTTOM
        ballView!!.layoutParams = lParams
        callback.updateBall(ballView!!, leftSide, false)
        ballView!!.scaleType = ImageView.ScaleType.FIT_XY
        ballView.setOnTouchListener(this)
        frameLayout.addView(ballView)
        Logger.i(
            EYuanGameSdk.initBean
                .floatCfg.sale_cfg.toString()
        )
        ballMenu = FloatingBallMenu(activity, object : FloatingBallMenu.MenuCallback {
            override val menuItems: List<FloatingBallMenu.MenuItem> get() {
                menuColumns = callback.getItems().size
                return callback.getItems()
            }

            override fun onItemClick(item: FloatingBallMenu.MenuItem?, position: Int) {
                callback.onItemSelected(item!!, position)
                menu.dismiss()
            }
        }, suffix)
        menu = PopupWindow(activity)
        menu.setContentView(ballMenu.contentView)

        // menuColumns is set only when ballMenu asks for its items, so the width uses whatever
        // count it holds here, e.g. 3 items give 48 + 3 * 48 = 192 dp, 0 items give 48 dp.
        menu.width = DensityUtils.dip2px(activity, 48f * 1 + menuColumns * 48f)

        menu.height = LayoutParams.WRAP_CONTENT
        menu.isFocusable = true
        // A background drawable lets isOutsideTouchable close the popup on older platform
        // versions.
        menu.setBackgroundDrawable(ColorDrawable())
        menu.isOutsideTouchable = true
        // Covers every close path, including outside taps and item clicks, so menuShowing and the
        // idle timer stay in step.
        menu.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                menuShowing = false
                startIdleTimer()
            }
        })

        // The sale badge exists only when the sale status is 1; otherwise saleBadge stays null and
        // every badge update is skipped.
        if (EYuanGameSdk.initBean.floatCfg.sale_cfg.cfgS == 1) {
            ballMenu.saleIcon.visibility = View.VISIBLE
            saleBadge = ImageView(context)
            val lp =
                LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 24f)
                )


            lp.gravity = Gravity.TOP
            saleBadge!!.layoutParams = lp
            val id = ResUtils.getResId(
                saleBadge!!.context,
                "yyxx_left_sale", "drawable"
            )
            saleBadge!!.setImageResource(id)

            frameLayout.addView(saleBadge)
        }

        if (layoutInScreen) {
            enableLayoutInScreen()
        }
        rootLayout.addView(frameLayout)
        statusBarHeight = getStatusBarHeight(activity)
    }


    private fun setHalfHidden(halfHidden: Boolean) {
        // While the menu is open and the ball is fully shown, the ball is not tucked away or
        // resized.
        if (menuShowing && !this.halfHidden) {
            return
        }
        this.halfHidden = halfHidden
        // Half-hidden: a 24 dp wide window shows half of the ball, which shrinks to 24x48 dp and
        // is pinned to the bottom corner on its current side.
        if (halfHidden) {
            setLayoutParams(
                LayoutParams(
                    DensityUtils.dip2px(activity, 24f),
                    DensityUtils.dip2px(activity, 72f)
                )
            )

            rootLayout.layoutParams = LayoutParams(
                DensityUtils.dip2px(activity, 36f),
                DensityUtils.dip2px(activity, 72f)
            )
            val tParams =
                LayoutParams(
                    DensityUtils.dip2px(activity, 24f),
                    DensityUtils.dip2px(activity, 48f)
                )
            if (leftSide) {
                if(saleBadge != null) {
                    saleBadge!!.setImageResource(
                        ResUtils.getResId(
                            context,
                            "yyxx_left_down_sale", "drawable"
                        )
                    )
                }
                tParams.gravity = Gravity.LEFT or Gravity.BOTTOM
            } else {
                if(saleBadge != null) {
                    saleBadge!!.setImageResource(
                        ResUtils.getResId(
                            context,
                            "yyxx_right_down_sale", "drawable"
                        )
                    )
                }
                tParams.gravity = Gravity.RIGHT or Gravity.BOTTOM
            }
            frameLayout.updateViewLayout(ballView, tParams)
            val lP =
                LayoutParams(
                    DensityUtils.dip2px(activity, 36f),
                    DensityUtils.dip2px(activity, 24f)
                )
            lP.gravity = Gravity.TOP
            saleBadge?.layoutParams = lP
            if (saleBadge != null) {
                frameLayout.updateViewLayout(saleBadge, lP)
            }
        } else {
            rootLayout.layoutParams = LayoutParams(
                DensityUtils.dip2px(activity, 48f),
                DensityUtils.dip2px(activity, 72f)
            )
            setLayoutParams(
                LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 72f)
                )
            )
            val tParams =
                LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 48f)
                )
            tParams.gravity = Gravity.BOTTOM
            ballView.layoutParams = tParams
            frameLayout.updateViewLayout(ballView, tParams)
            val lP =
                LayoutParams(
                    DensityUtils.dip2px(activity, 48f),
                    DensityUtils.dip2px(activity, 24f)
                )
            lP.gravity = Gravity.TOP
            saleBadge?.setImageResource(
                ResUtils.getResId(
                    context,
                    "yyxx_left_sale", "drawable"
                )
            )
            saleBadge?.layoutParams = lP
            if (saleBadge != null) {
                frameLayout.updateViewLayout(saleBadge, lP)
            }
        }
    }

    fun show() {
        // Only acts from GONE, and restarts the idle countdown.
        if(visibility == View.GONE) {
            startIdleTimer()
            ballView.visibility = View.VISIBLE
            frameLayout.visibility = View.VISIBLE
            rootLayout.visibility = View.VISIBLE
            visibility = View.VISIBLE
        }
    }

    private fun getStatusBarHeight(context: Context): Int {
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the dimen is absent, and looking up id 0 throws.
        return context.resources.getDimensionPixelSize(resourceId)
    }

    private fun initWindowParams() {
        windowManager = activity.windowManager
        layoutParams = WindowManager.LayoutParams()
        layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
        layoutParams.format = PixelFormat.RGBA_8888
        // Not focusable, so key input keeps going to the activity's own window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        layoutParams.gravity = Gravity.LEFT or Gravity.TOP
        layoutParams.x = 0
        layoutParams.y = DensityUtils.getHeightAndWidth(activity)[1] / 2
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    }

    /**
     * Runs on the main looper so the idle timeout changes views on the UI thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_IDLE_TIMEOUT -> {
                    setHalfHidden(true)
                    callback.updateBall(ballView!!, leftSide, true)
                    // The tuck happens once per idle period; the timer is restarted after a drag
                    // ends or when the menu is dismissed.
                    idleWorker?.cancel()
                }

                else -> {}
            }
        }
    }

    fun destroy() {
        idleWorker?.cancel()
        // Nulling the worker turns later startIdleTimer or cancel calls into no-ops.
        idleWorker = null
        menu.dismiss()
        frameLayout.removeAllViews()
        rootLayout.removeAllViews()
        this.removeAllViews()
        windowManager.removeView(this)
    }
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Any touch stops the idle countdown so the ball is not tucked in mid-gesture.
        idleWorker?.cancel()
        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
                downX = event.x
                downY = event.y
                return true
            }

            MotionEvent.ACTION_UP -> {
                v.performClick()
                // Snap the ball to the nearest horizontal edge
                if (layoutParams.x <= DensityUtils.getHeightAndWidth(activity)[0] / 2) {
                    layoutParams.x = 0
                    leftSide = true
                } else {
                    layoutParams.x = DensityUtils.getHeightAndWidth(activity)[0]
                    leftSide = false
                }
                windowManager.updateViewLayout(this, layoutParams)
                // A drag restarts the idle countdown; a tap toggles the menu instead, and the
                // menu's dismiss listener restarts the countdown when it closes.
                if (moved) {
                    startIdleTimer()
                } else {
                    toggleMenu()
                }
                // Releasing always brings a tucked ball back to full size.
                setHalfHidden(false)
                callback.updateBall(ballView!!, leftSide, false)
            }

            MotionEvent.ACTION_MOVE -> {
                val mX = event.x
                val mY = event.y
                // A move counts as a drag once the finger has gone more than 3 px on either
                // axis; smaller jitter keeps the touch a tap that toggles the menu on release.
                if (abs(downX - mX) > 3 || abs(downY - mY) > 3) {
                    // event.x/y are relative to the ball, so subtracting the down offset from the
                    // raw position keeps the grab point under the finger; the status bar height is
                    // removed from y as well.
                    layoutParams.x = (x - downX).toInt()
                    layoutParams.y = (y - downY - statusBarHeight).toInt()
                    windowManager.updateViewLayout(this, layoutParams)
                    moved = true
                    if (menu.isShowing) {
                        menu.dismiss()
                        menuShowing = false
                    }
                    return false
                }
            }

            MotionEvent.ACTION_CANCEL -> startIdleTimer()
        }
        return true
    }

    companion object {
        private const val MSG_IDLE_TIMEOUT = 1000
    }
}
