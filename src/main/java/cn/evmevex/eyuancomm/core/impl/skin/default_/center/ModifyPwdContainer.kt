/*
 * A dialog for changing the logged-in user's password. It inflates its layout, icons and texts by
 * resource name at runtime, then wires two password fields that each have their own show/hide
 * toggle. On confirm, it checks both entries with filterPwd and sends the uid, old password and
 * new password through SdkRequest.modifyPwd. It closes only when the result code is 1. Each
 * toggle's boolean must stay in step with that field's icon and input type.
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
import cn.evmevex.eyuancomm.comm.ext.filterPwd
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import org.json.JSONObject

class ModifyPwdContainer(context: Context) : Dialog(context) {

    /**
     * Holds a drawable id that initViews resolves. Both toggle listeners read it, so initViews
     * must run before any tap, which it does from init.
     */
    private var showPwdImgRes = 0

    private var hidePwdImgRes = 0

    /**
     * 标题
     */
    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView

    /**
     * 旧密码
     */
    private lateinit var eetOldPwd: EventEditText

    /**
     * True while the old password is shown in plain text. Only the right icon's listener flips it,
     * and it swaps the icon and input type in the same step.
     */
    private var isOldPwdShow = false

    /**
     * 新密码
     */
    private lateinit var eetNewPwd: EventEditText

    private var isNewPwdShow = false

    /**
     * 确认按钮
     */
    private lateinit var btnConfirm: Button

    /**
     * setContentView is called inside initViews, so requestWindowFeature must come before it. That
     * is why initViews stays the last call here.
     */
    init {
        setCanceledOnTouchOutside(true)
        // 设置window背景透明
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        initViews(context)
    }

    private fun initViews(context: Context) {
        setContentView(ResUtils.getResId(context, "yyxx_member_modify_pwd_0", "layout"))

        showPwdImgRes = ResUtils.getResId(context, "yyxx_show_img", "drawable")
        hidePwdImgRes = ResUtils.getResId(context, "yyxx_hide_img", "drawable")

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        // Clicks are disabled for 1000 ms after dismiss, so repeated taps while the dialog closes
        // do nothing. The re-enable is posted on the same view.
        ivReturn.setOnClickListener {
            it.isClickable = false
            dismiss()
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_modify_pwd")

        eetOldPwd = findViewById(ResUtils.getResId(context, "yyxx_eet_old_pwd", "id"))
        // The field starts masked, which matches the "show" icon set on the right and isOldPwdShow
        // being false.
        eetOldPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        eetOldPwd.leftImageView.setBackgroundResource(
            ResUtils.getResId(context, "yyxx_pwd_img", "drawable")
        )
        eetOldPwd.leftImageView.visibility = View.VISIBLE
        eetOldPwd.editText.setHint(
            ResUtils.getResId(context, "yyxx_hint_modify_pwd_old", "string")
        )
        eetOldPwd.rightImageView.setBackgroundResource(showPwdImgRes)
        eetOldPwd.rightImageView.visibility = View.VISIBLE
        eetOldPwd.rightImageView.setOnClickListener {
            it.isClickable = false
            // On the first tap the flag is false, so the text becomes visible and the icon
            // switches to the hide image. A second tap restores the masked type and the show icon.
            if (!isOldPwdShow) {
                isOldPwdShow = true
                eetOldPwd.rightImageView.setBackgroundResource(hidePwdImgRes)
                eetOldPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            } else {
                isOldPwdShow = false
                eetOldPwd.rightImageView.setBackgroundResource(showPwdImgRes)
                eetOldPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            }
            // Moves the cursor to the end of the text after the input type changes, so typing
            // continues after the existing characters.
            eetOldPwd.editText.setSelection(eetOldPwd.editText.length())
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        eetNewPwd = findViewById(ResUtils.getResId(context, "yyxx_eet_new_pwd", "id"))
        eetNewPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        eetNewPwd.leftImageView.setBackgroundResource(
            ResUtils.getResId(context, "yyxx_pwd_img", "drawable")
        )
        eetNewPwd.leftImageView.visibility = View.VISIBLE
        eetNewPwd.editText.setHint(
            ResUtils.getResId(context, "yyxx_hint_modify_pwd_new", "string")
        )
        eetNewPwd.rightImageView.setBackgroundResource(showPwdImgRes)
        eetNewPwd.rightImageView.visibility = View.VISIBLE
        // Same toggle as the old-password field, but driven by its own flag isNewPwdShow, so the
        // two fields switch independently.
        eetNewPwd.rightImageView.setOnClickListener {
            it.isClickable = false
            if (!isNewPwdShow) {
                isNewPwdShow = true
                eetNewPwd.rightImageView.setBackgroundResource(hidePwdImgRes)
                eetNewPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            } else {
                isNewPwdShow = false
                eetNewPwd.rightImageView.setBackgroundResource(showPwdImgRes)
                eetNewPwd.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            }
            eetNewPwd.editText.setSelection(eetNewPwd.editText.length())
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        btnConfirm = findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        // The button is blocked for 1000 ms, so a quick double tap sends one request. A request
        // that is still pending after that time can be joined by a second one.
        btnConfirm.setOnClickListener {
            it.isClickable = false
            submitPwdChange()
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

    }

    private fun submitPwdChange() {
        // Leading and trailing whitespace is removed before the check and before sending, so "
        // abc1 " is checked and sent as "abc1".
        val oldPwd = eetOldPwd.editText.text.trim().toString()
        val newPwd = eetNewPwd.editText.text.trim().toString()

        // The old password is checked first. If both entries fail, only the old-password format
        // message appears and no request is sent.
        if (!oldPwd.filterPwd()) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_old_pwd_format_error"))
            return
        }

        if (!newPwd.filterPwd()) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_new_pwd_format_error"))
            return
        }

        // The try covers building the JSON and starting the request. Any exception is only
        // printed, so the dialog stays open with no toast.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("uid", SdkLoginInfo.instance.userId)
            jsonObject.put("pwd", oldPwd)
            jsonObject.put("new_pwd", newPwd)

            // The callback shows the server message in both cases, but only code 1 dismisses the
            // dialog. Any other code leaves both entries in place so the user can retry.
            SdkRequest.instance.modifyPwd(
                context, jsonObject
            ) { resultInfo ->
                if (resultInfo.code == 1) {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    dismiss()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
