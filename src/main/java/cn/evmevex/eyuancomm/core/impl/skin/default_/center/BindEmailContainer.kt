/*
 * Shows a dialog for binding an email address to the logged-in user, switching between an entry
 * form and a masked tip depending on whether SdkLoginInfo already holds an email. The constructor
 * builds all views once through initViews. A captcha request for the typed address starts a
 * 60-second button countdown held in countDownJob, and dismiss cancels that countdown. A
 * successful bind stores the address in the shared login info, reports to the callback and closes
 * the dialog.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.center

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
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * The callback is invoked only after a successful bind, with 0 and the server message; failures
 * only produce a toast.
 */
class BindEmailContainer(
    context: Context,
    private val callback: (Int, String) -> Unit
) : Dialog(context) {

    private lateinit var llGroup: LinearLayout
    private lateinit var llTips: LinearLayout
    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var eetEmail: EventEditText
    private lateinit var eetCaptcha: EventEditText
    private lateinit var btnCaptcha: Button
    private lateinit var btnConfirm: Button
    private lateinit var tvBindTips1: TextView
    private lateinit var tvBindTips2: TextView
    /**
     * Holds the running captcha countdown, or null when none is running; startCountDown replaces
     * it and dismiss clears it, so a closed dialog stops updating its button.
     */
    private var countDownJob: Job? = null

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Window features must be requested before content is added, and initViews calls
        // setContentView right after, so this line has to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    override fun dismiss() {
        super.dismiss()
        countDownJob?.cancel()
        countDownJob = null
    }

    private fun initViews(context: Context) {
        setContentView(ResUtils.getResId(context, "yyxx_member_bind_email_0", "layout"))
        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener {
            // Blocks repeat taps for one second; the re-enable is posted to the view, so it still
            // runs after the dialog is dismissed.
            ivReturn.isClickable = false
            dismiss()
            ivReturn.postDelayed({ ivReturn.isClickable = true }, 1000)
        }
        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_bind_email")

        llGroup = findViewById(ResUtils.getResId(context, "yyxx_ll_group", "id"))
        llTips = findViewById(ResUtils.getResId(context, "yyxx_ll_tips", "id"))
        eetEmail = findViewById(ResUtils.getResId(context, "yyxx_eet_email", "id"))
        eetEmail.editText.hint = ResUtils.getResString(context, "yyxx_hint_email")
        eetEmail.leftImageView.visibility = View.VISIBLE
        eetEmail.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_email2_img", "drawable"))
        eetCaptcha = findViewById(ResUtils.getResId(context, "yyxx_eet_captcha", "id"))
        eetCaptcha.editText.hint = ResUtils.getResString(context, "yyxx_hint_bind_phone_captcha")
        btnCaptcha = findViewById(ResUtils.getResId(context, "yyxx_btn_captcha", "id"))
        btnCaptcha.text = ResUtils.getResString(context, "yyxx_tv_get_captcha")
        btnCaptcha.setOnClickListener {
            // This one-second guard only throttles taps; during the countdown, isEnabled = false
            // is what stops further captcha requests.
            btnCaptcha.isClickable = false
            requestCaptcha()
            btnCaptcha.postDelayed({ btnCaptcha.isClickable = true }, 1000)
        }
        btnConfirm = findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        btnConfirm.setOnClickListener {
            btnConfirm.isClickable = false
            confirmBind()
            btnConfirm.postDelayed({ btnConfirm.isClickable = true }, 1000)
        }
        tvBindTips1 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips1", "id"))
        tvBindTips1.text = ResUtils.getResString(context, "yyxx_iv_bind_email_tips")
        tvBindTips2 = findViewById(ResUtils.getResId(context, "yyxx_tv_tips2", "id"))
        // Mask the local part of a bound email, keeping its first three characters and the domain
        val emailTips =
            if (SdkLoginInfo.instance.email.length > 6)
                SdkLoginInfo.instance.email.substring(0, minOf(3, SdkLoginInfo.instance.email.indexOf("@"))) + "xxxx" +
                        SdkLoginInfo.instance.email.substring(
                            SdkLoginInfo.instance.email.indexOf("@"),
                            SdkLoginInfo.instance.email.length
                        )
            else SdkLoginInfo.instance.email
        tvBindTips2.text = emailTips
        // This must run last because it touches lateinit views that are assigned above.
        updateVisibility()
    }

    private fun requestCaptcha() {
        // Trimming first makes whitespace-only input count as empty; emptiness is the only check
        // before sending.
        val email = eetEmail.editText.text.trim().toString()
        if (TextUtils.isEmpty(email)) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_email_format_error"))
            return
        }
        try {
            val json = JSONObject().apply {
                put("sms_type", "bind")
                put("email", email)
            }
            // Code 1 means success, and only then does the countdown start; the server message is
            // toasted in both cases.
            SdkRequest.instance.getEmailCaptcha(context, json) { resultInfo ->
                if (resultInfo.code == 1) {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    startCountDown()
                } else
                    ToastUtils.toastInfo(context, resultInfo.msg)
            }
        } catch (e: Exception) {
            // Exceptions from building the JSON or issuing the request are only printed, leaving
            // the dialog unchanged.
            e.printStackTrace()
        }
    }

    private fun startCountDown() {
        // Cancelling any earlier countdown first keeps two jobs from both writing the button text.
        countDownJob?.cancel()
        countDownJob = null
        countDownJob = countDownCoroutines(60, { seconds ->
            btnCaptcha.isEnabled = false
            // Each tick disables the button and shows the remaining seconds, for example "42s";
            // the second lambda re-enables it and restores the label.
            btnCaptcha.text = "${seconds}s"
        }, {
            btnCaptcha.isEnabled = true
            btnCaptcha.text = ResUtils.getResString(btnCaptcha.context, "yyxx_tv_get_captcha")
        })
    }

    private fun updateVisibility() {
        // No bound email shows the input group, email field and confirm button; a bound email
        // hides them and shows only the masked tip.
        val empty = TextUtils.isEmpty(SdkLoginInfo.instance.email)
        if (empty) {
            llGroup.visibility = View.VISIBLE
            eetEmail.visibility = View.VISIBLE
            btnConfirm.visibility = View.VISIBLE
            llTips.visibility = View.GONE
        } else {
            llGroup.visibility = View.GONE
            eetEmail.visibility = View.GONE
            btnConfirm.visibility = View.GONE
            llTips.visibility = View.VISIBLE
        }
    }

    private fun confirmBind() {
        val email = eetEmail.editText.text.trim().toString()
        val captcha = eetCaptcha.editText.text.trim().toString()
        // Captcha is checked before email, so when both fields are empty the captcha error is the
        // toast that appears.
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_captcha_format_error"))
            return
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_email_format_error"))
            return
        }
        try {
            val json = JSONObject().apply {
                // The user id comes from the current login session, so the binding applies to
                // whoever is signed in.
                put("uid", SdkLoginInfo.instance.userId)
                put("email", email)
                put("sms_code", captcha)
            }
            SdkRequest.instance.bindEmail(context, json) { resultInfo ->
                if (resultInfo.code == 1) {
                    // Storing the email before invoking the callback lets the callback read the
                    // new address, and a dialog opened later starts in tip mode.
                    SdkLoginInfo.instance.email = email
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    callback(0, resultInfo.msg)
                    dismiss()
                } else
                    ToastUtils.toastInfo(context, resultInfo.msg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
