/*
 * Adapts the GameCenterSDK and the Facebook login library to the program's channel interfaces, and
 * reports each result through ICallback with code 0 for success or -1 for failure. initApplication
 * hands the SDK the app_secret metadata value. initialize records the orientation and creates the
 * Facebook CallbackManager. login shows a LoginDialog whose buttons start either a three-step
 * GameCenterSDK chain or a Facebook login, and both paths end in one JSON shape: token, ssoid and
 * a type flag.
 */
package cn.evmevex.eyuancomm.impl.channel.oppo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.ext.getMetaDataValue
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.internal.feature.IApplication
import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.comm.internal.feature.ILifeCycle
import cn.evmevex.eyuancomm.comm.utils.Logger
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam
import org.json.JSONObject

class OppoChannel : IFeature, IApplication, ILifeCycle {
    private var landscape: Boolean = false
    /**
     * At most one dialog is tracked. login replaces it, and only a successful login on either path
     * dismisses and clears it, so a failure leaves it open for another try.
     */
    private var loginDialog: LoginDialog? = null
    /**
     * This is null until initialize runs. The same instance must reach both registerCallback and
     * onActivityResult for Facebook results to be delivered.
     */
    private var callbackManager: CallbackManager? = null

    override fun attachBaseContext(application: Application, context: Context) {
    }

    override fun getChannelName(): String {
        return "oppo"
    }

    override fun getChannelVersion(): String {
        return "20210623"
    }

    override fun openExitView(activity: Activity, callback: ICallback) {
        // The lambda is handed to the SDK's onExit, and whenever it runs the caller gets code 0.
        GameCenterSDK.getInstance().onExit(activity) {
            notifyExitSuccess(callback)
        }
    }

    override fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback) {
        // The second argument is the order id with a fixed prefix, so order "A1" yields
        // "callback_info_A1". Type and currency are fixed and are not taken from chargeInfo.
        val payInfo = PayInfo(chargeInfo.orderId, "callback_info_${chargeInfo.orderId}", chargeInfo.amount)
        payInfo.productDesc = chargeInfo.productDesc
        payInfo.productName = chargeInfo.productName
        payInfo.type = 1
        payInfo.currency = "USD"
        payInfo.callbackUrl = chargeInfo.channelNotifyUrl
        GameCenterSDK.getInstance().doPay(activity, payInfo, object : ApiCallback {
            override fun onSuccess(result: String) {
                callback.onResult(0, "oppo支付成功，msg:$result")
            }

            override fun onFailure(result: String, code: Int) {
                Logger.d("oppo支付失败，code: $code, msg: $result")
                callback.onResult(-1, "oppo支付失败，code: $code, msg: $result")
            }
        })
    }

    override fun initApplication(application: Application) {
        // A missing metadata value stays null and is passed to init as null, not as the text
        // "null".
        val appSecret = application.getMetaDataValue("app_secret")
        GameCenterSDK.init(appSecret?.toString(), application)
    }

    override fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback) {
        this.landscape = isLandscape
        // Each call creates a fresh CallbackManager, replacing the one that onActivityResult
        // forwards to.
        callbackManager = CallbackManager.Factory.create()
        callback.onResult(0, "Sdk初始化成功")
    }

    override fun login(activity: Activity, callback: ICallback) {
        // Dismissing any earlier dialog first keeps only one on screen when login is called again.
        if (loginDialog != null) {
            loginDialog!!.dismiss()
            loginDialog = null
        }
        val dialog = LoginDialog(activity, landscape)
        loginDialog = dialog
        // Each button is disabled for a second after a click to avoid repeated logins
        val ivOppo: View = dialog.ivOppo
        ivOppo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivOppo.isClickable = false
                loginWithOppo(activity, callback)
                // The re-enable is posted on the button's own queue and runs after 1000 ms,
                // whatever the login outcome.
                ivOppo.postDelayed({
                    ivOppo.isClickable = true
                }, 1000)
            }
        })
        val ivFacebook: View = dialog.ivFacebook
        ivFacebook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ivFacebook.isClickable = false
                loginWithFacebook(activity, callback)
                ivFacebook.postDelayed({
                    ivFacebook.isClickable = true
                }, 1000)
            }
        })
        dialog.show()
    }

    override fun logout(activity: Activity, callback: ICallback) {
        // This only reports success; neither the GameCenterSDK nor the Facebook session is
        // touched.
        callback.onResult(0, "用户登出成功")
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forward, the Facebook login started in loginWithFacebook never reaches its
        // registered callback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy(activity: Activity) {
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
    }

    override fun hasExitView(activity: Activity): Boolean {
        return true
    }

    /**
     * Runs doLogin, then doGetTokenAndSsoid, then fetchUserInfo, each started from the previous
     * step's success. A failure at any step reports -1 and ends the chain.
     */
    private fun loginWithOppo(activity: Activity, callback: ICallback) {
        GameCenterSDK.getInstance().doLogin(activity, object : ApiCallback {
            override fun onSuccess(result: String) {
                //解析token
                GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
                    override fun onSuccess(result: String) {
                        Logger.d("doGetTokenAndSsoid: $result")
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // The payload must carry string fields token and ssoid. For
                                // example, {"token":"t","ssoid":"s"} leads to fetchUserInfo("t",
                                // "s"), while a missing key throws and lands in the catch.
                                val obj = JSONObject(result)
                                val token = obj.getString("token")
                                val ssoid = obj.getString("ssoid")
                                fetchUserInfo(token, ssoid, callback)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Logger.e("渠道Sdk登录失败")
                                callback.onResult(-1, "渠道Sdk登录失败")
                            }
                        } else {
                            Logger.e("解析渠道Sdk登录信息失败")
                            callback.onResult(-1, "解析渠道Sdk登录信息失败")
                        }
                    }

                    override fun onFailure(result: String?, code: Int) {
                        Logger.e("解析渠道Sdk登录信息失败，code: $code, msg: $result")
                        callback.onResult(-1, "解析渠道Sdk登录信息失败，code: $code, msg: $result")
                    }
                })
            }

            override fun onFailure(result: String, code: Int) {
                Logger.e("渠道Sdk登录失败，code: $code, msg: $result")
                callback.onResult(-1, "渠道Sdk登录失败，code: $code, msg: $result")
            }
        })
    }

    /**
     * The user info the SDK returns is only logged. The reported JSON is built from the token and
     * ssoid passed in, with type 0 marking this login path, e.g.
     * {"token":"t","ssoid":"s","type":0}.
     */
    private fun fetchUserInfo(token: String, ssoid: String, callback: ICallback) {
        GameCenterSDK.getInstance().doGetUserInfo(ReqUserInfoParam(token, ssoid),
            object : ApiCallback {
                override fun onSuccess(result: String) {
                    if (loginDialog != null) {
                        loginDialog!!.dismiss()
                        loginDialog = null
                    }
                    Logger.d("获取oppo用户信息成功，result: $result")
                    val obj = JSONObject()
                    obj.put("token", token)
                    obj.put("ssoid", ssoid)
                    obj.put("type", 0)
                    callback.onResult(0, obj.toString())
                }

                override fun onFailure(result: String, code: Int) {
                    Logger.e("获取oppo用户信息失败， code: $code, msg: $result")
                    callback.onResult(-1, "获取oppo用户信息失败，code: $code, msg: $result")
                }
            })
    }

    private fun loginWithFacebook(activity: Activity, callback: ICallback) {
        // This class never initializes FacebookSdk, so login is refused with -1 until it has been
        // initialized.
        if (!FacebookSdk.isInitialized()) {
            callback.onResult(-1, "Facebook component initialize error")
            return
        }
        // Logging out first clears any current access token, so each click starts a fresh login.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    if (loginDialog != null) {
                        loginDialog!!.dismiss()
                        loginDialog = null
                    }
                    Logger.d("获取Facebook用户信息成功，result: $loginResult")
                    val resultObj = JSONObject()
                    // The values come from the current AccessToken, not from loginResult. A null
                    // value makes JSONObject.put drop that key, and type 1 marks the Facebook
                    // path.
                    resultObj.put("token", AccessToken.getCurrentAccessToken()?.token)
                    resultObj.put("ssoid", AccessToken.getCurrentAccessToken()?.userId)
                    resultObj.put("type", 1)
                    callback.onResult(0, resultObj.toString())
                }

                // Cancel and error both report -1 and leave the dialog open.
                override fun onCancel() {
                    callback.onResult(-1, "Facebook launcher cancel")
                }

                override fun onError(error: FacebookException) {
                    Logger.e("FBLogin onError error : " + error.message)
                    callback.onResult(-1, "Facebook launcher has some error")
                }
            })
        // Only the public_profile permission is requested, and the outcome arrives through
        // onActivityResult.
        LoginManager.getInstance()
            .logInWithReadPermissions(activity, listOf("public_profile"))
    }


    override fun onPause(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    override fun onStop(activity: Activity) {
    }

    override fun onStart(activity: Activity) {
    }

    override fun onRestart(activity: Activity) {
    }

    /**
     * This is called from openExitView's exit lambda and always reports code 0.
     */
    private fun notifyExitSuccess(callback: ICallback) {
        callback.onResult(0, "Sdk退出成功")
    }
}
