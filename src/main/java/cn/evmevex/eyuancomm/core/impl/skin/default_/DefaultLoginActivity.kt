/*
 * Hosts the SDK's login screen and picks one of three entry paths from the last stored session.
 * With no stored session it auto-registers or shows a chooser dialog of sign-in methods. With a
 * session but auto-login off it shows the inline account form. Otherwise it shows a short
 * countdown dialog that replays the last session's login method unless the user taps switch.
 * UserSignInImpl does the actual sign-in and reports back through onSuccess or onFailure, which
 * close the screen or reopen the chooser and forward a code to the callback passed to start().
 */
package cn.evmevex.eyuancomm.core.impl.skin.default_

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import cn.evmevex.eyuancomm.comm.ext.countDownCoroutines
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.entity.Session
import cn.evmevex.eyuancomm.core.impl.login.UserSignInImpl
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.AutoLoginDialog
import cn.evmevex.eyuancomm.core.impl.skin.default_.dialog.ChooseLoginDialog
import cn.evmevex.eyuancomm.core.impl.skin.default_.fragment.LauncherFragment
import cn.evmevex.eyuancomm.core.impl.skin.default_.fragment.RegisterFragment
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.AndroidBug5497Workaround
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job
import java.security.SecureRandom
import java.util.ArrayList

/**
 * Two flags steer which UI may appear. loginDialogAllowed gates showLoginDialog, and
 * autoLoginShowing marks that the countdown dialog is active. Both are reset together whenever an
 * auto-login attempt ends, so a later failure can fall back to the chooser.
 */
class DefaultLoginActivity : FragmentActivity() {
    private lateinit var loginContainer: LinearLayout
    private lateinit var rgSelector: RadioGroup
    private lateinit var btnRegister: RadioButton
    private lateinit var btnLauncher: RadioButton
    private lateinit var viewPager: ViewPager2
    private var loginDialog: ChooseLoginDialog? = null
    private var autoLoginDialog: AutoLoginDialog? = null
    private var autoLoginShowing = false
    private var loginDialogAllowed = true
    private var countDownJob : Job? = null
    private var autoRegistered = false
    private var autoRegName = ""
    /**
     * Page order depends on whether sessions exist: the launcher page comes first for returning
     * users and the register page first for new ones. initViews swaps the tab labels to match, so
     * tab 0 always names page 0.
     */
    private val fragments by lazy {
        if (hasStoredSessions()) {
            mutableListOf(LauncherFragment(), RegisterFragment())
        } else {
            mutableListOf(RegisterFragment(), LauncherFragment())
        }
    }

    private val pagerAdapter by lazy { LoginPagerAdapter(this) }

    /**
     * State here is static and outlives any one activity instance. start() must run before any
     * sign-in result arrives, because onSuccess and onFailure invoke implCallback, and reading a
     * lateinit before assignment throws.
     */
    companion object Launcher {
        private lateinit var implCallback : (Int, String) -> Unit
        private var cachedSession: Session? = null
        private var autoLoginEnabled = false

        internal var skipAutoLogin = false   // ⭐ 全局记录“是否跳过自动登录”
        /**
         * Resets skipAutoLogin on every launch so that a switch tapped in an earlier session does
         * not block auto-login now. FLAG_ACTIVITY_NEW_TASK allows the caller to be any activity
         * context.
         */
        fun start(activity: Activity, autoLogin: Boolean, callback: (Int, String) -> Unit) {
            implCallback = callback
            autoLoginEnabled = autoLogin
            skipAutoLogin = false   // ⭐ 每次启动都重置
            val intent = Intent(activity, DefaultLoginActivity::class.java)
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    lateinit var userSignInImpl: UserSignInImpl
        private set

    /**
     * Builds an 11-character name (3 letters + 8 digits) and a 9-character password (3 letters + 6
     * digits) from getRandomName.
     */
    private fun autoRegister() {
        autoRegName = getRandomName(8)
        val password = getRandomName(6)
        // This is set before register() so onSuccess knows to toast the generated account name.
        autoRegistered = true
        userSignInImpl.register(this, autoRegName, password)
    }

    private fun cancelCountDown() {
        countDownJob?.cancel()
        countDownJob = null
    }
    /**
     * Reads the session store on each call. fragments and initViews both call it, so the page
     * order and the tab labels agree only while the store is unchanged between those calls.
     */
    private fun hasStoredSessions(): Boolean {
        val sessions = SessionUtils.instance.getRecentSessions()
        return sessions.isNotEmpty()
    }

    /**
     * Must run before checkAutoLogin, which reads loginContainer through showLoginView. It ends
     * with the form hidden, leaving checkAutoLogin to decide whether the form or a dialog appears.
     */
    private fun initViews() {
        // Landscape pans the window for the soft keyboard, while portrait uses the
        // AndroidBug5497Workaround helper instead.
        if (EYuanGameSdk.isLandscape) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        setContentView(ResUtils.getResId(this, "yyxx_login_0", "layout"))
        if (!EYuanGameSdk.isLandscape) {
            AndroidBug5497Workaround.assistActivity(this)
        }
        containerLayout =
            findViewById(ResUtils.getResId(this, "yyxx_login_container", "id"))
        loginContainer = findViewById(ResUtils.getResId(this, "yyxx_cl_login", "id"))
        loginContainer.visibility = View.VISIBLE
        rgSelector =
            findViewById(ResUtils.getResId(this, "yyxx_rg_selector", "id"))
        btnRegister =
            findViewById(ResUtils.getResId(this, "yyxx_btn_register", "id"))
        btnRegister.text = ResUtils.getResString(this, "yyxx_login_tab_register")
        btnLauncher =
            findViewById(ResUtils.getResId(this, "yyxx_btn_launcher", "id"))
        btnLauncher.text = ResUtils.getResString(this, "yyxx_login_tab_launcher")
        viewPager = findViewById(ResUtils.getResId(this, "yyxx_vp", "id"))

        pagerAdapter.setFragments(fragments)
        viewPager.adapter = pagerAdapter
        // Swiping is disabled, so pages change only through the radio tabs. A limit of 2 keeps
        // both pages alive once created.
        viewPager.offscreenPageLimit = 2
        viewPager.isUserInputEnabled = false

        // 页面切换时同步选中的标签
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Setting a tab checked fires the RadioGroup listener below, which asks for the page
            // already shown, so the two listeners do not bounce.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        btnRegister.isChecked = true
                    }

                    else -> {
                        btnLauncher.isChecked = true
                    }
                }
            }
        })
        rgSelector.setOnCheckedChangeListener { group, checkedId -> //点击切换
            when (checkedId) {
                btnRegister.id -> {
                    viewPager.setCurrentItem(0)
                }
                else -> {
                    viewPager.setCurrentItem(1)
                }
            }
        }
        if (hasStoredSessions()) {
            btnRegister.text = ResUtils.getResString(this, "yyxx_login_tab_launcher")
            btnLauncher.text = ResUtils.getResString(this, "yyxx_login_tab_register")
        }
        hideLoginView()
    }

    /**
     * Clears any previous countdown first, so a repeated call cannot leave two timers racing to
     * log in.
     */
    private fun checkAutoLogin() {
        // 清理旧的弹窗和倒计时
        autoLoginDialog?.dismiss()
        autoLoginDialog = null
        countDownJob?.cancel()
        countDownJob = null

        cachedSession = SessionUtils.instance.getLastSession()

        // With no session the chooser is allowed. The ParamsUtils auto-registration flag takes
        // precedence and skips the chooser entirely.
        if (cachedSession == null) {
            loginDialogAllowed = true
            autoLoginShowing = false
            if (ParamsUtils.getAutoReg(this)){
                autoRegister()
                return
            }
            showLoginDialog()
            return
        }
        // A stored session with auto-login off goes straight to the inline form, and the chooser
        // stays blocked.
        if (!autoLoginEnabled) {
            loginDialogAllowed = false
            autoLoginShowing = false
            showLoginView()
            return
        }
        autoLoginDialog = AutoLoginDialog(this)
        val session = cachedSession
        val loginName = if (session != null && autoLoginEnabled) {
            loginDialogAllowed = false
            autoLoginShowing = true
            when (session.loginType) {
                // 邮箱账号
                4 -> {
                    val name = session.userName
                    // Names over 15 characters keep their first 12 characters, followed by
                    // "...". A 20-character name shows as 15 characters.
                    if (name.length > 15)name.substring(0,12)+"..." else name
                }

                3 -> ResUtils.getResString(this, "yyxx_tv_login_google")
                1 -> ResUtils.getResString(this, "yyxx_tv_login_facebook")
                0 -> ResUtils.getResString(this, "yyxx_tv_login_guest")
                else -> ""
            }
        } else {
            // 兜底
            ""
        }
        autoLoginDialog?.let { dialog ->
            dialog.tvAccount.text = loginName
            // Counts down from 2. The tick lambda shows each value as "(Ns)" in the dialog. The
            // finish lambda rechecks skipAutoLogin, the session and isFinishing, because the
            // switch button or a finish may have happened while the timer ran. The timer is bound
            // to lifecycleScope, so it stops with the activity.
            countDownJob = countDownCoroutines(
                2,
                { time ->
                    autoLoginDialog?.tvNum?.text = "($time"+"s)"
                }
                ,
                {
                    Logger.d("发起自动登录")
                        if (!skipAutoLogin && cachedSession != null&&!isFinishing) {
                            performSessionLogin()
                    }
                },
                lifecycleScope
            )
            // Each clickable control ignores taps for 1000 ms after one is handled, which absorbs
            // double taps that would start two sign-ins.
            dialog.btnSwitch.setOnClickListener { v ->
                v.isClickable = false
                skipAutoLogin = true   // ⭐ 用户手动点击【切换】，后续自动登录整条链路都取消
                dismissAutoLoginDialog()
                showLoginView()
                v.postDelayed({ v.isClickable = true }, 1000)
            }

            dialog.show()
        }
    }

    /**
     * Always removes the old chooser first, so only one chooser is open at a time. It then opens a
     * new one only while loginDialogAllowed is true; otherwise the call just closes it.
     */
    private fun showLoginDialog() {
        loginDialog?.dismiss()
        loginDialog = null
        if (!loginDialogAllowed) return

        val dialog = ChooseLoginDialog(this)
        loginDialog = dialog

        dialog.typeGoogle.setOnClickListener { v ->
            v.isClickable = false
            userSignInImpl.startGoogleSignIn(this)
            v.postDelayed({ v.isClickable = true }, 1000)
        }
        dialog.typeFacebook.setOnClickListener { v ->
            v.isClickable = false
            userSignInImpl.loginWithFacebook(this)
            v.postDelayed({ v.isClickable = true }, 1000)
        }
        // The account option swaps the chooser for the inline form instead of signing in directly.
        dialog.typeAccount.setOnClickListener { v ->
            v.isClickable = false
            loginDialog?.dismiss()
            loginDialog = null
            showLoginView()
            v.postDelayed({ v.isClickable = true }, 1000)
        }
        dialog.typeGuest.setOnClickListener { v ->
            v.isClickable = false
            userSignInImpl.loginAsGuest(this)
            v.postDelayed({ v.isClickable = true }, 1000)
        }
        // Back closes the whole screen without invoking implCallback, so the caller receives no
        // result for this case.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK ) {
                dismissLoginDialog()
                finish()
                true
            } else {
                false
            }
        }
        dialog.show()
    }

    /**
     * Closes the countdown dialog and re-allows the chooser before signing in, so a failing login
     * can fall back to it. The login type selects the method: 4 uses the stored name and password,
     * 3 the last Google account, 1 Facebook and 0 guest. Any other type starts no sign-in.
     */
    private fun performSessionLogin() {
        val session = cachedSession ?: return
        if (autoLoginShowing) {
            autoLoginShowing = false
            loginDialogAllowed = true
            dismissAutoLoginDialog()
        }
        when (session.loginType) {
            4 -> userSignInImpl.login(this, session.userName, session.pwd)
            3 -> userSignInImpl.signInWithLastGoogleAccount(this)
            1 -> userSignInImpl.loginWithFacebook(this)
            0 -> userSignInImpl.loginAsGuest(this)
        }
    }

    /**
     * Returns length + 3 characters: three random letters, then length random decimal digits.
     */
    fun getRandomName(length: Int): String {
        val random = SecureRandom()
        var name = ""
        // 前三位为随机大小写字母
        for (i in 0 until 3) {
            var code = random.nextInt(52)
            // Values 0–25 map to lowercase ASCII 'a'–'z', and 26–51 map to uppercase 'A'–'Z'. For
            // example, 30 gives 30 % 26 + 65 = 69, which is 'E'.
            code = if (code < 26) code + 97 else code % 26 + 65
            name += code.toChar()
        }
        // 其余为随机数字
        for (i in 0 until length) {
            name += random.nextInt(10)
        }
        return name
    }

    fun showLoginView() {
        loginContainer.visibility = View.VISIBLE
    }

    fun hideLoginView() {
        loginContainer.visibility = View.GONE
    }

    /**
     * Cancels the countdown only when the dialog still exists. onDestroy calls cancelCountDown
     * directly for the other case.
     */
    fun dismissAutoLoginDialog() {
        autoLoginDialog?.let { dialog ->
            cancelCountDown()
            dialog.dismiss()
            autoLoginDialog = null
        }
    }

    private fun dismissLoginDialog(){
        loginDialog?.dismiss()
        loginDialog = null
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveFlags()
    }

    /**
     * Writes flags only when IMMERSIVE_STICKY is missing. Once it is present, the call leaves
     * visibility untouched even if the hide-navigation or fullscreen flags were later cleared.
     */
    private fun applyImmersiveFlags() {
        val uiOptions = window.decorView.systemUiVisibility
        val newUiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (newUiOptions != uiOptions) {
            window.decorView.systemUiVisibility =
                newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * The window is set to draw edge to edge: on API 30+ through setDecorFitsSystemWindows, on API
     * 28–29 through layout flags plus short-edge cutout mode. Earlier versions keep the defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                window.setDecorFitsSystemWindows(false)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                window.apply {
                    decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    attributes = attributes.apply {
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
        }
        // userSignInImpl must exist before initViews and checkAutoLogin, since checkAutoLogin can
        // call autoRegister, which uses it right away.
        userSignInImpl = UserSignInImpl(
            this,
            object : UserSignInImpl.SignInCallback {
                // Finishes before invoking the callback with 0. The auto-registration toast then
                // still uses this activity as its context.
                override fun onSuccess(result: String) {
                    dismissAutoLoginDialog()
                    dismissLoginDialog()
                    finish()
                    implCallback.invoke(0, result)
                    // 自动注册成功后提示账号
                    if (autoRegistered && !TextUtils.isEmpty(autoRegName)) {
                        ToastUtils.toastInfo(
                            this@DefaultLoginActivity,
                            ResUtils.getResString(
                                this@DefaultLoginActivity,
                                "yyxx_auto_reg_tip"
                            ) + autoRegName
                        )
                    }
                }

                // Restores chooser access if the countdown dialog was showing. It reopens the
                // chooser only when the inline form is hidden, so a user typing in the form stays
                // there. The callback receives -1 with the same message that is toasted.
                override fun onFailure(result: String) {
                    if (autoLoginShowing) {
                        autoLoginShowing = false
                        loginDialogAllowed = true
                        dismissAutoLoginDialog()
                    }
                    if (loginContainer.visibility == View.GONE) {
                        showLoginDialog()
                    }
                    ToastUtils.toastInfo(this@DefaultLoginActivity, result)
                    implCallback.invoke(-1, result)
                }
            }
        )
        initViews()
        checkAutoLogin()
    }

    /**
     * On ACTION_DOWN only, a touch outside the focused EditText hides the keyboard before normal
     * dispatch. Other actions go to the window first and fall back to onTouchEvent when nothing
     * consumed them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val currentFocus = currentFocus
            if (isTouchOutsideEditText(currentFocus, ev!!)) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
            return super.dispatchTouchEvent(ev)
        }
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else {
            onTouchEvent(ev)
        }
    }

    /**
     * Compares the touch against the field's bounds in window coordinates. Edges count as outside:
     * with left 100 and width 200, x = 100 or x = 300 both return true.
     */
    private fun isTouchOutsideEditText(view: View?, ev: MotionEvent): Boolean {
        if (view is EditText) {
            val loc = intArrayOf(0, 0)
            view.getLocationInWindow(loc)
            val left = loc[0]
            val top = loc[1]
            val right = left + view.width
            val bottom = top + view.height
            return ev.x <= left || ev.x >= right || ev.y <= top || ev.y >= bottom
        }
        return false
    }

    /**
     * Results reach UserSignInImpl only when data is non-null, whereas the SDK-level handler is
     * called for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The customer service page's file chooser answers here.
        EYuanGameSdk.instance.onActivityResult(this, requestCode, resultCode, data)
        data?.let {
            userSignInImpl.handleActivityResult(requestCode, resultCode, it)
        }
    }


    private lateinit var containerLayout: FrameLayout
    override fun onDestroy() {
        super.onDestroy()
        cancelCountDown()
    }
    /**
     * Returns the stored fragment instances rather than creating new ones. setFragments replaces
     * the whole list and refreshes the pager.
     */
    class LoginPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        private val fragments = ArrayList<Fragment>()
        fun setFragments(list: List<Fragment>) {
            fragments.clear()
            fragments.addAll(list)
            notifyDataSetChanged()
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int = fragments.size
    }
}
