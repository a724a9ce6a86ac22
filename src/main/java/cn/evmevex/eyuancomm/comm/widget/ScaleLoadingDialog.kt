/*
 * Shows a modal loading indicator: a ScaleLoadingView centered above an optional white caption,
 * inside a dialog window with a transparent background and no title. The constructor sets up the
 * window first and then calls buildLayout. buildLayout adds the vertical layout as content and
 * registers the dialog itself as its key listener. As a result, neither an outside touch nor the
 * back key closes the dialog.
 */
package cn.evmevex.eyuancomm.comm.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ui.scaleprogress.ScaleLoadingView

/**
 * Loading dialog.
 */
class ScaleLoadingDialog(context: Context, desc: String) : Dialog(context),
    DialogInterface.OnKeyListener {
    private var loadingView: ScaleLoadingView? = null
    private lateinit var layout: LinearLayout

    init {
        setCanceledOnTouchOutside(false)
        val window = window
        if (null != window) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // buildLayout runs only after the no-title request because Android rejects
        // requestWindowFeature once content has been added to the window.
        buildLayout(context, desc)
    }

    private fun buildLayout(context: Context, desc: String) {
        // The !! throws if the dialog has no window, so this relies on the window that the Dialog
        // constructor sets up.
        val lp = window!!.attributes
        lp.gravity = Gravity.CENTER
        val rootViewLp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // Size and stroke are given in dp and converted to pixels, so the indicator keeps the same
        // physical size across screen densities.
        val size = DensityUtils.dip2px(context, 60f)
        val doubleCircleStrokeWidth = DensityUtils.dip2px(context, 3f)
        val colorStart = Color.parseColor("#7EB944")
        val colorEnd = Color.parseColor("#1DB1AD")
        loadingView = ScaleLoadingView(
            context, size, doubleCircleStrokeWidth,
            5, colorStart, colorEnd
        )
        val loadingViewLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        loadingViewLp.gravity = Gravity.CENTER
        layout.addView(loadingView, loadingViewLp)
        // The caption is added only for non-empty text; with an empty desc the layout holds just
        // the indicator.
        if (!TextUtils.isEmpty(desc)) {
            val loadingText = TextView(context)
            loadingText.text = desc
            loadingText.setTextColor(Color.WHITE)
            val loadingTextLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loadingTextLp.gravity = Gravity.CENTER
            layout.addView(loadingText, loadingTextLp)
        }
        addContentView(layout, rootViewLp)
        setOnKeyListener(this)
    }

    // Swallows the back key so the dialog cannot be dismissed by it
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the event: only a back press with repeatCount 0 is consumed, and
        // every other key returns false and gets the dialog's default handling.
        return keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0
    }
}
