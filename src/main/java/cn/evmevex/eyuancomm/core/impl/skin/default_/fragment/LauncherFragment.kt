/*
 * Builds the account-and-password login screen hosted by DefaultLoginActivity: it inflates a
 * layout looked up by name, wires every control in initViews, and prefills the fields from saved
 * sessions through loadSavedAccounts. Saved sessions with login type 4 are kept in accountList,
 * which drives a dropdown of rows built by buildAccountList. Picking a row fills both fields, and
 * deleting one removes the session, clears the list and reloads it. Sign-in, and the Google,
 * Facebook and guest options, go to the activity's userSignInImpl. The forget-password, agreement
 * and account-deletion dialogs hide the activity's login view while open and show it again when
 * closed, and most click handlers turn off clickability and restore it 1000 ms later to absorb
 * repeated taps.
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.inputmethod.EditorInfo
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
import cn.evmevex.eyuancomm.core.impl.skin.default_.DefaultLoginActivity
import cn.evmevex.eyuancomm.core.impl.skin.default_.EventEditText
import cn.evmevex.eyuancomm.core.impl.skin.default_.center.HybridFeatureContainer
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.AgreementDialog
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.DeleteAccountDialog
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.ForgetPasswordDialog
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils

import org.json.JSONObject

class LauncherFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var inflater: LayoutInflater
    /**
     * Host activity cast in onCreateView; every dialog hides and shows its login view, and all
     * sign-in calls go through its userSignInImpl.
     */
    private lateinit var loginActivity: DefaultLoginActivity
    private lateinit var gmImage: ImageView
    private lateinit var accountEdit: EventEditText
    private lateinit var pwdEdit: EventEditText
    private lateinit var forgetText: TextView
    private lateinit var closeAccountText: TextView
    private lateinit var launcherButton: Button
    private lateinit var checkImage: ImageView
    private lateinit var agreementText: TextView
    private lateinit var googleImage: ImageView
    private lateinit var facebookImage: ImageView
    private lateinit var guestImage: ImageView
    /**
     * Dropdown panel under the account field; its visibility is the open or closed state that
     * toggleAccountList and hideAccountList read.
     */
    private lateinit var accountListLayout: RelativeLayout
    private lateinit var accountListContainer: LinearLayout
    private lateinit var accountScrollView: ScrollView
    /**
     * Drawable ids resolved by name in initViews; they stay 0 until then, so the toggles and the
     * list builder depend on initViews having run.
     */
    private var packUpResId: Int = 0
    private var packDownResId: Int = 0
    private var showResId: Int = 0
    private var hideResId: Int = 0
    private var checkResId: Int = 0
    private var uncheckResId: Int = 0
    /**
     * Starts true, so when initViews hides the agreement controls the login button is never
     * blocked by it; only toggleAgreement changes it.
     */
    private var agreementChecked: Boolean = true
    /**
     * Each dialog reference is replaced on every show; the forget-password handlers read the
     * current instance's fields and do nothing when it is null.
     */
    private var forgetDialog: ForgetPasswordDialog? = null
    private var closeAccountDialog: DeleteAccountDialog? = null
    private var pwdVisible: Boolean = false
    private var agreementDialog: AgreementDialog? = null
    /**
     * Saved sessions with login type 4, in the order getRecentSessions returns them, and index 0
     * prefills the fields. loadSavedAccounts only appends, so the list must be cleared before a
     * reload.
     */
    private val accountList: MutableList<Session> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Throws ClassCastException if the host activity is not a DefaultLoginActivity.
        loginActivity = requireActivity() as DefaultLoginActivity
        // Kept for buildAccountList, which inflates rows after onCreateView has returned, for
        // example after a deletion.
        this.inflater = inflater

        rootView = inflater.inflate(
            ResUtils.getResId(requireActivity(), "yyxx_login_launcher_0", "layout"),
            container, false
        )

        // initViews must run before the view is returned, because it assigns the lateinit views
        // and fills the account list.
        initViews(rootView)

        return rootView
    }

    private fun toggleAccountList() {
        // Only GONE counts as closed, so any other visibility closes the panel; the arrow icon is
        // switched to match the new state.
        if (accountListLayout.visibility == View.GONE) {
            accountEdit.rightImageView.setImageResource(packUpResId)
            accountListLayout.visibility = View.VISIBLE
        } else {
            accountEdit.rightImageView.setImageResource(packDownResId)
            accountListLayout.visibility = View.GONE
        }
    }

    private fun toggleAgreement() {
        if (agreementChecked) {
            agreementChecked = false
            checkImage.setImageResource(uncheckResId)
        } else {
            agreementChecked = true
            checkImage.setImageResource(checkResId)
        }
    }

    /**
     * Closes the dropdown only when there are accounts and it is open. It returns true in that
     * case and false when nothing changed.
     */
    private fun hideAccountList(): Boolean {
        if (accountList.isNotEmpty() && accountListLayout.visibility == View.VISIBLE) {
            accountEdit.rightImageView.setImageResource(packDownResId)
            accountListLayout.visibility = View.GONE
            return true
        }
        return false
    }

    private fun buildAccountList() {
        // Clearing first lets a reload after a deletion rebuild the rows without duplicates.
        accountListContainer.removeAllViews()
        // Each row takes the account field's layout height, falling back to 100 px when the field
        // has no layout params.
        val itemHeight = if (accountEdit.layoutParams != null) {
            accountEdit.layoutParams.height
        } else {
            100
        }
        var containerHeight = 0
        if (accountList.isNotEmpty()) {

            // Fewer than five accounts show every row; five or more show one row fewer and scroll.
            // With itemHeight 100, three accounts give 300 and six give 500.
            containerHeight = itemHeight * if (accountList.size < 5) {
                accountList.size
            } else {
                accountList.size - 1
            }
        }
        for (account in accountList) {
            val divider = View(requireContext())
            divider.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2)
            divider.setBackgroundColor(Color.parseColor("#4D505050"))
            // Skipping the divider while the container is empty places dividers only between rows,
            // never above the first one.
            if (accountListContainer.childCount > 0) {
                accountListContainer.addView(divider)
            }

            // Inflated without a parent, so the row gets its size from the LayoutParams set below
            // rather than from the layout file.
            val accountItem = inflater.inflate(
                ResUtils.getResId(requireActivity(), "yyxx_account_list_item_0", "layout"),
                null
            )
            accountItem?.let {
                val accountNameText = it.findViewById<TextView>(
                    ResUtils.getResId(
                        requireActivity(), "yyxx_tv_name",
                        "id"
                    )
                )
                accountNameText.gravity = Gravity.CENTER_VERTICAL
                accountNameText.setPadding(15, 0, 0, 0)
                accountNameText.text = account.userName

                val deleteImageView = it.findViewById<ImageView>(
                    ResUtils.getResId(
                        requireActivity(), "yyxx_iv_delete",
                        "id"
                    )
                )

                // Picking a row copies that session's user name and saved password into the two
                // fields. The pack-up icon set here is replaced by the pack-down icon when
                // hideAccountList closes the open list.
                it.setOnClickListener {
                    it.isClickable = false
                    accountEdit.rightImageView.setImageResource(packUpResId)
                    hideAccountList()
                    accountEdit.editText.setText(account.userName)
                    pwdEdit.editText.setText(account.pwd)
                    it.postDelayed({ it.isClickable = true }, 1000)
                }

                // Deleting removes the session by user id, then clears and reloads accountList.
                // The reload rebuilds the rows and refills both fields from whichever saved
                // account is now first.
                deleteImageView.setOnClickListener {
                    deleteImageView.isClickable = false
                    SessionUtils.instance.removeSession(account.userId)
                    accountList.clear()
                    loadSavedAccounts()
                    deleteImageView.postDelayed({ deleteImageView.isClickable = true }, 1000)
                }


                val layoutParam = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight)
                accountItem.layoutParams = layoutParam
                accountListContainer.addView(accountItem, accountListContainer.childCount)
            }
        }
        // The scroll view's height, not its content, limits how many rows show at once; with no
        // accounts the height is 0.
        accountScrollView.layoutParams =
            RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, containerHeight)
    }

    private fun forgetPwdByEmail() {
        // run makes the dialog the receiver, so dismiss and the field names below refer to the
        // dialog. The early returns leave the whole method and skip the request.
        forgetDialog?.run {
            val account = eetEmailAccount.editText.text.trim().toString()
            val email = eetEmail.editText.text.trim().toString()
            // The account must pass filterAccount, while the email only has to be non-empty after
            // trimming.
            if (!account.filterAccount()) {
                ToastUtils.toastInfo(
                    requireActivity(),
                    ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error")
                )
                return
            }
            if (TextUtils.isEmpty(email)) {
                ToastUtils.toastInfo(
                    requireActivity(),
                    ResUtils.getResString(requireActivity(), "yyxx_tips_email_format_error")
                )
                return
            }
            val model = JSONObject()
            model.put("uname", account)
            model.put("email", email)
            SdkRequest.instance.forgotPwdByEmail(requireActivity(), model) {
                // Code 1 closes the dialog and brings back the login view. Any other code shows
                // the server message and leaves the dialog open for another try.
                if (it.code == 1) {
                    ToastUtils.toastInfo(requireActivity(), it.msg)
                    dismiss()
                    loginActivity.showLoginView()
                } else {
                    ToastUtils.toastInfo(requireActivity(), it.msg)
                }
            }
        }
    }

    private fun forgetPwdByPhone() {
        forgetDialog?.run {
            val account = eetPhoneAccount.editText.text.trim().toString()
            val area = selectedArea
            val phone = eetPhone.editText.text.trim().toString()
            if (!account.filterAccount()) {
                ToastUtils.toastInfo(
                    requireActivity(),
                    ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error")
                )
                return
            }
            // An empty area and one equal to the yyxx_tv_area_code resource string are both
            // rejected as a missing area code.
            if (TextUtils.isEmpty(area) || area == ResUtils.getResString(
                    requireActivity(),
                    "yyxx_tv_area_code"
                )
            ) {
                ToastUtils.toastInfo(
                    requireActivity(),
                    ResUtils.getResString(requireActivity(), "yyxx_tips_area_code_format_error")
                )
                return
            }
            if (!phone.filterPhone()) {
                ToastUtils.toastInfo(
                    requireActivity(),
                    ResUtils.getResString(requireActivity(), "yyxx_tips_phone_format_error")
                )
                return
            }
            val model = JSONObject()
            model.put("uname", account)
            model.put("area_code", area)
            model.put("phone_number", phone)
            // Same outcome handling as the email reset: success closes the dialog and restores the
            // login view, failure only shows the message.
            SdkRequest.instance.forgotPwdByPhone(requireActivity(), model) {
                if (it.code == 1) {
                    ToastUtils.toastInfo(requireActivity(), it.msg)
                    dismiss()
                    loginActivity.showLoginView()
                } else {
                    ToastUtils.toastInfo(requireActivity(), it.msg)
                }
            }
        }
    }

    private fun showAgreementDialog() {
        // Any earlier instance is dismissed before a new one is built, so only one agreement
        // dialog is held at a time.
        agreementDialog?.dismiss()
        agreementDialog = null

        agreementDialog = AgreementDialog(
            requireContext(),
            EYuanGameSdk.initBean.privacyCfg.url,
            EYuanGameSdk.isLandscape,
        )
        // The login view is hidden while the dialog shows; both ways of closing it below show it
        // again.
        loginActivity.hideLoginView()

        agreementDialog?.run {
            ivReturn.apply {
                setOnClickListener {
                    isClickable = false
                    this@run.dismiss()
                    loginActivity.showLoginView()
                    postDelayed({ isClickable = true }, 1000)
                }
            }

            // Back closes the dialog, restores the login view and returns true to consume the key;
            // other keys return false and get the default handling.
            setOnKeyListener { _, keyCode, _ ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        this@run.dismiss()
                        loginActivity.showLoginView()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

            show()
        }
    }

    /**
     * Same open and close flow as showAgreementDialog, but it loads the configured userDeleteLink
     * instead of the privacy URL.
     */
    private fun showCloseAccountDialog() {
        closeAccountDialog?.dismiss()
        closeAccountDialog = null

        closeAccountDialog = DeleteAccountDialog(
            requireContext(),
            EYuanGameSdk.initBean.userDeleteLink,
            EYuanGameSdk.isLandscape,
        )
        loginActivity.hideLoginView()
        closeAccountDialog?.run {
            ivReturn.apply {
                setOnClickListener {
                    isClickable = false
                    this@run.dismiss()
                    loginActivity.showLoginView()
                    postDelayed({ isClickable = true }, 1000)
                }
            }

            setOnKeyListener { _, keyCode, _ ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        this@run.dismiss()
                        loginActivity.showLoginView()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

            show()
        }
    }

    /**
     * Same open and close flow as the other dialogs. Its two confirm buttons also run the phone
     * and email reset requests, which read this same instance's fields through forgetDialog.
     */
    private fun showForgetDialog() {
        forgetDialog?.dismiss()
        forgetDialog = null
        forgetDialog = ForgetPasswordDialog(requireContext(), EYuanGameSdk.isLandscape,)
        loginActivity.hideLoginView()
        forgetDialog?.run {
            ivReturn.apply {
                setOnClickListener {
                    isClickable = false
                    this@run.dismiss()
                    loginActivity.showLoginView()
                    postDelayed({ isClickable = true }, 1000)
                }
            }

            setOnKeyListener { _, keyCode, _ ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        this@run.dismiss()
                        loginActivity.showLoginView()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

            btnPhoneConfirm.apply {
                setOnClickListener {
                    isClickable = false
                    forgetPwdByPhone()
                    postDelayed({ isClickable = true }, 1000)
                }
            }

            btnEmailConfirm.apply {
                setOnClickListener {
                    isClickable = false
                    forgetPwdByEmail()
                    postDelayed({ isClickable = true }, 1000)
                }
            }

            show()
        }
    }


    /**
     * Resolves every drawable and view by resource name and attaches the handlers. Order matters:
     * the account and password fields read the icon ids, checkImage must be assigned before the
     * agreement text sets its visibility, and loadSavedAccounts runs last because it needs the
     * account field and the list views.
     */
    private fun initViews(view: View) {
        packUpResId = ResUtils.getResId(requireActivity(), "yyxx_pack_up_img", "drawable")
        packDownResId = ResUtils.getResId(requireActivity(), "yyxx_pack_down_img", "drawable")
        showResId = ResUtils.getResId(requireActivity(), "yyxx_show_img", "drawable")
        hideResId = ResUtils.getResId(requireActivity(), "yyxx_hide_img", "drawable")
        checkResId = ResUtils.getResId(requireActivity(), "yyxx_check_img", "drawable")
        uncheckResId = ResUtils.getResId(requireActivity(), "yyxx_uncheck_img", "drawable")

        gmImage = view.findViewById(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_gm",
                "id"
            )
        )
        // The support icon appears only when a service URL is configured; tapping it opens that
        // URL in a HybridFeatureContainer.
        if (TextUtils.isEmpty(EYuanGameSdk.initBean.floatCfg.gmCfg.serviceUrl)) {
            gmImage.visibility = View.GONE
        } else {
            gmImage.visibility = View.VISIBLE
            gmImage.setOnClickListener {
                it.isClickable = false
                HybridFeatureContainer(
                    requireActivity(), EYuanGameSdk.initBean.floatCfg.gmCfg.serviceUrl
                ).show()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        accountEdit = view.findViewById<EventEditText>(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_eet_account", "id"
            )
        ).apply {
            leftImageView.setImageResource(
                ResUtils.getResId(
                    requireActivity(),
                    "yyxx_account_img", "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            rightImageView.setImageResource(packDownResId)
            // The dropdown arrow starts hidden; loadSavedAccounts shows it only when at least two
            // saved accounts are kept.
            rightImageView.visibility = View.GONE
            editText.setHint(
                ResUtils.getResId(
                    requireActivity(),
                    "yyxx_hint_account", "string"
                )
            )
            rightImageView.apply {
                setOnClickListener {
                    it.isClickable = false
                    toggleAccountList()
                    it.postDelayed({ it.isClickable = true }, 1000)
                }
            }
        }

        pwdEdit = view.findViewById<EventEditText>(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_eet_pwd", "id"
            )
        ).apply {
            // The password starts masked, matching pwdVisible's starting value of false.
            editText.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
            leftImageView.setImageResource(
                ResUtils.getResId(
                    requireActivity(),
                    "yyxx_pwd_img", "drawable"
                )
            )
            leftImageView.visibility = View.VISIBLE
            editText.setHint(
                ResUtils.getResId(
                    requireActivity(),
                    "yyxx_hint_pwd", "string"
                )
            )
            rightImageView.setImageResource(showResId)
            rightImageView.visibility = View.VISIBLE
            rightImageView.apply {
                setOnClickListener {
                    it.isClickable = false
                    // Each tap flips pwdVisible and switches between masked and visible password
                    // input, swapping the show and hide icons to match.
                    if (!pwdVisible) {
                        pwdVisible = true
                        rightImageView.setImageResource(hideResId)
                        editText.inputType =
                            EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    } else {
                        pwdVisible = false
                        rightImageView.setImageResource(showResId)
                        editText.inputType =
                            EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                    }

                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text.
                    editText.setSelection(editText.text.length)
                    it.postDelayed({ it.isClickable = true }, 1000)
                }
            }
        }

        // closeAccountText is only assigned when userDelete is 1, so it must not be read in any
        // other case.
        if (EYuanGameSdk.initBean.userDelete == 1) {
            closeAccountText = view.findViewById<TextView>(
                ResUtils.getResId(requireActivity(), "yyxx_tv_close_account", "id")
            ).apply {
                text = ResUtils.getResString(requireActivity(), "yyxx_tv_close_account")
                setOnClickListener {
                    it.isClickable = false
                    showCloseAccountDialog()
                    it.postDelayed({ it.isClickable = true }, 1000)
                }
                visibility = View.VISIBLE
            }
        }

        forgetText = view.findViewById<TextView>(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_tv_forget", "id"
            )
        ).apply {
            text = ResUtils.getResString(requireActivity(), "yyxx_tv_forget")
            setOnClickListener {
                it.isClickable = false
                showForgetDialog()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        launcherButton = view.findViewById<Button>(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_btn_launcher", "id"
            )
        ).apply {
            text = ResUtils.getResString(requireActivity(), "yyxx_tv_launcher")
            setOnClickListener {
                it.isClickable = false
                // Checks run in order: agreement, then account format, then password format. Only
                // when all pass are the trimmed values handed to userSignInImpl.login; a failed
                // check only shows a toast.
                if (!agreementChecked) {
                    ToastUtils.toastInfo(
                        requireActivity(),
                        ResUtils.getResString(requireActivity(), "yyxx_tv_check_agreement")
                    )
                } else {
                    val account = accountEdit.editText.text.trim().toString()
                    val pwd = pwdEdit.editText.text.trim().toString()
                    if (!account.filterAccount()) {
                        ToastUtils.toastInfo(
                            requireActivity(),
                            ResUtils.getResString(requireActivity(), "yyxx_tips_account_format_error")
                        )
                    } else if (!pwd.filterPwd()) {
                        ToastUtils.toastInfo(
                            requireActivity(),
                            ResUtils.getResString(requireActivity(), "yyxx_tips_pwd_format_error")
                        )
                    } else {
                        loginActivity.userSignInImpl.login(requireActivity(), account, pwd)
                    }
                }
                // Runs on every path, so the button is re-enabled after 1000 ms whether or not a
                // login started.
                postDelayed({ it.isClickable = true }, 1000)
            }
        }

        launcherButton.text = ResUtils.getResString(requireActivity(), "yyxx_tv_launcher")

        checkImage = view.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_check",
                "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                toggleAgreement()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        agreementText = view.findViewById<TextView>(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_tv_agreement", "id"
            )
        ).apply {
            text = ResUtils.getResString(requireActivity(), "yyxx_tv_agreement")
            // With the privacy switch off or no URL, the checkbox and text are hidden;
            // agreementChecked then keeps its starting value true, so the login check passes.
            if (EYuanGameSdk.initBean.privacyCfg.switchState == 0 || TextUtils.isEmpty(EYuanGameSdk.initBean.privacyCfg.url)) {
                checkImage.visibility = View.GONE
                visibility = View.GONE
            } else {
                checkImage.visibility = View.VISIBLE
                visibility = View.VISIBLE
            }
            setOnClickListener {
                it.isClickable = false
                showAgreementDialog()
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        googleImage = view.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_google",
                "id"
            )
        ).apply {
            // The third-party and guest options skip the agreement and field checks and go
            // straight to userSignInImpl.
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.startGoogleSignIn(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        facebookImage = view.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_facebook",
                "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.loginWithFacebook(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        guestImage = view.findViewById<ImageView>(
            ResUtils.getResId(
                requireActivity(), "yyxx_iv_guest",
                "id"
            )
        ).apply {
            setOnClickListener {
                it.isClickable = false
                loginActivity.userSignInImpl.loginAsGuest(requireActivity())
                it.postDelayed({ it.isClickable = true }, 1000)
            }
        }

        accountListLayout = view.findViewById<RelativeLayout>(
            ResUtils.getResId(
                requireActivity(), "yyxx_rl_account_list",
                "id"
            )
        ).apply {
            // The dropdown starts closed, so the first tap on the arrow opens it.
            visibility = View.GONE
        }

        accountListContainer = view.findViewById(
            ResUtils.getResId(
                requireActivity(),
                "yyxx_ll_account_list", "id"
            )
        )

        accountScrollView = view.findViewById(
            ResUtils.getResId(
                requireActivity(), "yyxx_sv_account_list",
                "id"
            )
        )

        loadSavedAccounts()
    }

    /**
     * Appends the kept saved sessions to accountList and updates the fields and dropdown from
     * them. Any call after the first needs accountList cleared beforehand, as the delete handler
     * does.
     */
    private fun loadSavedAccounts() {
        val recentList = SessionUtils.instance.getRecentSessions()
        // With no saved sessions it returns early: accountList and the fields are left as they are
        // and only the arrow is hidden.
        if (recentList.isEmpty()) {
            accountEdit.rightImageView.visibility = View.GONE
            return
        }

        // 过滤登录类型为4的账号
        for (session in recentList) {
            if (session.loginType == 4) {
                accountList.add(session)
            }
        }

        // 如果有账号数据
        if (accountList.isNotEmpty()) {
            val recentAccount = accountList[0]
            accountEdit.editText.setText(recentAccount.userName)
            pwdEdit.editText.setText(recentAccount.pwd)
        }

        // 如果有多个账号
        if (accountList.size > 1) {
            // A single account gets no dropdown, since it is already in the fields.
            buildAccountList()
            accountEdit.rightImageView.visibility = View.VISIBLE
        } else {
            accountEdit.rightImageView.visibility = View.GONE
            accountListLayout.visibility = View.GONE
        }

        // Covers the case where sessions exist but none has login type 4.
        if (accountList.isEmpty()) {
            accountEdit.rightImageView.visibility = View.GONE
            accountListLayout.visibility = View.GONE
        }
    }
}
