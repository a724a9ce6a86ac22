/*
 * Login screen launched through the companion's start, which stores the result callback and the
 * auto-login choice in companion fields before opening it in a new task. onCreate sets up the
 * window, ties UserSignInImpl's success and failure to that callback, inflates the container and
 * calls showLoginDialog. That method picks a path from the last saved session: no session shows
 * choose-login, no auto-login shows the launcher, and otherwise an AutoLoginDialog counts down
 * before performAutoLogin signs in by loginType. Success finishes with status 0; failure returns
 * to choose-login with status -1.
 */
package cn.evmevex.eyuancomm.core.impl.skin.magic

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import cn.evmevex.eyuancomm.comm.ext.countDownCoroutines
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.entity.Session
import cn.evmevex.eyuancomm.core.impl.login.UserSignInImpl
import cn.evmevex.eyuancomm.core.impl.skin.magic.dialog.AutoLoginDialog
import cn.evmevex.eyuancomm.core.impl.skin.magic.fragment.LauncherFragment
import cn.evmevex.eyuancomm.core.impl.skin.magic.fragment.MagicLoginTypeFragment
import cn.evmevex.eyuancomm.core.impl.skin.magic.fragment.RegisterFragment
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.AndroidBug5497Workaround
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import kotlinx.coroutines.Job

class MagicLoginActivity : BaseLoginActivity() {
    private var loginDialog: AutoLoginDialog? = null
    private var isShowAutoLoginView = false
    /**
     * Countdown behind the auto-login dialog. cancelAutoLogin stops it, and dismissLoginDialog,
     * showLoginDialog and onDestroy all call that.
     */
    private var countDownJob: Job? = null
    /**
     * Each fragment is created once by switchFragment(tag) and reused on later switches.
     */
    private var registerFragment: RegisterFragment? = null
    private var chooseLoginFragment: MagicLoginTypeFragment? = null
    private var launcherFragment: LauncherFragment? = null
    private lateinit var rootContainer: FrameLayout
    private fun cancelAutoLogin() {
        if (countDownJob != null) {
            countDownJob!!.cancel()
            countDownJob = null
        }
    }

    fun dismissLoginDialog() {
        if (loginDialog != null) {
            cancelAutoLogin()
            loginDialog!!.dismiss()
            loginDialog = null
        }
    }

    /**
     * 初始化
     */
    private fun initViews() {
        if (EYuanGameSdk.isLandscape) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        // containerId is set before inflating so the base switchFragment adds fragments into the
        // same view rootContainer refers to; hiding rootContainer hides every fragment.
        containerId = ResUtils.getResId(this, "yyxx_login_container", "id")
        setContentView(ResUtils.getResId(this, "yyxx_login_magic", "layout"))
        rootContainer = findViewById(containerId)
        if (!EYuanGameSdk.isLandscape) {
            AndroidBug5497Workaround.assistActivity(this)
        }
    }

    /**
     * 显示自动登录的视图或隐藏直接显示
     */
    private fun showLoginDialog() {
        if (loginDialog != null) {
            loginDialog!!.dismiss()
            loginDialog = null
        }
        // Cancelled on every call, so a repeat call never leaves two countdowns running.
        cancelAutoLogin()
        // sessionInfo is a companion field, so the session read here is the one the countdown's
        // finish block and performAutoLogin later use.
        sessionInfo = SessionUtils.instance.getLastSession()
        if (sessionInfo == null) { //没有历史登录，直接显示选择登录界面
            isShowAutoLoginView = false
            switchFragment(FragmentTags.TagHolder.chooseLoginTag)
            return
        }
        if (!autoLogin) { // 不自动登录
            isShowAutoLoginView = false
            switchFragment(FragmentTags.TagHolder.launcherTag)
            return
        }
        loginDialog = AutoLoginDialog(this)
        var loginName = ""
        if (sessionInfo != null && autoLogin) { //自动登录
            isShowAutoLoginView = true
            // loginType picks the label: 0 gives the guest string, 1 and 3 the Facebook and Google
            // strings, 4 the user name, and any other value an empty label.
            loginName = when (sessionInfo!!.loginType) {
                1 -> ResUtils.getResString(
                    this,
                    "yyxx_tv_login_facebook"
                )
                3 -> ResUtils.getResString(this, "yyxx_tv_login_google")
                4 -> { //截取第4到第15个字符...
                    var result = sessionInfo!!.userName
                    // Names longer than 15 characters keep indices 3 to 14 plus an ellipsis, so a
                    // 20-character "abcdefghijklmnopqrst" shows as "defghijklmno...". Shorter
                    // names show whole.
                    if (result.length > 15) {
                        result = result.substring(3, 15) + "..."
                    }
                    result
                }
                0 -> ResUtils.getResString(
                    this,
                    "yyxx_tv_login_guest"
                )
                else -> ""
            }
        }
        loginDialog!!.tvAccount.text = loginName
        countDownJob = countDownCoroutines(2, { seconds: Int ->
            if (loginDialog != null) {
                // Shows the remaining seconds; for example, 2 becomes "(2s)".
                loginDialog!!.tvNum.text = "($seconds" + "s)"
            }
        }, {
            Logger.d("发起自动登录")
            // The switch button sets this flag, so a finish block that still runs afterwards does
            // not sign in.
            if (isCancelAutoLogin) {
                return@countDownCoroutines
            }
            // Skipped once the activity is finishing, so no login starts from a closing screen.
            if (sessionInfo != null && !isFinishing) {
                performAutoLogin()
            }
        }, lifecycleScope)
        val btnSwitch = loginDialog!!.btnSwitch
        // The button ignores taps for 1000 ms after a click. The cancel flag stays set until the
        // next start call resets it.
        btnSwitch.setOnClickListener { v: View ->
            v.isClickable = false
            //点击了切换
            isCancelAutoLogin = true
            dismissLoginDialog()
            switchFragment(FragmentTags.TagHolder.launcherTag)
            btnSwitch.postDelayed(Runnable { v.isClickable = true }, 1000)
        }
        loginDialog!!.show()
    }

    /**
     * 自动登录
     */
    private fun performAutoLogin() {
        // Closes the countdown dialog first when it is showing, then dispatches by loginType. 0
        // logs in as guest, 4 uses the stored user name and pwd, 1 uses Facebook and 3 the last
        // Google account; other types do nothing.
        if (sessionInfo != null) {
            if (isShowAutoLoginView) {
                isShowAutoLoginView = false
                dismissLoginDialog()
            }
            when (sessionInfo!!.loginType) {
                0 -> {
                    userSignInImpl!!.loginAsGuest(this)
                }
                4 -> {
                    userSignInImpl!!.login(
                        this,
                        sessionInfo!!.userName,
                        sessionInfo!!.pwd
                    )
                }
                1 -> {
                    userSignInImpl!!.loginWithFacebook(this)
                }
                3 -> {
                    userSignInImpl!!.signInWithLastGoogleAccount(this)
                }
                else -> {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The customer service page's file chooser answers here.
        EYuanGameSdk.instance.onActivityResult(this, requestCode, resultCode, data)
        // Only non-null results reach the sign-in handler, while the SDK call above receives every
        // result.
        if (data != null) {
            userSignInImpl!!.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 30 and up draws edge to edge. API 28 and 29 extend into the cutout's short edges
        // with layout-fullscreen flags. Older versions keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var lp: WindowManager.LayoutParams = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // Created before initViews and showLoginDialog, so the auto-login path finds it assigned.
        userSignInImpl = UserSignInImpl(this, object :
            UserSignInImpl.SignInCallback {
            override fun onSuccess(result: String) {
                // Success closes the dialog, finishes the activity, then reports status 0 with the
                // result string to the callback given to start.
                dismissLoginDialog()
                finish()
                implCallback(0, result)
            }

            // Failure returns to choose-login, shows the message as a toast and reports status -1.
            override fun onFailure(result: String) {
                //显示选择登录界面
                if (isShowAutoLoginView) {
                    isShowAutoLoginView = false
                    dismissLoginDialog()
                }
                switchFragment(FragmentTags.TagHolder.chooseLoginTag)
                ToastUtils.toastInfo(this@MagicLoginActivity,result)
                implCallback(-1,result)
            }
        })
        initViews()
        showLoginDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending countdown so its finish block does not run after destroy.
        cancelAutoLogin()
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
    }

    fun hideLoginView() {
        rootContainer.visibility = View.GONE
    }

    fun showLoginView() {
        rootContainer.visibility = View.VISIBLE
    }

    /**
     * 切换到目标Fragment
     *
     * @param tag 目标标记
     */
    fun switchFragment(tag: String, bundle: Bundle? = null) {
        if (tag == FragmentTags.TagHolder.registerTag) {
            if (registerFragment == null) {
                registerFragment = RegisterFragment()
            }
            switchFragment(registerFragment!!, tag, bundle)
        } else if (tag == FragmentTags.TagHolder.chooseLoginTag) {
            if (chooseLoginFragment == null) {
                chooseLoginFragment = MagicLoginTypeFragment()
            }
            switchFragment(chooseLoginFragment!!, tag, bundle)
        } else if (tag == FragmentTags.TagHolder.launcherTag) {
            if (launcherFragment == null) {
                launcherFragment = LauncherFragment()
            }
            switchFragment(launcherFragment!!, tag, bundle)
        }
    }

    companion object {
        /**
         * Set only by start, so the activity must be opened through start before any sign-in
         * result is reported.
         */
        private lateinit var implCallback : (status: Int, msg: String) -> Unit
        private var sessionInfo: Session? = null
        private var autoLogin = false
        /**
         * Public; the switch button sets it, and every start call resets it to false.
         */
        var isCancelAutoLogin = false
        fun start(activity: Activity, autoLogin: Boolean, callback: (status: Int, msg: String) -> Unit) {
            implCallback = callback
            MagicLoginActivity.autoLogin = autoLogin
            isCancelAutoLogin = false
            activity.startActivity(
                Intent(activity, MagicLoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
    /**
     * Assigned in onCreate; all login paths and onActivityResult go through it.
     */
    lateinit var userSignInImpl: UserSignInImpl
}
