/*
 * Builds a centered, untitled dialog with a transparent background from a layout, fills its two
 * fixed labels from string resources, and keeps the back key from closing it. The account, number
 * and switch views are exposed so outside code can set their content and actions. The constructor
 * does all the setup, so the dialog is ready as soon as it is created.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import cn.evmevex.support.ResUtils

class AutoLoginDialog(context: Context): Dialog(context), DialogInterface.OnKeyListener {
    private lateinit var tvWelcome: TextView
    private lateinit var tvLauncher: TextView
    lateinit var tvAccount: TextView
        private set
    lateinit var tvNum: TextView
    lateinit var btnSwitch: Button
        private set

    init {
        this.setCanceledOnTouchOutside(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Window features must be requested before setContentView below, or Android rejects them.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root: View = LayoutInflater.from(context)
                .inflate(ResUtils.getResId(context, "yyxx_auto_login_dialog_0", "layout"), null)
        this.setContentView(root)
        // The window's layout params are set to wrap content on both axes and to center gravity.
        val attributes = this.window?.attributes as WindowManager.LayoutParams
        attributes.height= ViewGroup.LayoutParams.WRAP_CONTENT
        attributes.width= ViewGroup.LayoutParams.WRAP_CONTENT
        attributes.gravity = Gravity.CENTER
        tvWelcome = root.findViewById(ResUtils.getResId(context, "yyxx_tv_welcome", "id"))
        tvWelcome.text = ResUtils.getResString(context, "yyxx_title_auto_login1")
        tvAccount = root.findViewById(ResUtils.getResId(context, "yyxx_iv_account", "id"))
        tvLauncher = root.findViewById(ResUtils.getResId(context, "yyxx_tv_launcher", "id"))
        tvLauncher.text = ResUtils.getResString(context, "yyxx_title_auto_login2")
        tvNum = root.findViewById(ResUtils.getResId(context, "yyxx_iv_num", "id"))
        btnSwitch = root.findViewById(ResUtils.getResId(context, "yyxx_btn_switch", "id"))
        btnSwitch.text = ResUtils.getResString(context, "yyxx_tv_switch")
        this.setOnKeyListener(this)
    }

    /**
     * Consumes every back-key event whose repeatCount is 0, both press and release, so back does
     * not close the dialog. Repeated back events and all other keys return false and get default
     * handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            return true
        }
        return false
    }

}
