/*
 * Shows a dialog where the user enters an account name and a password to bind to the current
 * login. The constructor builds the window and the views, and it finds each resource by name
 * through ResUtils. The confirm button runs callBindAccount. That method checks the input on the
 * device and then sends it, along with the user id and login type from SdkLoginInfo, to
 * SdkRequest.bindMemberUser. A response code of 1 marks the account as bound, reports success
 * through the callback and closes the dialog. Any other code only shows a toast with the message,
 * so the user can try again. The eye icon switches the password between hidden and visible using
 * the visiblePwd flag.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.center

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
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import org.json.JSONObject

/**
 * The callback is called only after a successful bind, always with code 0 and the server message;
 * closing the dialog any other way does not call it.
 */
class BindAccountContainer(
    context: Context,
    private val callback: (code: Int, msg: String?) -> Unit
) : Dialog(context) {

    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    private lateinit var tvTips: TextView
    private lateinit var btnConfirm: Button
    /**
     * These drawable ids are found once in initViews and stay 0 until then; the password eye icon
     * switches between them.
     */
    private var showImgId: Int = 0
    private var hideImgId: Int = 0
    /**
     * This is true while the password is shown as plain text; it starts false to match the hidden
     * input type set on the password field.
     */
    private var visiblePwd = false

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Android needs window features requested before content is added, so this call must come
        // before initViews calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    private fun initViews(context: Context) {
        setContentView(
            ResUtils.getResId(
                context,
                "yyxx_member_bind_account_magic",
                "layout"
            )
        )
        showImgId =
            ResUtils.getResId(context, "yyxx_show_img", "drawable")
        hideImgId =
            ResUtils.getResId(context, "yyxx_hide_img", "drawable")

        //返回
        ivReturn = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_iv_return",
                "id"
            )
        )
        // The icon is disabled for one second to ignore repeated taps; postDelayed turns it back
        // on even after the dialog has closed.
        ivReturn.setOnClickListener { view ->
            view.isClickable = false
            dismiss()
            view.postDelayed({ view.isClickable = true }, 1000)
        }

        //标题
        tvTitle = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_tv_title",
                "id"
            )
        )
        tvTitle.text =
            ResUtils.getResString(context, "yyxx_tv_bind_account")

        //账户
        eetAccount = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_eet_account",
                "id"
            )
        )
        with(eetAccount) {
            leftImageView.setBackgroundResource(
                ResUtils.getResId(
                    context,
                    "yyxx_account_img_magic",
                    "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            // The account field has no right icon; only the password field uses one, for the
            // visibility toggle.
            rightImageView.visibility = View.GONE
            editText.setHint(
                ResUtils.getResId(
                    context,
                    "yyxx_hint_bind_account_uname",
                    "string"
                )
            )
        }

        //密码
        eetPwd = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_eet_pwd",
                "id"
            )
        )
        with(eetPwd) {
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            leftImageView.setBackgroundResource(
                ResUtils.getResId(
                    context,
                    "yyxx_pwd_img_magic",
                    "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            editText.setHint(
                ResUtils.getResId(
                    context,
                    "yyxx_hint_bind_account_pwd",
                    "string"
                )
            )
            // The icon starts as the show image because the password starts hidden.
            rightImageView.setBackgroundResource(showImgId)
            rightImageView.visibility = View.VISIBLE

            rightImageView.setOnClickListener { view ->
                view.isClickable = false
                // Each tap flips visiblePwd and sets both the icon and the input type, so the
                // three stay in step: shown text goes with the hide image, and hidden text goes
                // with the show image.
                if (!visiblePwd) {
                    visiblePwd = true
                    rightImageView.setBackgroundResource(hideImgId)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    visiblePwd = false
                    rightImageView.setBackgroundResource(showImgId)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // Changing the input type can move the cursor, so this puts it back at the end of
                // the text.
                editText.setSelection(editText.length())
                view.postDelayed({ view.isClickable = true }, 1000)
            }
        }

        //告诫
        tvTips = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_tv_tips",
                "id"
            )
        )
        tvTips.text =
            ResUtils.getResString(context, "yyxx_tv_bind_account_tips")

        //确认
        btnConfirm = findViewById(
            ResUtils.getResId(
                context,
                "yyxx_btn_confirm",
                "id"
            )
        )
        btnConfirm.text =
            ResUtils.getResString(context, "yyxx_tv_confirm")
        // Taps are ignored for one second so that a quick double tap does not send two bind
        // requests.
        btnConfirm.setOnClickListener { view ->
            view.isClickable = false
            callBindAccount()
            view.postDelayed({ view.isClickable = true }, 1000)
        }
    }

    private fun callBindAccount() {
        // Both values are trimmed, so spaces at either end do not count in the format checks and
        // are not sent.
        val uname: String = eetAccount.editText.text.trim().toString()
        val pwd: String = eetPwd.editText.text.trim().toString()
        //过滤账号
        if (!uname.filterAccount()) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context,
                    "yyxx_tips_account_format_error"
                )
            )
            return
        }
        //过滤密码
        if (!pwd.filterPwd()) {
            ToastUtils.toastInfo(
                context, ResUtils.getResString(
                    context,
                    "yyxx_tips_pwd_format_error"
                )
            )
            return
        }
        // JSONObject.put declares JSONException, so the request is built inside try; any failure
        // here is only printed, and no message is shown to the user.
        try {
            val bindJson = JSONObject()
            bindJson.put("uid", SdkLoginInfo.instance.userId)
            bindJson.put("login_type", SdkLoginInfo.instance.loginType)
            bindJson.put("uname", uname)
            bindJson.put("pwd", pwd)
            // The response carries a code and a message; only code 1 counts as success.
            SdkRequest.instance.bindMemberUser(context, bindJson){
                if (it.code == 1) {
                    // The flag is set before the callback runs, so the caller already sees the
                    // account as bound.
                    SdkLoginInfo.instance.hasBindAccount = true
                    ToastUtils.toastInfo(context, it.msg)
                    callback(0, it.msg)
                    dismiss()
                } else {
                    ToastUtils.toastInfo(context, it.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
