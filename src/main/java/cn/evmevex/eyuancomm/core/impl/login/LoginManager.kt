/*
 * Sends a login request to one of two login screens, chosen by the SDK init data, through a lazily
 * created singleton. The activity, auto-login flag and result callback pass through unchanged.
 */
package cn.evmevex.eyuancomm.core.impl.login

import android.app.Activity
import cn.evmevex.eyuancomm.core.EYuanGameSdk
import cn.evmevex.eyuancomm.core.impl.skin.default_.DefaultLoginActivity
import cn.evmevex.eyuancomm.core.impl.skin.magic.MagicLoginActivity

class LoginManager private constructor(){

    companion object {
        private val instanceLazy: Lazy<LoginManager> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { LoginManager() }
        val instance: LoginManager by instanceLazy

        fun getInstanceLazy() = instance
    }

    fun login(activity: Activity, autoLogin: Boolean, callback: (code: Int, msg: String) -> Unit) {
        // Only the exact string "1" opens MagicLoginActivity. Any other value goes to
        // DefaultLoginActivity.
        if(EYuanGameSdk.initBean.sdkUiCode == "1") {
            MagicLoginActivity.start(activity, autoLogin, callback)
        }else {
            //普通方式登录
            DefaultLoginActivity.start(activity, autoLogin, callback)
        }
    }

}
