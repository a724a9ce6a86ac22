/*
 * Shows a login dialog with no title and a transparent background, built like LinkDialog but from
 * its own layout and without a title, tips or close view. The three icon views are public, so the
 * caller can attach click handlers.
 */
package cn.evmevex.eyuancomm.impl.channel.huawei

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

class LoginDialog(context: Context, private val landscape: Boolean) : Dialog(context) {

    lateinit var ivHw: ImageView
    lateinit var ivGoogle: ImageView
    lateinit var ivFacebook: ImageView

    init {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Called before setupViews because window features must be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupViews()
    }

    private fun setupViews() {
        val inflater = LayoutInflater.from(context)
        val dialogId = ResUtils.getResId(context, "yyxx_dialog_hw_login", "layout")
        val view = inflater.inflate(dialogId, null)
        setContentView(view)

        // Width comes from the first value of DensityUtils.getHeightAndWidth: half of it in
        // landscape, or that value minus 80 otherwise.
        val params = window!!.attributes
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        if (landscape) {
            params.width = DensityUtils.getHeightAndWidth(context)[0] / 2
        } else {
            params.width = DensityUtils.getHeightAndWidth(context)[0] - 80
        }
        params.gravity = Gravity.CENTER

        // The icons are looked up on the inflated view and assigned during init, so they can be
        // used once the constructor returns.
        ivHw = view.findViewById(ResUtils.getResId(context, "yyxx_login_iv_hw", "id"))
        ivGoogle = view.findViewById(ResUtils.getResId(context, "yyxx_login_iv_google", "id"))
        ivFacebook = view.findViewById(ResUtils.getResId(context, "yyxx_login_iv_facebook", "id"))
    }
}
