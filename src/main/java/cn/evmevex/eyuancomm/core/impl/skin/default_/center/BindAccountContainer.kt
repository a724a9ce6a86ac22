/*
 * Dialog that binds an account name and password to the currently logged-in user. The constructor
 * sets up a transparent, untitled window, and initViews wires the return icon, the password
 * visibility toggle and the confirm button. Confirm runs submit, which checks both fields and then
 * sends uid, login type, account and password through SdkRequest.bindMemberUser. On response code
 * 1 it marks SdkLoginInfo as bound, passes 0 and the server message to the callback, and closes.
 * On any other code it only shows the message, so the callback is never called on failure.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.center

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.ext.filterAccount
import cn.evmevex.eyuancomm.comm.ext.filterPwd
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import org.json.JSONObject

/**
 * 账号绑定
 */
class BindAccountContainer(context: Context, private val callback: (code: Int, msg: String) -> Unit) : Dialog(context) {
    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    private lateinit var tvTips: TextView
    private lateinit var btnConfirm: Button

    //显示图标
    private var showImgRes = 0

    //隐藏图标
    private var hideImgRes = 0

    //密码是否可见，默认隐藏
    private var passwordVisible = false

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must run before initViews calls setContentView, because Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    private fun initViews(context: Context){
        setContentView(ResUtils.getResId(context, "yyxx_member_bind_account_0", "layout"))

        showImgRes = ResUtils.getResId(context, "yyxx_show_img", "drawable")
        hideImgRes = ResUtils.getResId(context, "yyxx_hide_img", "drawable")

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener {
            // The icon is disabled for one second after a tap so rapid repeat taps do nothing, and
            // postDelayed turns it back on.
            ivReturn.isClickable = false
            dismiss()
            ivReturn.postDelayed({
                ivReturn.isClickable = true
            }, 1000)
        }

        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_bind_account")

        eetAccount = findViewById(ResUtils.getResId(context, "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_account_img", "drawable"))
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.rightImageView.visibility = View.GONE
        eetAccount.editText.setHint(ResUtils.getResId(context, "yyxx_hint_bind_account_uname", "string"))

        eetPwd = findViewById(ResUtils.getResId(context, "yyxx_eet_pwd", "id"))
        // The field starts masked, which matches passwordVisible being false.
        eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetPwd.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_pwd_img", "drawable"))
        eetPwd.leftImageView.visibility = View.VISIBLE
        eetPwd.editText.setHint(ResUtils.getResId(context, "yyxx_hint_bind_account_pwd", "string"))
        eetPwd.rightImageView.setBackgroundResource(showImgRes)
        eetPwd.rightImageView.visibility = View.VISIBLE
        eetPwd.rightImageView.setOnClickListener {
            it.isClickable = false

            // On the first tap the flag goes false to true, the icon becomes hideImgRes and the
            // text is shown. A second tap reverses all three.
            if (!passwordVisible){
                passwordVisible = true
                eetPwd.rightImageView.setBackgroundResource(hideImgRes)
                eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }else {
                passwordVisible = false
                eetPwd.rightImageView.setBackgroundResource(showImgRes)
                eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Puts the caret back at the end of the text after the input type change.
            eetPwd.editText.setSelection(eetPwd.editText.length())

            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        tvTips = findViewById(ResUtils.getResId(context, "yyxx_tv_tips", "id"))
        tvTips.text = ResUtils.getResString(context, "yyxx_tv_bind_account_tips")

        btnConfirm = findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        btnConfirm.setOnClickListener {
            // Same one-second lock as the return icon, re-enabled whatever submit's outcome.
            btnConfirm.isClickable = false

            submit()

            btnConfirm.postDelayed({
                btnConfirm.isClickable = true
            }, 1000)
        }

    }

    private fun submit(){
        // Both values are trimmed, so leading and trailing spaces are dropped before they are
        // checked and sent.
        val account = eetAccount.editText.text.toString().trim()
        val pwd = eetPwd.editText.text.toString().trim()

        //账号格式不正确
        if (!account.filterAccount()) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_account_format_error")
            )
            return
        }

        //密码格式不正确
        if (!pwd.filterPwd()) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_pwd_format_error")
            )
            return
        }

        // Exceptions from building the JSON or starting the request are only printed. The user
        // gets no toast and the callback is not called.
        try {
            val requestParams = JSONObject()
            requestParams.put("uid", SdkLoginInfo.instance.userId)
            requestParams.put("login_type", SdkLoginInfo.instance.loginType)
            requestParams.put("uname", account)
            requestParams.put("pwd", pwd)
            SdkRequest.instance.bindMemberUser(context, requestParams) {
                // A server code of 1 counts as success and is reported to the callback as 0.
                if (it.code == 1) {
                    // The flag is set before the callback runs, so the callback already sees the
                    // account as bound.
                    SdkLoginInfo.instance.hasBindAccount = true
                    ToastUtils.toastInfo(context, it.msg)
                    callback.invoke(0, it.msg)
                    dismiss()
                } else {
                    ToastUtils.toastInfo(context, it.msg)
                }
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

}
