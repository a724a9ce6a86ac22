/*
 * Builds the account-and-password login screen for MagicLoginActivity and wires every control on
 * it to a sign-in, registration, password-recovery, account-deletion or agreement action.
 * onCreateView inflates the layout by resource name and hands the root to bindViews. bindViews
 * resolves icons and views, installs click listeners and finally calls loadAccounts, which fills
 * the fields and the drop-down of remembered sessions. The three dialogs share one pattern: each
 * hides the host's login view while it is open and calls showLoginView again when it closes by its
 * return button or the back key. Almost every click handler disables its view and re-enables it
 * 1000 ms later, so a fast second tap is ignored.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.evmevex.eyuancomm.comm.ext.filterAccount
import cn.evmevex.eyuancomm.comm.ext.filterPhone
import cn.evmevex.eyuancomm.comm.ext.filterPwd
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.entity.Session
import cn.evmevex.eyuancomm.core.impl.skin.magic.EventEditText
import cn.evmevex.eyuancomm.core.impl.skin.magic.FragmentTags
import cn.evmevex.eyuancomm.core.impl.skin.magic.MagicLoginActivity
import cn.evmevex.eyuancomm.core.impl.skin.magic.center.HybridFeatureContainer
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.AgreementDialog
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.DeleteAccountDialog
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.ForgetPwdDialog
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import org.json.JSONObject

/**
 * Lives inside MagicLoginActivity: onCreateView casts the host activity, so attaching this
 * fragment to any other activity throws ClassCastException.
 */
class LauncherFragment : Fragment() {
    /**
     * Kept from onCreateView so fillAccountList can inflate list rows later.
     */
    private lateinit var layoutInflater: LayoutInflater
    private lateinit var loginActivity: MagicLoginActivity
    /**
     * Each dialog field holds at most one live instance; the matching show method dismisses the
     * old one before creating a new one.
     */
    private var agreementDialog: AgreementDialog? = null
    private var forgetDialog: ForgetPwdDialog? = null

    private lateinit var gmImage: ImageView
    private lateinit var accountEdit: EventEditText
    private lateinit var pwdEdit: EventEditText
    private lateinit var forgetText: TextView
    private lateinit var closeAccountText: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private var closeAccountDialog: DeleteAccountDialog? = null
    private lateinit var checkImage: ImageView
    private lateinit var agreementText: TextView
    private lateinit var googleImage: ImageView
    private lateinit var facebookImage: ImageView
    private lateinit var guestImage: ImageView
    private lateinit var accountListLayout: RelativeLayout
    private lateinit var accountListContainer: LinearLayout
    private lateinit var accountListScroll: ScrollView
    /**
     * Drawable ids stay 0 until bindViews resolves them, so no icon swap can run before the view
     * is bound.
     */
    private var packUpIconRes: Int = 0
    private var packDownIconRes: Int = 0
    private var showIconRes: Int = 0
    private var hideIconRes: Int = 0
    private var checkedIconRes: Int = 0
    private var uncheckedIconRes: Int = 0
    /**
     * Tracks whether the password field currently shows plain text; it drives both the eye icon
     * and the input type.
     */
    private var pwdVisible: Boolean = false
    /**
     * Starts as true, so when the checkbox and agreement text are hidden by configuration, login
     * and register are never blocked by the agreement check.
     */
    private var agreed: Boolean = true
    /**
     * Only sessions with loginType 4 from the recent-session store; index 0 prefills the fields
     * and two or more make the drop-down available.
     */
    private val accounts = ArrayList<Session>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Its result is ignored; the view returned is the one inflated below.
        super.onCreateView(inflater, container, savedInstanceState)
        loginActivity = requireActivity() as MagicLoginActivity
        layoutInflater = inflater

        // The layout id is looked up by name at runtime; attachToRoot is false because the
        // fragment manager adds the view itself.
        return inflater.inflate(
            ResUtils.getResId(
                requireActivity(), "yyxx_login_launcher_magic", "layout"
            ), container, false
        ).apply { bindViews(this) }
    }

    /**
     * Flips the drop-down between GONE and VISIBLE and keeps the arrow icon on the account field
     * in step: pack-up while open, pack-down while closed.
     */
    private fun toggleAccountList() {
        if (accountListLayout.visibility == View.GONE) {
            accountEdit.rightImageView.setImageResource(packUpIconRes)
            accountListLayout.visibility = View.VISIBLE
        } else {
            accountEdit.rightImageView.setImageResource(packDownIconRes)
            accountListLayout.visibility = View.GONE
        }
    }

    /**
     * Closes the drop-down only when there are remembered accounts and the list is open; returns
     * true when it actually closed it, false otherwise.
     */
    private fun hideAccountListIfShown(): Boolean {
        if (accounts.size > 0) {
            if (accountListLayout.visibility == View.VISIBLE) {
                accountEdit.rightImageView.setImageResource(packDownIconRes)
                accountListLayout.visibility = View.GONE
                return true
            }
        }
        return false
    }

    /**
     * Flips agreed and swaps the checkbox icon so the icon always mirrors the flag.
     */
    private fun toggleAgreement() {
        if (agreed) {
            agreed = false
            checkImage.setImageResource(uncheckedIconRes)
        } else {
            agreed = true
            checkImage.setImageResource(checkedIconRes)
        }
    }

    /**
     * Sends a password-recovery request by email using the text in the open ForgetPwdDialog; does
     * nothing if no dialog exists.
     */
    private fun forgetPwdByEmail() {
        val forgetPwdDialog = forgetDialog ?: return
        val account = forgetPwdDialog.eetEmailAccount.editText.text.toString().trim()
        val email = forgetPwdDialog.eetEmail.editText.text.toString().trim()
        // The account must pass filterAccount, while the email is only checked for being
        // non-empty; the first failing check shows a toast and stops.
        if (!account.filterAccount()) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_account_format_error"
                )
            )
            return
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_email_format_error"
                )
            )
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("uname", account)
        jsonObject.put("email", email)
        SdkRequest.instance.forgotPwdByEmail(
            requireActivity(), jsonObject
        ) {
            // A response code of 1 is treated as success: the server message is shown, the dialog
            // closes and the login view returns. Any other code only shows the message and leaves
            // the dialog open for another try.
            if (it.code == 1) {
                ToastUtils.toastInfo(
                    requireActivity(), it.msg
                )
                forgetPwdDialog.dismiss()
                loginActivity.showLoginView()
            } else {
                ToastUtils.toastInfo(
                    requireActivity(), it.msg
                )
            }
        }
    }

    /**
     * Same flow as forgetPwdByEmail but for the phone tab, with checks for account, area code and
     * phone in that order.
     */
    private fun forgetPwdByPhone() {
        val forgetPwdDialog = forgetDialog ?: return
        val account = forgetPwdDialog.eetPhoneAccount.editText.text.toString().trim()
        val areaCode = forgetPwdDialog.selectedArea
        val phone = forgetPwdDialog.eetPhone.editText.text.toString().trim()
        if (!account.filterAccount()) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_account_format_error"
                )
            )
            return
        }
        // The area code is rejected when empty or when it equals the text of the yyxx_tv_area_code
        // string, which is treated as the unselected state of the picker.
        if (TextUtils.isEmpty(areaCode) || areaCode == ResUtils.getResString(
                requireActivity(), "yyxx_tv_area_code"
            )
        ) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_area_code_format_error"
                )
            )
            return
        }
        if (!phone.filterPhone()) {
            ToastUtils.toastInfo(
                requireActivity(), ResUtils.getResString(
                    requireActivity(), "yyxx_tips_phone_format_error"
                )
            )
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("uname", account)
        jsonObject.put("area_code", areaCode)
        jsonObject.put("phone_number", phone)
        SdkRequest.instance.forgotPwdByPhone(
            requireActivity(), jsonObject
        ) {
            if (it.code == 1) {
                ToastUtils.toastInfo(
                    requireActivity(), it.msg
                )
                forgetPwdDialog.dismiss()
                loginActivity.showLoginView()
            } else {
                ToastUtils.toastInfo(
                    requireActivity(), it.msg
                )
            }
        }
    }

    /**
     * Order matters here: icon ids are resolved first because listeners and loadAccounts use them,
     * checkImage must be bound before the agreement block reads it, and loadAccounts runs last
     * because it needs the account list views.
     */
    private fun bindViews(root: View) {
        // 图片资源
        packUpIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_pack_up_img", "drawable")
        packDownIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_pack_down_img", "drawable")
        showIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        hideIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        checkedIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_checked_img_magic", "drawable")
        uncheckedIconRes =
            ResUtils.getResId(requireActivity(), "yyxx_check_img_magic", "drawable")
        // 客服按钮
        gmImage = root.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_gm", "id"
            )
        )
        // The customer-service button is shown only when a service URL is configured; with an
        // empty URL it stays hidden and gets no listener.
        if (TextUtils.isEmpty(EYuanGameSdk.initBean.floatCfg.gmCfg.serviceUrl)) {
            gmImage.visibility = View.GONE
        } else {
            // Disable-then-re-enable-after-1000-ms debounce used throughout this class: a second
            // tap within one second on the same view is dropped.
            gmImage.setOnClickListener {
                it?.isClickable = false
                HybridFeatureContainer(
                    requireActivity(), EYuanGameSdk.initBean.floatCfg.gmCfg.serviceUrl
                ).show()
                it?.postDelayed({ it?.isClickable = true }, 1000)
            }
            gmImage.visibility = View.VISIBLE
        }
        accountEdit = root.findViewById(
            ResUtils.getResId(
                requireActivity(), "yyxx_eet_account", "id"
            )
        )
        accountEdit.apply {
            leftImageView.setImageResource(
                ResUtils.getResId(
                    requireActivity(), "yyxx_account_img_magic", "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            rightImageView.setImageResource(packDownIconRes)
            // The drop-down arrow starts hidden; loadAccounts shows it only when at least two
            // remembered accounts exist.
            rightImageView.visibility = View.GONE
            editText.setHint(
                ResUtils.getResId(
                    requireActivity(), "yyxx_hint_account", "string"
                )
            )
            rightImageView.setOnClickListener {
                it.isClickable = false
                toggleAccountList()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        pwdEdit = root.findViewById(
            ResUtils.getResId(
                requireActivity(), "yyxx_eet_pwd", "id"
            )
        )
        pwdEdit.apply {
            // Starts masked, matching pwdVisible = false and the show icon set below.
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            leftImageView.setImageResource(
                ResUtils.getResId(
                    requireActivity(), "yyxx_pwd_img_magic", "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            editText.setHint(
                ResUtils.getResId(
                    requireActivity(), "yyxx_hint_pwd", "string"
                )
            )
            rightImageView.setImageResource(showIconRes)
            rightImageView.visibility = View.VISIBLE
            rightImageView.setOnClickListener {
                it.isClickable = false
                // Switching between PASSWORD and VISIBLE_PASSWORD variations toggles masking; the
                // icon shows the action the next tap will take.
                if (!pwdVisible) {
                    pwdVisible = true
                    rightImageView.setImageResource(hideIconRes)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    pwdVisible = false
                    rightImageView.setImageResource(showIconRes)
                    editText.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // Places the cursor after the last character so typing continues at the end after
                // the input type switch.
                editText.setSelection(editText.length())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 申请注销
        if (EYuanGameSdk.initBean.userDelete == 1) {
            closeAccountText = root.findViewById<TextView>(
                ResUtils.getResId(
                    requireActivity(), "yyxx_tv_close_account", "id"
                )
            ).apply {
                text = ResUtils.getResString(
                    requireActivity(), "yyxx_tv_close_account"
                )
                setOnClickListener {
                    it?.isClickable = false
                    showCloseAccountDialog()
                    it?.postDelayed({ it?.isClickable = true }, 1000)
                }
                visibility = View.VISIBLE
            }
        }
        // 忘记密码
        forgetText = root.findViewById<TextView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_tv_forget", "id"
            )
        ).apply {
            text = ResUtils.getResString(
                requireActivity(), "yyxx_tv_forget"
            )
            setOnClickListener {
                it.isClickable = false
                showForgetDialog()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 登录
        loginButton = root.findViewById<Button>(
            ResUtils.getResId(
                requireActivity(), "yyxx_btn_launcher", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                // Checks run in order: agreement, then account format, then password format; only
                // the first failure is toasted, and login is called only when all pass.
                if (!agreed) {
                    ToastUtils.toastInfo(
                        requireActivity(), ResUtils.getResString(
                            requireActivity(), "yyxx_tv_check_agreement"
                        )
                    )
                } else {
                    val account: String =
                        accountEdit.editText.text.toString().trim()
                    val pwd: String = pwdEdit.editText.text.toString().trim()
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
                        loginActivity.userSignInImpl.login(requireActivity(), account, pwd)
                    }
                }
                // Re-enabling runs on every branch, including the ones that only showed a toast.
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 注册
        registerButton = root.findViewById<Button>(
            ResUtils.getResId(
                requireActivity(), "yyxx_btn_register", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                if (!agreed) {
                    ToastUtils.toastInfo(
                        requireActivity(), ResUtils.getResString(
                            requireActivity(), "yyxx_tv_check_agreement"
                        )
                    )
                } else {
                    // Registration is reached through the host activity's fragment switch, not by
                    // opening a new screen from here.
                    loginActivity.switchFragment(FragmentTags.TagHolder.registerTag, null)
                }
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 勾选框
        checkImage = root.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_check", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                toggleAgreement()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 协议
        agreementText = root.findViewById<TextView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_tv_agreement", "id"
            )
        ).apply {
            // When the privacy switch is 0 or no URL is configured, both the checkbox and the
            // agreement text are hidden; agreed keeps its initial true, so actions are not
            // blocked.
            if (EYuanGameSdk.initBean.privacyCfg
                    .switchState == 0 || TextUtils.isEmpty(EYuanGameSdk.initBean.privacyCfg.url)
            ) {
                checkImage.visibility = View.GONE
                this.visibility = View.GONE
            } else {
                checkImage.visibility = View.VISIBLE
                this.visibility = View.VISIBLE
            }
            // The listener is attached even when the text is hidden; it only fires while visible.
            setOnClickListener {
                it.isClickable = false
                showAgreementDialog()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 谷歌登录
        googleImage = root.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_google", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.startGoogleSignIn(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 脸书登录
        facebookImage = root.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_facebook", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.loginWithFacebook(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }
        // 游客登录
        guestImage = root.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_guest", "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.loginAsGuest(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        accountListLayout = root.findViewById<RelativeLayout>(
            ResUtils.getResId(
                requireActivity(), "yyxx_rl_account_list", "id"
            )
        )
        // The list starts closed no matter what the layout declares.
        accountListLayout.visibility = View.GONE
        accountListContainer = root.findViewById<LinearLayout>(
            ResUtils.getResId(
                requireActivity(), "yyxx_ll_account_list", "id"
            )
        )
        accountListScroll = root.findViewById<ScrollView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_sv_account_list", "id"
            )
        )
        loadAccounts()
    }

    // 加载账户
    private fun loadAccounts() {
        // The account list is not cleared here; any caller reloading it must clear accounts first
        // or entries would be added twice.
        val sessions = SessionUtils.instance.getRecentSessions()
        // With no stored sessions at all, the arrow is hidden and nothing is prefilled.
        if (sessions.size == 0) {
            accountEdit.rightImageView.visibility = View.GONE
            return
        }
        for (session in sessions) {
            if (session.loginType == 4) {
                accounts.add(session)
            }
        }
        // The first matching session prefills both the account and password fields.
        if (accounts.size > 0) {
            val session = accounts[0]
            accountEdit.editText.setText(session.userName)
            pwdEdit.editText.setText(session.pwd)
        }
        // A single account needs no drop-down since it is already in the fields, so the list is
        // built only for two or more.
        if (accounts.size > 1) {
            fillAccountList()
            accountEdit.rightImageView.visibility = View.VISIBLE
        } else {
            accountEdit.rightImageView.visibility = View.GONE
            accountListLayout.visibility = View.GONE
        }
        // Covers the case where sessions exist but none has loginType 4: arrow and list both stay
        // hidden.
        if (accounts.size == 0) {
            accountEdit.rightImageView.visibility = View.GONE
            accountListLayout.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the drop-down rows from accounts and sizes the scroll view that holds them.
     */
    private fun fillAccountList() {
        // Clearing first lets this run again after a deletion without duplicating rows.
        accountListContainer.removeAllViews()
        // Each row takes the account field's layout height; 100 is used only when that view has no
        // layout params.
        val itemH= accountEdit.layoutParams?.height ?:100
        var height = 0
        if (accounts.size > 0) {
            // Below five accounts the viewport fits every row; from five on it is one row shorter
            // than the count. With itemH 120: 3 accounts give 360, 6 give 600, so one row scrolls.
            height =
                if (accounts.size < 5) {
                    itemH * accounts.size
                } else {
                    itemH * (accounts.size - 1)
                }
        }
        for (session in accounts) {
            val line =  View(requireContext())
            line.setLayoutParams(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2
                )
            )
            line.setBackgroundColor(Color.parseColor("#4D505050"))
            // A 2-pixel divider is added only once the container already has a row, so dividers
            // sit between rows and never above the first; dividers are not counted in the height
            // above.
            if (accountListContainer.childCount > 0) {
                accountListContainer.addView(line)
            }
            val itemView: View? = layoutInflater.inflate(
                ResUtils.getResId(
                    requireActivity(), "yyxx_account_list_item_magic", "layout"
                ), null
            )
            // A row that fails to inflate is skipped, leaving no row for that session.
            if (itemView == null) continue
            val tvName = itemView.findViewById<TextView>(
                ResUtils.getResId(
                    requireActivity(), "yyxx_tv_name", "id"
                )
            )
            tvName.gravity  = Gravity.CENTER_VERTICAL
            // Padding values here are raw pixels.
            tvName.setPadding(15,0,0,0)
            tvName.text = session.userName
            val deleteImageView = itemView.findViewById<ImageView>(
                ResUtils.getResId(
                    requireActivity(), "yyxx_iv_delete", "id"
                )
            )
            // Picking a row closes the list and copies that session's name and password into the
            // fields.
            itemView.setOnClickListener {
                itemView.isClickable = false
                accountEdit.rightImageView.setImageResource(packUpIconRes)
                hideAccountListIfShown()
                accountEdit.editText.setText(session.userName)
                pwdEdit.editText.setText(session.pwd)
                itemView.postDelayed({ itemView.isClickable = true }, 1000)
            }
            // Deleting removes the session from storage by userId, then clears and reloads
            // accounts, which rebuilds the rows or hides the list when fewer than two remain.
            deleteImageView.setOnClickListener {
                deleteImageView.isClickable = false
                SessionUtils.instance.removeSession(session.userId)
                accounts.clear()
                loadAccounts()
                deleteImageView.postDelayed({ deleteImageView.isClickable = true }, 1000)
            }
            // Rows are inflated without a parent, so their width and the shared row height are set
            // here explicitly.
            itemView.layoutParams = LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, itemH)
            accountListContainer.addView(itemView, accountListContainer.childCount)
        }
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height
        )
        accountListScroll.layoutParams = params
    }

    /**
     * forgetDialog is assigned only after this apply block returns, but its confirm buttons are
     * tapped later, so forgetPwdByPhone and forgetPwdByEmail find it set.
     */
    private fun showForgetDialog() {
        if (forgetDialog != null) {
            forgetDialog?.dismiss()
            forgetDialog = null
        }
        forgetDialog = ForgetPwdDialog(
            requireContext(), EYuanGameSdk.isLandscape
        ).apply {
            // The login view is hidden before the dialog shows; every close path below must call
            // showLoginView to bring it back.
            loginActivity.hideLoginView()
            ivReturn.setOnClickListener {
                it.isClickable = false
                dismiss()
                loginActivity.showLoginView()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
            // Back is consumed by returning true so it closes only the dialog; other keys return
            // false and keep their default handling.
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    loginActivity.showLoginView()
                    true
                } else false
            }
            btnPhoneConfirm.setOnClickListener {
                it.isClickable = false
                forgetPwdByPhone()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
            btnEmailConfirm.setOnClickListener {
                it.isClickable = false
                forgetPwdByEmail()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
            show()
        }
    }

    /**
     * Same dialog lifecycle as showForgetDialog, opened with the configured deletion link.
     */
    private fun showCloseAccountDialog() {
        if (closeAccountDialog != null) {
            closeAccountDialog?.dismiss()
            closeAccountDialog = null
        }
        closeAccountDialog = DeleteAccountDialog(
            requireContext(), EYuanGameSdk.initBean.userDeleteLink, EYuanGameSdk.isLandscape
        ).apply {
            loginActivity.hideLoginView()
            ivReturn.setOnClickListener {
                it.isClickable = false
                dismiss()
                loginActivity.showLoginView()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    loginActivity.showLoginView()
                    true
                } else false
            }
            show()
        }
    }

    /**
     * Same dialog lifecycle again, showing the privacy URL that also decides whether the agreement
     * controls are visible.
     */
    private fun showAgreementDialog() {
        if (agreementDialog != null) {
            agreementDialog?.dismiss()
            agreementDialog = null
        }
        agreementDialog = AgreementDialog(
            requireContext(), EYuanGameSdk.initBean.privacyCfg.url, EYuanGameSdk.isLandscape
        ).apply {
            loginActivity.hideLoginView()
            ivReturn.setOnClickListener {
                it.isClickable = false
                dismiss()
                loginActivity.showLoginView()
                it.postDelayed({
                    it.isClickable = true
                }, 1000)
            }
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    loginActivity.showLoginView()
                    true
                } else false
            }
            show()
        }
    }
}
