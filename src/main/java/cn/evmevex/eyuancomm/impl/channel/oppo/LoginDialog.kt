/*
 * Builds the login dialog that offers two image buttons. It inflates a layout looked up by name
 * and sizes its window from the orientation flag. It exposes both buttons so that OppoChannel can
 * attach click listeners once construction returns.
 */
package cn.evmevex.eyuancomm.impl.channel.oppo

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

class LoginDialog : Dialog {
    private val landscape: Boolean
    lateinit var ivOppo: ImageView
    lateinit var ivFacebook: ImageView

    constructor(context: Context, landscape: Boolean) : super(context) {
        this.landscape = landscape
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This must run before initViews, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews()
    }

    private fun initViews() {
        val layoutInflater = LayoutInflater.from(context)
        val loginLayoutId = ResUtils.getResId(context, "yyxx_dialog_oppo_login", "layout")
        val view = layoutInflater.inflate(loginLayoutId, null)
        setContentView(
            view
        )
        val layoutParams = window!!.attributes
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        if (landscape) {
            val windowSize: IntArray =
                DensityUtils.getHeightAndWidth(
                    context
                )
            // The width is half of the first value from getHeightAndWidth, so 1080 gives 540. In
            // portrait it is that value minus 80, so 1080 gives 1000.
            layoutParams.width = windowSize[0] / 2
        } else {
            layoutParams.width = DensityUtils.getHeightAndWidth(
                context
            )[0] - 80
        }
        layoutParams.gravity = Gravity.CENTER
        // Both lateinit fields are assigned here, inside the constructor, so they are ready as
        // soon as the dialog object exists.
        ivOppo = view.findViewById(ResUtils.getResId(context, "yyxx_login_iv_oppo", "id"))
        ivFacebook = view.findViewById(ResUtils.getResId(context, "yyxx_login_iv_facebook", "id"))
    }
}
