/*
 * onCreateView casts the host and inflates the layout by name, then bindViews resolves every view
 * and icon by name and wires the clicks. Each click handler makes its view unclickable, acts, and
 * re-enables the view 1000 ms later, so a second tap within that second does nothing. Two flags
 * drive the page: agreed gates register, and pwdVisible keeps the password field and its icon in
 * step. register validates the input and hands it to the host's userSignInImpl, while the
 * agreement dialog hides the host's login view until the dialog is left.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.fragment

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.evmevex.eyuancomm.comm.ext.filterAccount
import cn.evmevex.eyuancomm.comm.ext.filterPwd
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.impl.skin.magic.FragmentTags
import cn.evmevex.eyuancomm.core.impl.skin.magic.MagicLoginActivity
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.AgreementDialog
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

/**
 * The magic skin's register page: an account and a password, the agreement check, and a way back
 * to the login page. A successful register ends in MagicLoginActivity's sign-in callback, the same
 * way a login does.
 */
class RegisterFragment : Fragment() {
    /**
     * Set in onCreateView before bindViews runs, so every click handler can rely on it.
     */
    private lateinit var loginActivity: MagicLoginActivity
    /**
     * Kept so that a tap while a dialog is open dismisses that dialog before a new one is made.
     */
    private var agreementDialog: AgreementDialog? = null

    private lateinit var accountEdit: EventEditText
    private lateinit var pwdEdit: EventEditText
    private lateinit var registerButton: Button
    private lateinit var checkImage: ImageView
    private lateinit var agreementText: TextView
    private lateinit var backText: TextView

    /**
     * The four icon ids are resolved by name in bindViews and stay 0 until then.
     */
    private var showIconRes: Int = 0
    private var hideIconRes: Int = 0
    private var checkedIconRes: Int = 0
    private var uncheckedIconRes: Int = 0
    /**
     * false means masked, which matches the password input type that bindViews sets first.
     */
    private var pwdVisible: Boolean = false

    /**
     * Starts true, as on the login page: with the agreement row hidden nothing blocks registering.
     */
    private var agreed: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // This fragment must be hosted by MagicLoginActivity; any other host fails this cast.
        loginActivity = requireActivity() as MagicLoginActivity
        // The layout is found by its resource name at run time rather than through R, so renaming
        // the resource breaks this lookup with no compile error. attachToRoot is false because the
        // fragment's container adds the view itself.
        return inflater.inflate(
            ResUtils.getResId(
                requireActivity(), "yyxx_login_register_magic", "layout"
            ), container, false
        ).apply { bindViews(this) }
    }

    private fun bindViews(root: View) {
        // 图片资源
        showIconRes = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        hideIconRes = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        checkedIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_checked_img_magic", "drawable")
        uncheckedIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_check_img_magic", "drawable")

        // 账号 (findViewById is @Nullable in the platform classes, hence the !!; the layout has every
        // view this page looks up)
        accountEdit = root.findViewById<EventEditText>(
            ResUtils.getResId(requireActivity(), "yyxx_eet_account", "id")
        )!!
        // The account row shows only the left icon and a hint; its right icon is hidden.
        accountEdit.apply {
            leftImageView.setImageResource(
                ResUtils.getResId(requireActivity(), "yyxx_account_img_magic", "drawable")
            )
            leftImageView.visibility = View.VISIBLE
            rightImageView.visibility = View.GONE
            editText.setHint(
                ResUtils.getResId(requireActivity(), "yyxx_hint_register_account", "string")
            )
        }

        // 密码
        pwdEdit = root.findViewById<EventEditText>(
            ResUtils.getResId(requireActivity(), "yyxx_eet_pwd", "id")
        )!!
        pwdEdit.apply {
            // The field starts masked; togglePwdVisible switches between this type and the
            // visible-password type.
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            leftImageView.setImageResource(
                ResUtils.getResId(requireActivity(), "yyxx_pwd_img_magic", "drawable")
            )
            leftImageView.visibility = View.VISIBLE
            editText.setHint(
                ResUtils.getResId(requireActivity(), "yyxx_hint_register_pwd", "string")
            )
            // The show icon goes with the masked state, matching pwdVisible = false.
            rightImageView.setImageResource(showIconRes)
            rightImageView.visibility = View.VISIBLE
            rightImageView.setOnClickListener {
                // The one-second lock stops a double tap from toggling twice and leaving the field
                // as it was.
                it.isClickable = false
                togglePwdVisible()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        // 注册
        registerButton = root.findViewById<Button>(
            ResUtils.getResId(requireActivity(), "yyxx_btn_register", "id")
        )!!.apply {
            setOnClickListener {
                // The lock also means a quick double tap on register sends the request only once.
                it.isClickable = false
                register()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        // 勾选框
        checkImage = root.findViewById<ImageView>(
            ResUtils.getResId(requireActivity(), "yyxx_iv_check", "id")
        )!!.apply {
            // The checked icon matches the initial agreed = true.
            setImageResource(checkedIconRes)
            setOnClickListener {
                it.isClickable = false
                toggleAgreement()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        // 协议: hidden with the agreement off or without a URL, as on the login page.
        agreementText = root.findViewById<TextView>(
            ResUtils.getResId(requireActivity(), "yyxx_tv_agreement", "id")
        )!!.apply {
            // checkImage is bound above, which this block needs because it hides or shows the
            // checkbox together with the link. With switchState 0 or an empty url, both stay
            // hidden and agreed stays true, so registering is never blocked.
            if (EYuanGameSdk.initBean.privacyCfg
                    .switchState == 0 || TextUtils.isEmpty(EYuanGameSdk.initBean.privacyCfg.url)
            ) {
                checkImage.visibility = View.GONE
                this.visibility = View.GONE
            } else {
                checkImage.visibility = View.VISIBLE
                this.visibility = View.VISIBLE
            }
            // The listener is set even when the link is hidden, but a hidden view receives no
            // taps.
            setOnClickListener {
                it.isClickable = false
                showAgreementDialog()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        // 返回登录
        backText = root.findViewById<TextView>(
            ResUtils.getResId(requireActivity(), "yyxx_tv_back_login", "id")
        )!!.apply {
            setOnClickListener {
                it.isClickable = false
                backToLogin()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
    }

    /**
     * Checks run in the login page's order: agreement, account format, password format. Only input
     * that passes all three is sent; the result comes back through MagicLoginActivity's
     * UserSignInImpl callback, which closes the screen on success.
     */
    private fun register() {
        // The agreement check comes first, so an unchecked box stops the request whatever was
        // typed.
        if (!agreed) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tv_check_agreement"
                )
            )
            return
        }
        // Both fields are trimmed, so " user_01 " is checked as "user_01". Spaces inside the
        // password still fail filterPwd.
        val account: String = accountEdit.editText.text.toString().trim()
        val pwd: String = pwdEdit.editText.text.toString().trim()
        // Only the first failing check shows a toast: "ab12" gets the account message even if the
        // password is also bad, while "user_01" moves on to the password check.
        if (!account.filterAccount()) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_account_format_error"
                )
            )
        } else if (!pwd.filterPwd()) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_pwd_format_error"
                )
            )
        } else {
            // The activity passed here is the fragment's host. Nothing in this page handles the
            // result; it goes to userSignInImpl's callback.
            loginActivity.userSignInImpl.register(requireActivity(), account, pwd)
        }
    }

    /** Back to the account login page, which is where the register button lives. */
    private fun backToLogin() {
        loginActivity.switchFragment(FragmentTags.TagHolder.launcherTag)
    }

    /**
     * pwdVisible and the icon change together: the hide icon shows while the text is visible, the
     * show icon while it is masked.
     */
    private fun togglePwdVisible() {
        val editText = pwdEdit.editText
        // The flag and the icon change in the same branch, so they never disagree.
        if (!pwdVisible) {
            pwdVisible = true
            pwdEdit.rightImageView.setImageResource(hideIconRes)
            // The visible-password variation shows the characters but is still a password field.
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            pwdVisible = false
            pwdEdit.rightImageView.setImageResource(showIconRes)
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Changing inputType moves the cursor, so it is put back at the end of the typed text.
        editText.setSelection(editText.length())
    }

    private fun toggleAgreement() {
        // agreed and the icon flip together, and register reads only agreed.
        if (agreed) {
            agreed = false
            checkImage.setImageResource(uncheckedIconRes)
        } else {
            agreed = true
            checkImage.setImageResource(checkedIconRes)
        }
    }

    private fun showAgreementDialog() {
        // One dialog at a time; the login view is hidden until the dialog is left.
        if (agreementDialog != null) {
            agreementDialog?.dismiss()
            agreementDialog = null
        }
        agreementDialog = AgreementDialog(
            requireContext(), EYuanGameSdk.initBean.privacyCfg.url, EYuanGameSdk.isLandscape
        ).apply {
            // The login view is hidden before the dialog shows, so both ways out below, the return
            // button and the back key, must call showLoginView or the login view stays hidden.
            loginActivity.hideLoginView()
            ivReturn.setOnClickListener {
                it.isClickable = false
                dismiss()
                loginActivity.showLoginView()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
            // Returning true consumes the back key so it reaches neither the activity nor the
            // fragment stack; other keys return false and pass through.
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    loginActivity.showLoginView()
                    true
                } else false
            }
            // show is called last, after both ways out are wired.
            show()
        }
    }
}
