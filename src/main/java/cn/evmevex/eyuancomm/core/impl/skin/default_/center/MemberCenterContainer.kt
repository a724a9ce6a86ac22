/*
 * Builds the member-center dialog, whose rows let the user bind an account, bind a phone, bind an
 * email or change a password, and shows the current login type. The constructor sets up the window
 * and calls initView, which inflates the layout, finds each view, wires the row clicks and sets
 * row visibility once. Each row click opens its own sub-dialog, held in a nullable field. When a
 * bind sub-dialog reports code 0, the update methods re-read the shared SdkLoginInfo state and
 * show or hide rows.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.center

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.support.ResUtils

/**
 * 个人中心
 *
 */
class MemberCenterContainer(context: Context) : Dialog(context) {

    /**
     * Assigned only in initView, which the constructor runs, so the update methods can use them
     * after construction.
     */
    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var llBindAccount: LinearLayout
    private lateinit var llBindPhone: LinearLayout
    private lateinit var llBindEmail: LinearLayout
    private lateinit var llModifyPwd: LinearLayout
    private lateinit var ivAccountIcon: ImageView
    private lateinit var tvAccountTips: TextView
    private lateinit var tvAccountDesc: TextView
    private lateinit var tvPhoneDesc: TextView
    private lateinit var tvEmailDesc: TextView
    private lateinit var tvModifyPwdDesc: TextView
    /**
     * Each holds the last sub-dialog opened from its row, so a new click can dismiss it before
     * opening another.
     */
    private var bindAccountContainer: BindAccountContainer? = null
    private var bindPhoneContainer: BindPhoneContainer? = null
    private var bindEmailContainer: BindEmailContainer? = null
    private var modifyPwdContainer: ModifyPwdContainer? = null

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Must come before setContentView in initView, because Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        initView(context)
    }

    private fun initView(context: Context) {
        setContentView(ResUtils.getResId(context, "yyxx_member_center_0", "layout"))

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        // The return button and each row turn off their own clickability for 1000 ms after a tap,
        // so quick repeated taps do not act twice.
        ivReturn.setOnClickListener {
            ivReturn.isClickable = false

            // 关闭个人中心
            dismiss()

            ivReturn.postDelayed(Runnable {
                ivReturn.isClickable = true
            }, 1000)
        }

        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_member_center_title")

        llBindAccount = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_account", "id"))
        llBindAccount.setOnClickListener(View.OnClickListener {
            llBindAccount.isClickable = false

            // Dismissing and dropping the earlier instance keeps at most one bind-account dialog
            // open from this row.
            if (bindAccountContainer != null) {
                bindAccountContainer!!.dismiss()
                bindAccountContainer = null
            }
            // A code of 0 means success and refreshes all four rows; any other code changes
            // nothing.
            bindAccountContainer = BindAccountContainer(context) { code: Int, _: String ->
                if (code == 0) {
                    updateBindAccountView()
                    updateBindPhoneView()
                    updateBindEmailView()
                    updateModifyPwdView()
                }
            }
            bindAccountContainer?.show()

            llBindAccount.postDelayed(Runnable {
                llBindAccount.isClickable = true
            }, 1000)
        })

        llBindPhone = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_phone", "id"))
        llBindPhone.setOnClickListener(View.OnClickListener {
            llBindPhone.isClickable = false

            if (bindPhoneContainer != null) {
                bindPhoneContainer!!.dismiss()
                bindPhoneContainer = null
            }
            // On success this refreshes the account, phone and password rows but not the email
            // row.
            bindPhoneContainer = BindPhoneContainer(context) { code: Int, _: String ->
                if (code == 0) {
                    updateBindAccountView()
                    updateBindPhoneView()
                    updateModifyPwdView()
                }
            }
            bindPhoneContainer?.show()

            llBindPhone.postDelayed(Runnable {
                llBindPhone.isClickable = true
            }, 1000)
        })

        llBindEmail = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_email", "id"))
        llBindEmail.setOnClickListener(View.OnClickListener {
            llBindEmail.isClickable = false

            if (bindEmailContainer != null) {
                bindEmailContainer!!.dismiss()
                bindEmailContainer = null
            }
            // Same refresh set as the phone row: account, phone and password rows.
            bindEmailContainer = BindEmailContainer(context) { code: Int, _: String ->
                if (code == 0) {
                    updateBindAccountView()
                    updateBindPhoneView()
                    updateModifyPwdView()
                }
            }
            bindEmailContainer?.show()

            llBindEmail.postDelayed(Runnable {
                llBindEmail.isClickable = true
            }, 1000)
        })

        llModifyPwd = findViewById(ResUtils.getResId(context, "yyxx_ll_modify_pwd", "id"))
        llModifyPwd.setOnClickListener(View.OnClickListener {
            llModifyPwd.isClickable = false

            if (modifyPwdContainer != null) {
                modifyPwdContainer!!.dismiss()
                modifyPwdContainer = null
            }
            // No result callback here, so a password change never refreshes any row.
            modifyPwdContainer = ModifyPwdContainer(context)
            modifyPwdContainer?.show()

            llModifyPwd.postDelayed(Runnable {
                llModifyPwd.isClickable = true
            }, 1000)
        })

        ivAccountIcon = findViewById(ResUtils.getResId(context, "yyxx_iv_bind_account_icon", "id"))
        tvAccountTips = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_account_tips", "id"))
        // When loginType is none of 0, 1 or 3, the icon is set with id 0 and the tips text is
        // empty.
        var imgResId = 0
        var accountTips = ""
        // 0: guest, 1: facebook, 3: google
        when (SdkLoginInfo.instance.loginType) {
            0 -> {
                imgResId = ResUtils.getResId(context, "yyxx_guest_img", "drawable")
                accountTips = ResUtils.getResString(context, "yyxx_login_type_guest")
            }
            1 -> {
                imgResId = ResUtils.getResId(context, "yyxx_facebook_img", "drawable")
                accountTips = ResUtils.getResString(context, "yyxx_login_type_facebook")
            }
            3 -> {
                imgResId = ResUtils.getResId(context, "yyxx_google_img", "drawable")
                accountTips = ResUtils.getResString(context, "yyxx_login_type_google")
            }
        }
        ivAccountIcon.setImageResource(imgResId)
        tvAccountTips.text = accountTips

        tvAccountDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_account_desc", "id"))
        tvAccountDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_account")
        tvPhoneDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_phone_desc", "id"))
        tvPhoneDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_phone")
        tvEmailDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_email_desc", "id"))
        tvEmailDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_email")
        tvModifyPwdDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_modify_pwd_desc", "id"))
        tvModifyPwdDesc.text = ResUtils.getResString(context, "yyxx_tv_modify_pwd")

        // Sets the starting visibility from the login state at the moment the dialog is built.
        updateBindAccountView()
        updateBindPhoneView()
        updateBindEmailView()
        updateModifyPwdView()
    }

    /**
     * Shown only while no account is bound, so it disappears once binding succeeds.
     */
    private fun updateBindAccountView() {
        llBindAccount.visibility =
            if (SdkLoginInfo.instance.hasBindAccount) View.GONE else View.VISIBLE
    }

    /**
     * Needs a bound account plus a non-empty phone number or email: bound with phone "" and email
     * "a@b" shows the row, bound with both empty hides it, and unbound always hides it.
     */
    private fun updateModifyPwdView() {
        llModifyPwd.visibility =
            if (SdkLoginInfo.instance.hasBindAccount &&
                (!TextUtils.isEmpty(SdkLoginInfo.instance.phoneNum) ||
                        !TextUtils.isEmpty(SdkLoginInfo.instance.email))
            ) View.VISIBLE else View.GONE
    }

    /**
     * Shown only once an account is bound, the opposite of the bind-account row.
     */
    private fun updateBindPhoneView() {
        llBindPhone.visibility =
            if (SdkLoginInfo.instance.hasBindAccount) View.VISIBLE else View.GONE
    }

    /**
     * Same rule as the phone row, shown only when an account is bound.
     */
    private fun updateBindEmailView() {
        llBindEmail.visibility =
            if (SdkLoginInfo.instance.hasBindAccount) View.VISIBLE else View.GONE
    }

}
