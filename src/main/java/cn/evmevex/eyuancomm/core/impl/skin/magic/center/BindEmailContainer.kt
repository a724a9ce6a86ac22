/*
 * Shows a dialog that either collects an email and verification code to bind to the logged-in
 * account, or, when SdkLoginInfo already holds an email, shows a tips panel with that email partly
 * masked. The constructor loads the layout and wires every view once, so which panel shows is
 * fixed by the stored email at construction. The captcha button asks SdkRequest for an email code
 * and, on server code 1, starts a countdown job that keeps the button disabled. The confirm button
 * sends uid, email and code to SdkRequest.bindEmail. A successful bind stores the email in
 * SdkLoginInfo, reports code 0 through the callback and dismisses the dialog, which also cancels
 * any running countdown.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.center

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.ext.countDownCoroutines
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * 绑定邮箱
 */
class BindEmailContainer(context: Context, private val callback:(code: Int, message: String)->Unit):Dialog(context) {


    private lateinit var returnIcon: ImageView
    private lateinit var titleView: TextView

    private lateinit var groupLayout: LinearLayout
    private lateinit var tipsLayout: LinearLayout
    private lateinit var emailInput: EventEditText
    private lateinit var captchaInput: EventEditText
    private lateinit var captchaButton: Button
    private lateinit var confirmButton: Button
    private lateinit var tipsText1: TextView
    private lateinit var tipsText2: TextView
    /**
     * Holds the running countdown so that a new request or dismiss() can cancel it; null when no
     * countdown is active.
     */
    private var countDownJob: Job? = null

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must run before initViews, because Android only accepts window features before
        // setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    override fun dismiss() {
        super.dismiss()
        // Cancelling here stops onTick and onFinish from updating the button after the dialog has
        // closed.
        countDownJob?.cancel()
        countDownJob = null
    }

    private fun initViews(context: Context){
        setContentView(ResUtils.getResId(context, "yyxx_member_bind_email_magic", "layout"))
        returnIcon = findViewById(ResUtils.getResId(
            context,
            "yyxx_iv_return",
            "id"
        ))
        returnIcon.setOnClickListener {
            // Turns off clicks for one second to swallow double taps, then restores them. The same
            // pattern guards the captcha and confirm buttons.
            returnIcon.isClickable = false
            dismiss()
            returnIcon.postDelayed({ returnIcon.isClickable = true }, 1000L)
        }
        titleView = findViewById(ResUtils.getResId(
            context,
            "yyxx_tv_title",
            "id"
        ))
        titleView.setText(
            ResUtils.getResString(
                context,
                "yyxx_tv_bind_email"))

        groupLayout = findViewById(ResUtils.getResId(
            context,
            "yyxx_ll_group",
            "id"
        ))
        tipsLayout = findViewById(ResUtils.getResId(
            context,
            "yyxx_ll_tips",
            "id"
        ))

        emailInput = findViewById(ResUtils.getResId(
            context,
            "yyxx_eet_email",
            "id"
        ))
        emailInput.editText.hint = ResUtils.getResString(context, "yyxx_hint_email")
        emailInput.leftImageView.visibility = View.VISIBLE
        emailInput.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_email2_img_magic", "drawable"))

        captchaInput = findViewById(ResUtils.getResId(
            context,
            "yyxx_eet_captcha",
            "id"
        ))
        captchaInput.editText.hint = ResUtils.getResString(context, "yyxx_hint_bind_phone_captcha")

        captchaButton = findViewById(ResUtils.getResId(
            context,
            "yyxx_btn_captcha",
            "id"
        ))
        captchaButton.text = ResUtils.getResString(context, "yyxx_tv_get_captcha")

        captchaButton.setOnClickListener {
            captchaButton.isClickable = false
            requestCaptcha()
            // This only resets isClickable. While the countdown runs, isEnabled stays false, so
            // clicks remain blocked until onFinish.
            captchaButton.postDelayed({ captchaButton.isClickable = true }, 1000L)
        }

        confirmButton = findViewById(ResUtils.getResId(
            context,
            "yyxx_btn_confirm",
            "id"
        ))
        confirmButton.text = ResUtils.getResString(context, "yyxx_tv_confirm")

        confirmButton.setOnClickListener {
            confirmButton.isClickable = false
            bindEmail()
            confirmButton.postDelayed({ confirmButton.isClickable = true }, 1000L)
        }

        tipsText1 = findViewById(ResUtils.getResId(
            context,
            "yyxx_tv_tips1",
            "id"
        ))
        tipsText1.text = ResUtils.getResString(
            context,
            "yyxx_iv_bind_email_tips"
        )

        tipsText2 = findViewById(ResUtils.getResId(
            context,
            "yyxx_tv_tips2",
            "id"
        ))

        // Mask the part between the first three characters and the "@" of the bound email
        val strEmail = if (SdkLoginInfo.instance.email.length > 6){
            SdkLoginInfo.instance.email.run {
                val atIndex = indexOf("@")
                val head = substring(0, minOf(3, atIndex))
                // domain starts at the "@", so the "@" and the domain are kept.
                val domain = substring(atIndex, length)
                head + "xxxx" +domain
            }
        }else{
            SdkLoginInfo.instance.email
        }
        tipsText2.text = strEmail
        // Called only here, so the panel choice is not refreshed after a successful bind. The
        // dialog closes instead.
        updateViewVisibility()
    }

    private fun requestCaptcha(){
        val email = emailInput.editText.text.trim().toString()
        // Only emptiness is checked before the request. The address format is left for the server
        // to judge.
        if (TextUtils.isEmpty(email)) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_email_format_error")
            )
            return
        }
        try {
            val captcha = JSONObject()
            captcha.put("sms_type", "bind")
            captcha.put("email", email)
            SdkRequest.instance.getEmailCaptcha(context, captcha) { resultInfo ->
                if (resultInfo.code == 1) {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    startCountdown()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startCountdown(){
        // Cancels any earlier countdown first, so two jobs never write to the button text at once.
        countDownJob?.let {
            it.cancel()
            countDownJob = null
        }
        // Each tick shows the seconds value as "<n>s" and disables the button. onFinish re-enables
        // it and restores the original label.
        countDownJob = countDownCoroutines(
            60,
            onTick = { seconds ->
                captchaButton.isEnabled = false
                captchaButton.text = "${seconds}s"
            },
            onFinish = {
                captchaButton.isEnabled = true
                captchaButton.text =
                    ResUtils.getResString(captchaButton.context, "yyxx_tv_get_captcha")
            }
        )
    }

    private fun updateViewVisibility(){
        // An empty stored email shows the input form and confirm button. Any stored email hides
        // them and shows the tips panel with the masked address instead.
        if (TextUtils.isEmpty(SdkLoginInfo.instance.email)){
            groupLayout.visibility = View.VISIBLE
            emailInput.visibility = View.VISIBLE
            confirmButton.visibility = View.VISIBLE
            tipsLayout.visibility = View.GONE
        }else{
            groupLayout.visibility = View.GONE
            emailInput.visibility = View.GONE
            confirmButton.visibility = View.GONE
            tipsLayout.visibility = View.VISIBLE
        }
    }

    private fun bindEmail(){
        val email = emailInput.editText.text.trim().toString()
        val captcha = captchaInput.editText.text.trim().toString()
        // The captcha is checked before the email, so when both are empty the user sees the
        // captcha error.
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_captcha_format_error")
            )
            return
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtils.toastInfo(
                context,
                ResUtils.getResString(context, "yyxx_tips_email_format_error")
            )
            return
        }
        try {
            val info = JSONObject()
            // The uid comes from the current login session, not from anything typed in this
            // dialog.
            info.put("uid", SdkLoginInfo.instance.userId)
            info.put("email", email)
            info.put("sms_code", captcha)
            SdkRequest.instance.bindEmail(context, info) { resultInfo ->
                if (resultInfo.code == 1) {
                    // The stored email is updated only on server code 1, so later checks of
                    // SdkLoginInfo see the new binding.
                    SdkLoginInfo.instance.email = email
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    // Reports 0 to the caller rather than the server's code 1, and does so before
                    // dismiss() runs.
                    callback.invoke(0, resultInfo.msg)
                    dismiss()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            // A JSONObject.put failure or any exception thrown while issuing the request is only
            // printed. The user sees no toast and the callback is not invoked.
            e.printStackTrace()
        }
    }
}
