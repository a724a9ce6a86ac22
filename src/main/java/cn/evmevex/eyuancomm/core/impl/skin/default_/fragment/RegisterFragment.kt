/*
 * Shows the registration screen of the default login skin. onCreateView inflates a layout found by
 * name, then bindViews resolves every drawable, id and string through ResUtils and wires the
 * listeners. When SessionUtils holds no recent sessions, the account and password fields are
 * pre-filled by generateRandomText. The register button checks the agreement flag (toggled by
 * switchAgreementIcon), then the account and password filters, and passes both values to the host
 * activity's userSignInImpl. Tapping the agreement text opens an AgreementDialog while the host
 * hides its login view.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.fragment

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
import cn.evmevex.eyuancomm.core.impl.skin.default_.DefaultLoginActivity
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.AgreementDialog
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import java.security.SecureRandom

class RegisterFragment : Fragment() {
    private lateinit var mView: View
    private lateinit var loginActivity: DefaultLoginActivity
    private lateinit var eetAccount: EventEditText
    private lateinit var eetPwd: EventEditText
    private lateinit var btnRegister: Button
    private lateinit var ivCheck: ImageView
    private lateinit var tvAgreement: TextView
    private lateinit var tvRegisterTip: TextView

    /**
     * Drawable ids resolved by name in bindViews; they stay 0 until bindViews runs.
     */
    private var showPwdImgRes = 0
    private var hidePwdImgRes = 0
    private var checkImgRes = 0
    private var uncheckImgRes = 0

    /**
     * Starts false to match the masked input type that bindViews sets on the password field.
     */
    private var pwdVisible = false
    private var agreementDialog: AgreementDialog? = null

    /**
     * Starts true, so register works without a checkbox tap; when the privacy switch is off or the
     * url is empty the checkbox is hidden and this stays true.
     */
    private var agreed = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The cast throws if the host is not a DefaultLoginActivity; the reference is kept because
        // register, hideLoginView and showLoginView all go through it.
        loginActivity = requireActivity() as DefaultLoginActivity
        mView = inflater.inflate(
            ResUtils.getResId(requireActivity(), "yyxx_login_register_0", "layout"),
            container,
            false
        )
        bindViews(mView)
        return mView
    }

    /**
     * True when at least one recent session exists; bindViews then leaves the fields empty and the
     * tip hidden.
     */
    private fun hasSavedAccounts(): Boolean {
        return SessionUtils.instance.getRecentSessions().isNotEmpty()
    }

    private fun showAgreementDialog() {
        // Any earlier dialog is dismissed first, so only one instance is referenced at a time.
        agreementDialog?.let {
            it.dismiss()
            agreementDialog = null
        }

        agreementDialog = AgreementDialog(
            requireContext(),
            EYuanGameSdk.initBean.privacyCfg.url,
            EYuanGameSdk.isLandscape
        )
        // The login view stays hidden while the dialog is up. Both the return and back paths call
        // showLoginView to restore it.
        loginActivity.hideLoginView()
        agreementDialog?.let { dialog ->
            val ivReturn = dialog.ivReturn
            ivReturn.setOnClickListener {
                // Unclickable for 1000 ms to swallow repeated taps; every clickable in this class
                // uses the same pattern.
                ivReturn.isClickable = false
                dialog.dismiss()
                loginActivity.showLoginView()
                ivReturn.postDelayed({
                    ivReturn.isClickable = true
                }, 1000)
            }
            // Returning true consumes the back key after the dismiss and restore; other keys
            // return false and keep their default handling.
            dialog.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                    loginActivity.showLoginView()
                    true
                } else {
                    false
                }
            }
            dialog.show()
        }
    }

    private fun bindViews(view: View) {
        showPwdImgRes = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        hidePwdImgRes = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        checkImgRes = ResUtils.getResId(requireActivity(), "yyxx_check_img", "drawable")
        uncheckImgRes = ResUtils.getResId(requireActivity(), "yyxx_uncheck_img", "drawable")

        eetAccount =
            view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_account", "id"))
        eetAccount.leftImageView.setImageResource(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_account_img",
                "drawable"
            )
        )
        eetAccount.leftImageView.visibility = View.VISIBLE
        eetAccount.editText.setHint(
            ResUtils.getResId(requireActivity(), "yyxx_hint_register_account", "string")
        )

        eetPwd = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_eet_pwd", "id"))
        // TYPE_TEXT_VARIATION_NORMAL is 0, so the result is text with the password variation,
        // which masks the input.
        eetPwd.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL or InputType.TYPE_TEXT_VARIATION_PASSWORD
        eetPwd.leftImageView.setImageResource(
            ResUtils.getResId(
                requireActivity(), "yyxx_pwd_img", "drawable"
            )
        )
        eetPwd.leftImageView.visibility = View.VISIBLE
        eetPwd.editText.setHint(
            ResUtils.getResId(requireActivity(), "yyxx_hint_register_pwd", "string")
        )
        eetPwd.rightImageView.setImageResource(showPwdImgRes)
        eetPwd.rightImageView.visibility = View.VISIBLE
        eetPwd.rightImageView.setOnClickListener { view ->
            view.isClickable = false
            // Flips between visible and masked text; while the text is visible the icon shows the
            // hide image.
            if (pwdVisible.not()) {
                pwdVisible = true
                eetPwd.rightImageView.setImageResource(hidePwdImgRes)
                eetPwd.editText.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                pwdVisible = false
                eetPwd.rightImageView.setImageResource(showPwdImgRes)
                eetPwd.editText.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Puts the cursor after the last character once the input type has changed.
            eetPwd.editText.setSelection(eetPwd.editText.length())
            view.postDelayed({
                view.isClickable = true
            }, 1000)
        }

        btnRegister = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_btn_register", "id"))
        btnRegister.text = ResUtils.getResString(requireActivity(), "yyxx_tv_register")
        // The button is disabled before any check and re-enabled 1000 ms later whatever the
        // outcome, including failures reported by toast.
        btnRegister.setOnClickListener {
            it.isClickable = false
            if (!agreed) {
                ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tv_check_agreement"))
            } else {
                // Both values are trimmed, so leading and trailing spaces never reach the filters
                // or register.
                val account = eetAccount.editText.text.toString().trim()
                val pwd = eetPwd.editText.text.toString().trim()
                // Checks run in order: agreement, account, password. Only the first failure is
                // toasted and register is skipped.
                if (!account.filterAccount()) {
                    ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error"))
                } else if (!pwd.filterPwd()) {
                    ToastUtils.toastInfo(requireActivity(), ResUtils.getResString(requireActivity(), "yyxx_tips_pwd_format_error"))
                } else {
                    loginActivity.userSignInImpl.register(requireActivity(), account, pwd)
                }
            }
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        ivCheck = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_iv_check", "id"))
        ivCheck.setOnClickListener {
            it.isClickable = false
            switchAgreementIcon()
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        // 生成账号
        if (!hasSavedAccounts()) {
            // generateRandomText(8) yields 11 characters, 3 letters then 8 digits, e.g.
            // "fEq40718263".
            eetAccount.editText.setText(generateRandomText(8))
            eetPwd.editText.setText(generateRandomText(8))
            // tvRegisterTip is only assigned inside this branch, so it stays an uninitialized
            // lateinit otherwise, and reading it elsewhere would throw.
            tvRegisterTip = view.findViewById(
                ResUtils.getResId(
                    requireActivity(),
                    "yyxx_tv_create_account_tip",
                    "id"
                )
            )
            tvRegisterTip.text =
                ResUtils.getResString(requireActivity(), "yyxx_tv_register_tip")
            tvRegisterTip.visibility = View.VISIBLE
        }

        tvAgreement = view.findViewById(ResUtils.getResId(requireActivity(), "yyxx_tv_agreement", "id"))
        tvAgreement.text = ResUtils.getResString(requireActivity(), "yyxx_tv_agreement")
        tvAgreement.setOnClickListener {
            it.isClickable = false
            showAgreementDialog()
            it.postDelayed({
                it.isClickable = true
            }, 1000)
        }

        // 隐私协议
        if (EYuanGameSdk.initBean.privacyCfg.switchState != 0 && !TextUtils.isEmpty(EYuanGameSdk.initBean.privacyCfg.url)) {
            ivCheck.visibility = View.VISIBLE
            tvAgreement.visibility = View.VISIBLE
        } else {
            ivCheck.visibility = View.GONE
            tvAgreement.visibility = View.GONE
        }
    }

    /**
     * Toggles agreed and sets the icon to match the new state: the check image when agreed, the
     * uncheck image when not.
     */
    private fun switchAgreementIcon() {
        if (agreed) {
            agreed = false
            ivCheck.setImageResource(uncheckImgRes)
        } else {
            agreed = true
            ivCheck.setImageResource(checkImgRes)
        }
    }

    /**
     * length counts only the digits; the result is always length + 3 characters long.
     */
    fun generateRandomText(length: Int): String {
        val random = SecureRandom()
        var result = ""
        for (i in 0 until 3) {
            // 0..25 lower case, 26..51 upper case
            var letter = random.nextInt(52)
            // Worked values: 5 gives 5 + 97 = 102, 'f'; 30 gives 30 % 26 + 65 = 69, 'E'.
            letter = if (letter < 26) {
                letter + 97
            } else {
                letter % 26 + 65
            }
            result += letter.toChar()
        }
        for (i in 0 until length) {
            // Appending an Int to a String adds its decimal text, one digit from 0 to 9 per pass.
            result += random.nextInt(10)  // 生成随机数字
        }
        return result
    }

}
