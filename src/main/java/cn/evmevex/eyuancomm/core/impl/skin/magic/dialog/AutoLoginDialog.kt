/*
 * Builds a borderless auto-login notice dialog from named layout, id and string resources, with a
 * loading icon that spins from construction onward. Outside code can read tvAccount and btnSwitch
 * to fill in the account and react to the switch button, and can also reassign tvNum and
 * ivLoadingView. The dialog registers itself as its own key listener, so every key event passes
 * through onKey first.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import cn.evmevex.support.ResUtils

class AutoLoginDialog(context: Context) :Dialog(context) ,
    DialogInterface.OnKeyListener{
    private lateinit var tvWelcome: TextView
    lateinit var tvAccount: TextView
        private set
    private lateinit var tvLauncher: TextView
    lateinit var tvNum: TextView
    lateinit var btnSwitch: Button
        private set
    lateinit var ivLoadingView: ImageView

    init {
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This comes before the setContentView call inside initView, because the framework
        // requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context)
    }

    /**
     * Returning true consumes the event. A back key event with repeat count 0 is swallowed, so
     * pressing back does not dismiss the dialog. Other keys and auto-repeated back events fall
     * through to default handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {

        return keyCode == KeyEvent.KEYCODE_BACK &&
                event.repeatCount == 0;
    }

    private fun initView(context: Context){
        val layoutInflater = LayoutInflater.from(context)
        val layoutId =
            ResUtils.getResId(context, "yyxx_auto_login_dialog_magic", "layout")
        val root = layoutInflater.inflate(layoutId, null)
        setContentView(root)
        tvWelcome =
            root.findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_welcome", "id"))
        tvWelcome.text =
            ResUtils.getResString(context, "yyxx_title_auto_login1")
        tvAccount =
            root.findViewById<TextView>(ResUtils.getResId(context, "yyxx_iv_account", "id"))
        tvLauncher =
            root.findViewById<TextView>(ResUtils.getResId(context, "yyxx_tv_launcher", "id"))
        tvLauncher.text =
            ResUtils.getResString(context, "yyxx_title_auto_login2")
        tvNum =
            root.findViewById<TextView>(ResUtils.getResId(context, "yyxx_iv_num", "id"))
        btnSwitch =
            root.findViewById<Button>(ResUtils.getResId(context, "yyxx_btn_switch", "id"))
        ivLoadingView =
            root.findViewById<ImageView>(ResUtils.getResId(context, "yyxx_iv_loading", "id"))
        // The pivot sits at 0.5 of the view's own width and height, so the icon turns about its
        // centre. One full turn takes 1000 ms and repeats without end.
        val rotateAnimation =
            RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 1000
        rotateAnimation.repeatCount = Animation.INFINITE
        ivLoadingView.startAnimation(rotateAnimation)
        setOnKeyListener(this)

    }
}
