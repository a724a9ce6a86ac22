/*
 * Inflates a login-method picker dialog and exposes its four icons with private setters, so
 * outside code can read them to attach handlers but not replace them. The Google and Facebook
 * icons keep whatever the layout gives them. The account and guest icons get drawables chosen by
 * the value of ParamsUtils.getLangEnv.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.ResUtils

class ChooseLoginDialog(context: Context): Dialog(context) {
    lateinit var typeGoogle: ImageView
        private set
    lateinit var typeFacebook: ImageView
        private set
    lateinit var typeAccount: ImageView
        private set
    lateinit var typeGuest: ImageView
        private set

    init {
        this.setCanceledOnTouchOutside(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must be requested before setContentView below, or Android rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root: View = LayoutInflater.from(context)
                .inflate(ResUtils.getResId(context, "yyxx_choose_login_dialog_0", "layout"), null)
        this.setContentView(root)
        typeGoogle = root.findViewById(ResUtils.getResId(context, "yyxx_iv_google", "id"))
        typeFacebook = root.findViewById(ResUtils.getResId(context, "yyxx_iv_facebook", "id"))
        typeAccount = root.findViewById(ResUtils.getResId(context, "yyxx_iv_account", "id"))
        typeGuest = root.findViewById(ResUtils.getResId(context, "yyxx_iv_guest", "id"))

        // Default images are set first, and the branch below sets both icons again whatever the
        // value is.
        typeAccount.setImageResource(ResUtils.getResId(context, "yyxx_account_login_img", "drawable"))
        typeGuest.setImageResource(ResUtils.getResId(context, "yyxx_guest_login_img", "drawable"))
        // Trace: 2 selects the _vn drawables, 3 the _cn ones and 4 the _en ones. Any other value,
        // including 0 or a negative, falls through to the unsuffixed defaults. getLangEnv is
        // called again in each else-if, so every comparison uses a fresh result.
        if (ParamsUtils.getLangEnv(context) == 2) {
            typeAccount.setImageResource(ResUtils.getResId(context, "yyxx_account_login_vn_img", "drawable"))
            typeGuest.setImageResource(ResUtils.getResId(context, "yyxx_guest_login_vn_img", "drawable"))
        } else if(ParamsUtils.getLangEnv(context) == 3) {
            typeAccount.setImageResource(ResUtils.getResId(context, "yyxx_account_login_cn_img", "drawable"))
            typeGuest.setImageResource(ResUtils.getResId(context, "yyxx_guest_login_cn_img", "drawable"))
        } else if(ParamsUtils.getLangEnv(context) == 4) {
            typeAccount.setImageResource(ResUtils.getResId(context, "yyxx_account_login_en_img", "drawable"))
            typeGuest.setImageResource(ResUtils.getResId(context, "yyxx_guest_login_en_img", "drawable"))
        } else {
            typeAccount.setImageResource(ResUtils.getResId(context, "yyxx_account_login_img", "drawable"))
            typeGuest.setImageResource(ResUtils.getResId(context, "yyxx_guest_login_img", "drawable"))
        }

    }
}
