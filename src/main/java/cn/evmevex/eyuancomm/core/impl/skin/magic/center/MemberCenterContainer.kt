/*
 * Shows a member-center dialog with four rows: bind account, bind phone, bind email and change
 * password. Which rows are visible depends on the shared SdkLoginInfo.instance state. Tapping a
 * row opens a sub-dialog kept in a nullable field. For the three bind dialogs, a result code of 0
 * in the callback re-reads that state and refreshes the rows. The constructor sets up the window
 * first and then builds and wires the views in one pass.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.center

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

internal class MemberCenterContainer(context: Context) : Dialog(context) {

    private lateinit var ivReturn: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var llBindAccount: LinearLayout
    private lateinit var llBindPhone: LinearLayout
    private lateinit var llBindEmail: LinearLayout
    private lateinit var llModifyPwd: LinearLayout
    private lateinit var ivAccountIcon: ImageView
    private lateinit var tvAccountDesc: TextView
    private lateinit var tvPhoneDesc: TextView
    private lateinit var tvEmailDesc: TextView
    private lateinit var tvModifyPwdDesc: TextView

    /**
     * Each of these four fields holds the latest sub-dialog opened from its row; any earlier
     * instance is dismissed and replaced on the next tap.
     */
    private var bindAccountContainer: BindAccountContainer? = null
    private var bindPhoneContainer: BindPhoneContainer? = null
    private var bindEmailContainer: BindEmailContainer? = null
    private var modifyPwdContainer: ModifyPwdContainer? = null

    init {
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Window features have to be requested before setContentView, and initView calls
        // setContentView, so this line must stay ahead of initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initView(context)
    }

    /**
     * The bind-account row is the reverse of the others: it shows only while no account is bound,
     * and it hides once hasBindAccount becomes true.
     */
    private fun updateBindAccountVisibility() {
        llBindAccount.visibility = if (SdkLoginInfo.instance.hasBindAccount) View.GONE else View.VISIBLE
    }

    private fun updateBindPhoneVisibility() {
        llBindPhone.visibility = if (SdkLoginInfo.instance.hasBindAccount) View.VISIBLE else View.GONE
    }

    /**
     * 邮箱只有在已绑定账号的状态下才显示
     */
    private fun updateBindEmailVisibility() {
        llBindEmail.visibility = if (SdkLoginInfo.instance.hasBindAccount) View.VISIBLE else View.GONE
    }

    private fun updateModifyPwdVisibility() {
        // This row needs a bound account and at least one non-empty contact. For example, bound
        // with phoneNum "" and a non-empty email shows it; bound with both empty hides it; unbound
        // always hides it.
        llModifyPwd.visibility = if (SdkLoginInfo.instance.hasBindAccount && (!TextUtils.isEmpty(SdkLoginInfo.instance.phoneNum) || !TextUtils.isEmpty(SdkLoginInfo.instance.email))) View.VISIBLE else View.GONE
    }

    private fun initView(context: Context) {
        // The layout and every view ID are looked up by resource name at runtime, so a name
        // missing from the resources breaks the lookup instead of failing the build.
        setContentView(ResUtils.getResId(context, "yyxx_member_center_magic", "layout"))

        val attributes = window?.attributes as WindowManager.LayoutParams
        // Only the height is overridden, to 250 dp converted to pixels; the width keeps whatever
        // the window already has.
        val dialogHeight = DensityUtils.dip2px(context, 250F)
        attributes.height = dialogHeight

        ivReturn = findViewById(ResUtils.getResId(context, "yyxx_iv_return", "id"))
        ivReturn.setOnClickListener {
            // Clickability is switched off and restored 1000 ms later, so a quick double tap
            // cannot close the dialog twice; each row below uses the same pattern.
            ivReturn.isClickable = false
            dismiss()
            ivReturn.postDelayed({ ivReturn.isClickable = true }, 1000)
        }

        tvTitle = findViewById(ResUtils.getResId(context, "yyxx_tv_title", "id"))
        tvTitle.text = ResUtils.getResString(context, "yyxx_tv_member_center_title")

        llBindAccount = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_account", "id"))
        llBindAccount.setOnClickListener {
            llBindAccount.isClickable = false
            // A sub-dialog left over from an earlier tap is dismissed first, so at most one
            // bind-account dialog stays tracked.
            if (bindAccountContainer != null) {
                bindAccountContainer?.dismiss()
                bindAccountContainer = null
            }
            bindAccountContainer = BindAccountContainer(context) { code, _ ->
                if (code == 0) {
                    updateBindAccountVisibility()
                    updateBindPhoneVisibility()
                    updateBindEmailVisibility()
                    updateModifyPwdVisibility()
                }
            }
            bindAccountContainer?.show()
            llBindAccount.postDelayed({ llBindAccount.isClickable = true }, 1000)
        }
        llBindPhone = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_phone", "id"))
        llBindPhone.setOnClickListener {
            llBindPhone.isClickable = false
            if (bindPhoneContainer != null) {
                bindPhoneContainer?.dismiss()
                bindPhoneContainer = null
            }
            bindPhoneContainer = BindPhoneContainer(context) { code, _ ->
                if (code == 0) {
                    updateBindAccountVisibility()
                    updateBindPhoneVisibility()
                    updateModifyPwdVisibility()
                }
            }
            bindPhoneContainer?.show()
            llBindPhone.postDelayed({ llBindPhone.isClickable = true }, 1000)
        }
        llBindEmail = findViewById(ResUtils.getResId(context, "yyxx_ll_bind_email", "id"))
        llBindEmail.setOnClickListener {
            llBindEmail.isClickable = false
            if (bindEmailContainer != null) {
                bindEmailContainer?.dismiss()
                bindEmailContainer = null
            }
            bindEmailContainer = BindEmailContainer(context) { code, _ ->
                if (code == 0) {
                    updateBindAccountVisibility()
                    updateBindPhoneVisibility()
                    updateModifyPwdVisibility()
                }
            }
            bindEmailContainer?.show()
            llBindEmail.postDelayed({ llBindEmail.isClickable = true }, 1000)
        }
        llModifyPwd = findViewById(ResUtils.getResId(context, "yyxx_ll_modify_pwd", "id"))
        llModifyPwd.setOnClickListener {
            llModifyPwd.isClickable = false
            if (modifyPwdContainer != null) {
                modifyPwdContainer?.dismiss()
                modifyPwdContainer = null
            }
            // The password dialog takes no callback, so nothing in this dialog is refreshed after
            // it closes.
            modifyPwdContainer = ModifyPwdContainer(context)
            modifyPwdContainer?.show()
            llModifyPwd.postDelayed({ llModifyPwd.isClickable = true }, 1000)
        }
        ivAccountIcon = findViewById(ResUtils.getResId(context, "yyxx_iv_bind_account_icon", "id"))
        // The icon is chosen from the numeric loginType. Values 0, 1 and 3 map to drawables, and
        // any other value passes 0 as the resource ID.
        ivAccountIcon.setImageResource(when (SdkLoginInfo.instance.loginType) {
            // 游客
            0 -> ResUtils.getResId(context, "yyxx_guest_big_img_magic", "drawable")
            // Facebook
            1 -> ResUtils.getResId(context, "yyxx_facebook_big_img_magic", "drawable")
            // Google
            3 -> ResUtils.getResId(context, "yyxx_google_big_img_magic", "drawable")
            else -> 0
        })
        tvAccountDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_account_desc", "id"))
        tvAccountDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_account")
        tvPhoneDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_phone_desc", "id"))
        tvPhoneDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_phone")
        tvEmailDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_bind_email_desc", "id"))
        tvEmailDesc.text = ResUtils.getResString(context, "yyxx_tv_bind_email")
        tvModifyPwdDesc = findViewById(ResUtils.getResId(context, "yyxx_tv_modify_pwd_desc", "id"))
        tvModifyPwdDesc.text = ResUtils.getResString(context, "yyxx_tv_modify_pwd")

        // Rows are synced once against the current login state at build time; after that they
        // change only through the bind callbacks above.
        updateBindAccountVisibility()
        updateBindPhoneVisibility()
        updateBindEmailVisibility()
        updateModifyPwdVisibility()
    }

}
