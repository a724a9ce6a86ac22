/*
 * Shows a dialog for changing the account password. The init block sets up the window, then
 * initViews loads the layout and wires up the return control, the old and new password fields with
 * their show/hide toggles, and the confirm button. Confirm calls modifyPwd, which trims and
 * validates both inputs, sends the old and new values with the logged-in user id, and closes the
 * dialog when the result code is 1. The two toggles share the icon ids loaded once in initViews,
 * and each keeps its own visibility flag. Every clickable control disables itself and re-enables
 * 1000 ms after a tap.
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
import cn.evmevex.eyuancomm.comm.ext.filterPwd
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import org.json.JSONObject

/**
 * 修改密码
 */
class ModifyPwdContainer(context: Context) : Dialog(context) {

    /** 返回  */
    private lateinit var ivReturn: ImageView

    /** 标题  */
    private lateinit var tvTitle: TextView

    /** 旧密码  */
    private lateinit var eetOldPwd: EventEditText

    /** 新密码  */
    private lateinit var eetNewPwd: EventEditText

    /** 确认  */
    private lateinit var btnConfirm: Button

    /** 密码显示图标  */
    private var showPwdResId: Int = 0

    /** 密码隐藏图标  */
    private var hidePwdResId: Int = 0

    /** 旧密码显示状态  */
    private var oldPwdVisible = false

    /** 新密码显示状态  */
    private var newPwdVisible = false

    /**
     * requestWindowFeature must run before any content is set, so initViews, which calls
     * setContentView, comes last.
     */
    init {
        this.setCanceledOnTouchOutside(true)
        // A transparent window background leaves only the drawn area of the layout visible, not a
        // default dialog frame.
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initViews(context)
    }

    /** 初始化视图 */
    private fun initViews(context: Context) {
        // 加载布局
        this.setContentView(ResUtils.getResId(context, "yyxx_member_modify_pwd_magic", "layout"))
        // 初始化显示密码资源
        showPwdResId = ResUtils.getResId(context, "yyxx_show_img", "drawable")
        // The two toggle listeners read these ids. The "show" icon appears while the text is
        // masked and the "hide" icon while it is visible, so each icon names what the next tap
        // does.
        hidePwdResId = ResUtils.getResId(context, "yyxx_hide_img", "drawable")
        // 返回
        ivReturn = this@ModifyPwdContainer.findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener {
            // The return control is disabled before dismiss and re-enabled by postDelayed after
            // 1000 ms, so taps in that second are ignored.
            ivReturn.isClickable = false
            this@ModifyPwdContainer.dismiss()
            ivReturn.postDelayed({
                ivReturn.isClickable = true
            }, 1000)
        }
        // 标题
        tvTitle = this@ModifyPwdContainer.findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_modify_pwd")
        // 旧密码
        eetOldPwd = this@ModifyPwdContainer.findViewById(ResUtils.getResId(context, "yyxx_eet_old_pwd", "id"))
        // ==========================基本配置==========================
        eetOldPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Both fields use the same left icon drawable and make it visible. Only the hint text
        // differs between them.
        eetOldPwd.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_pwd_img_magic", "drawable"))
        eetOldPwd.leftImageView.visibility = View.VISIBLE
        eetOldPwd.editText.setHint(ResUtils.getResId(context, "yyxx_hint_modify_pwd_old", "string"))
        // ==========================显示密码配置==========================
        eetOldPwd.rightImageView.setBackgroundResource(showPwdResId)
        eetOldPwd.rightImageView.visibility = View.VISIBLE
        // Each tap flips oldPwdVisible and sets the matching icon and input type. Starting from
        // false, the first tap sets it to true, shows the hide icon and switches to
        // VISIBLE_PASSWORD. A second tap returns it to the masked state.
        eetOldPwd.rightImageView.setOnClickListener {
            eetOldPwd.rightImageView.isClickable = false
            if (!oldPwdVisible) {
                oldPwdVisible = true
                // 显示密码
                eetOldPwd.rightImageView.setBackgroundResource(hidePwdResId)
                eetOldPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                oldPwdVisible = false
                // 隐藏密码
                eetOldPwd.rightImageView.setBackgroundResource(showPwdResId)
                eetOldPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // 光标
            eetOldPwd.editText.setSelection(eetOldPwd.editText.length())
            eetOldPwd.rightImageView.postDelayed({
                eetOldPwd.rightImageView.isClickable = true
            }, 1000)
        }
        // 新密码
        eetNewPwd = this@ModifyPwdContainer.findViewById(ResUtils.getResId(context, "yyxx_eet_new_pwd", "id"))
        // ==========================基本配置==========================
        eetNewPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetNewPwd.leftImageView.setBackgroundResource(ResUtils.getResId(context, "yyxx_pwd_img_magic", "drawable"))
        eetNewPwd.leftImageView.visibility = View.VISIBLE
        eetNewPwd.editText.setHint(ResUtils.getResId(context, "yyxx_hint_modify_pwd_new", "string"))
        // ==========================显示密码配置==========================
        eetNewPwd.rightImageView.setBackgroundResource(showPwdResId)
        eetNewPwd.rightImageView.visibility = View.VISIBLE
        // This mirrors the old-password toggle but uses newPwdVisible, so the two fields show or
        // mask their text on their own.
        eetNewPwd.rightImageView.setOnClickListener {
            eetNewPwd.rightImageView.isClickable = false
            if (!newPwdVisible) {
                newPwdVisible = true
                // 显示密码
                eetNewPwd.rightImageView.setBackgroundResource(hidePwdResId)
                eetNewPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                newPwdVisible = false
                // 隐藏密码
                eetNewPwd.rightImageView.setBackgroundResource(showPwdResId)
                eetNewPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // 光标
            eetNewPwd.editText.setSelection(eetNewPwd.editText.length())
            eetNewPwd.rightImageView.postDelayed({
                eetNewPwd.rightImageView.isClickable = true
            }, 1000)
        }
        // 确认
        btnConfirm = this@ModifyPwdContainer.findViewById(ResUtils.getResId(context, "yyxx_btn_confirm", "id"))
        btnConfirm.text = ResUtils.getResString(context, "yyxx_tv_confirm")
        btnConfirm.setOnClickListener {
            // The button is re-enabled 1000 ms after the tap whatever modifyPwd returns, so a
            // failed check does not lock it.
            btnConfirm.isClickable = false
            modifyPwd()
            btnConfirm.postDelayed({
                btnConfirm.isClickable = true
            }, 1000)
        }
    }

    /** 修改密码 */
    private fun modifyPwd() {
        // Trimming drops leading and trailing whitespace before validation and before sending, so
        // " abc123 " is handled as "abc123".
        val oldPwd = eetOldPwd.editText.text.trim().toString()
        val newPwd = eetNewPwd.editText.text.trim().toString()
        // 校验旧密码
        if (!oldPwd.filterPwd()) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_old_pwd_format_error"))
            return
        }
        // 校验新密码
        if (!newPwd.filterPwd()) {
            ToastUtils.toastInfo(context, ResUtils.getResString(context, "yyxx_tips_new_pwd_format_error"))
            return
        }
        // JSONObject.put declares JSONException. Any exception here is only printed, and no toast
        // is shown.
        try {
            val param = JSONObject()
            // The user id comes from the shared login info singleton, not from this dialog.
            param.put("uid", SdkLoginInfo.instance.userId)
            param.put("pwd", oldPwd)
            param.put("new_pwd", newPwd)
            SdkRequest.instance.modifyPwd(context, param) { resultInfo ->
                if (resultInfo.code == 1) {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                    this@ModifyPwdContainer.dismiss()
                } else {
                    ToastUtils.toastInfo(context, resultInfo.msg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
