/*
 * A dialog built from a layout id passed in, which must contain views named yyxx_dialog_content,
 * yyxx_dialog_left and yyxx_dialog_right, found by name through ResUtils. All setup runs in the
 * constructor: no title, a transparent window, no cancel on outside touch, and the right button
 * shown only when doubleButton is true.
 */
package cn.evmevex.eyuancomm.core.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import cn.evmevex.support.ResUtils

class MessageDialog(
    context: Context,
    private val isLandscape:Boolean,
    private val layoutId:Int,
    private val doubleButton:Boolean
) : Dialog(context) {

    lateinit var textView: TextView
        private set
    lateinit var leftButton: Button
        private set
    lateinit var rightButton: Button
        private set

    init {
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // This must run before initViews calls setContentView, since Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        initViews()

    }

    private fun initViews() {
        val rootView = LayoutInflater.from(context).inflate(layoutId, null)
        setContentView(rootView)

        textView = rootView.findViewById(ResUtils.getResId(context, "yyxx_dialog_content", "id"))
        leftButton = rootView.findViewById(ResUtils.getResId(context, "yyxx_dialog_left", "id"))
        rightButton = rootView.findViewById(ResUtils.getResId(context, "yyxx_dialog_right", "id"))

        if (doubleButton) {
            rightButton.visibility = View.VISIBLE
        } else {
            rightButton.visibility = View.GONE
        }

    }

}
