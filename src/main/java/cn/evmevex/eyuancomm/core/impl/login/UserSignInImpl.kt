/*
 * Signs a user in through a Google account, Facebook, a guest entry or a username and password,
 * and can register a new username-and-password account. Every sign-in path builds a JSON params
 * object carrying a login_type and hands it to verifyLogin. verifyLogin shows a loading dialog,
 * sends the request through SdkRequest, fills the shared SdkLoginInfo singleton from the reply,
 * saves a Session on an IO coroutine and reports to SignInCallback. The Google and Facebook flows
 * return through activity results, so the host activity must forward them to handleActivityResult
 * for either flow to finish.
 */
package cn.evmevex.eyuancomm.core.impl.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.ResultInfo
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.widget.ScaleLoadingDialog
import cn.evmevex.eyuancomm.core.entity.Session
import cn.evmevex.eyuancomm.core.network.SdkRequest
import cn.evmevex.eyuancomm.core.utils.SessionUtils
import cn.evmevex.support.ResUtils
import cn.evmevex.support.hawkeye.ToastUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor activity is used when handling the Google result, and callback receives the
 * outcome of every attempt that reaches a result.
 */
class UserSignInImpl(private val activity: Activity, private val callback: SignInCallback) {
  /**
   * Only one dialog is tracked at a time: showLoadingDialog replaces it and hideLoadingDialog
   * clears it, so the first reply to arrive hides it even if another request is still pending.
   */
  private var loadingDialog: ScaleLoadingDialog? = null
  /**
   * The FacebookCallback registered in loginWithFacebook only fires after handleActivityResult
   * passes the activity result to this manager.
   */
  private var callbackManager: CallbackManager? = null
  private var googleSignInClient: GoogleSignInClient? = null

  init {
    callbackManager = CallbackManager.Factory.create()
    // The web client id is read from a string resource and passed to requestIdToken, which is what
    // makes account.idToken available to send to the server.
    val clientId = ResUtils.getResString(activity, "default_web_client_id")
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestIdToken(clientId)
      .requestId()
      .requestProfile()
      .build()
    googleSignInClient = GoogleSignIn.getClient(activity, gso)
  }

  /**
   * 使用最后一次登录的Google账号登录
   */
  fun signInWithLastGoogleAccount(activity: Activity) {
    // A cached account is reused without any UI; with none, the call falls back to the interactive
    // picker, whose result arrives later through handleActivityResult.
    val account = GoogleSignIn.getLastSignedInAccount(activity)
    if (account == null) {
      startGoogleSignIn(activity)
    } else {
      try {
        val loginParams = JSONObject()
        // The account id and ID token sent here are the same pair that handleGoogleSignInResult
        // sends after the interactive flow.
        loginParams.put("login_type", 3)
        loginParams.put("third_plat_id", account.id)
        loginParams.put("third_plat_token", account.idToken)
        verifyLogin(activity, loginParams)
      } catch (e: JSONException) {
        e.printStackTrace()
        callback.onFailure(
          ResUtils.getResString(
            activity,
            "yyxx_tips_launcher_error"
          )
        )
      }
    }
  }

  /**
   * 游客登陆
   */
  fun loginAsGuest(activity: Activity) {
    try {
      val loginParams = JSONObject()
      // Guest login sends login_type 0 and fills both third-party fields with empty strings, so
      // the request carries the same keys as the Google and Facebook paths.
      loginParams.put("login_type", 0)
      loginParams.put("third_plat_id", "")
      loginParams.put("third_plat_token", "")
      verifyLogin(activity, loginParams)
    } catch (e: JSONException) {
      e.printStackTrace()
      callback.onFailure(
        ResUtils.getResString(
          activity,
          "yyxx_tips_launcher_error"
        )
      )
    }
  }

  /*
* 上传日志文件
* */
  private fun uploadLogFile(context: Context) {
    // The server's reply message is both logged and shown as a toast, whatever its outcome.
    SdkRequest.instance.uploadLogFile(context,false
    ) {
      Logger.d(it.msg)
      ToastUtils.toastInfo(context, it.msg)
    }
  }


  /**
   * 跳转到Google账号登录页
   */
  fun startGoogleSignIn(activity: Activity) {
    val googleAPI = GoogleApiAvailability.getInstance()
    val result = googleAPI.isGooglePlayServicesAvailable(activity)
    // Any result other than SUCCESS ends the attempt here with a toast and a failure callback,
    // before any sign-in intent is started.
    if (result != ConnectionResult.SUCCESS) {
      ToastUtils.toastInfo(activity,"Google Services is not available for this device")
      callback.onFailure(
        ResUtils.getResString(
          activity,
          "yyxx_tips_launcher_error"
        )
      )
      return
    }
    googleSignInClient?.let {
      // Signing out first clears the client's cached account, so the account picker is shown
      // instead of the previous account being reused silently.
      it.signOut()
      val signInIntent = it.signInIntent
      // This request code must match the check in handleActivityResult, or the result is never
      // handled.
      activity.startActivityForResult(signInIntent, 10000)
    }
  }

  /**
   * Login with facebook.
   *
   * @param activity the activity
   */
  fun loginWithFacebook(activity: Activity) {
    if (!FacebookSdk.isInitialized()) {
      callback.onFailure(
        "Facebook SDK 初始化失败"
      )
      return
    }
    // Logging out first drops any existing Facebook token, so onSuccess reads the token produced
    // by this login.
    LoginManager.getInstance().logOut()
    // A new callback is registered on the shared callbackManager on every call.
    LoginManager.getInstance()
      .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
          try {
            val loginParams = JSONObject()
            loginParams.put("login_type", 1)
            // The id and token come from the current AccessToken, not from result; if it is null
            // both values are null, and JSONObject.put with a null value removes the key instead
            // of storing it.
            loginParams.put("third_plat_id", AccessToken.getCurrentAccessToken()?.userId)
            loginParams.put("third_plat_token", AccessToken.getCurrentAccessToken()?.token)
            verifyLogin(activity, loginParams)
          } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFailure(
              ResUtils.getResString(
                activity,
                "yyxx_tips_launcher_error"
              )
            )
          }
        }

        // A cancelled login is reported to the caller as a failure, with the same generic message
        // as an error.
        override fun onCancel() {
          Logger.d("onCancel")
          callback.onFailure(
            ResUtils.getResString(
              activity,
              "yyxx_tips_launcher_error"
            )
          )
        }

        override fun onError(error: FacebookException) {
          Logger.e("FBLogin onError error : " + error.message)
          callback.onFailure(
            ResUtils.getResString(
              activity,
              "yyxx_tips_launcher_error"
            )
          )
        }
      })
    LoginManager.getInstance()
      .logInWithReadPermissions(activity, listOf("public_profile"))
  }

  /**
   * 登陆
   *
   * @param context
   * @param userName
   * @param pwd
   */
  fun login(context: Context, userName: String, pwd: String) {
    try {
      val loginParams = JSONObject()
      // Password login and register both use login_type 4; verifyLogin relies on this value to
      // copy uname and pwd into the saved session.
      loginParams.put("login_type", 4)
      loginParams.put("uname", userName)
      loginParams.put("pwd", pwd)
      verifyLogin(context, loginParams)
    } catch (e: JSONException) {
      e.printStackTrace()
      callback.onFailure(
        ResUtils.getResString(
          context,
          "yyxx_tips_launcher_error"
        )
      )
    }
  }

  /**
   * 注册
   *
   * @param context  环境
   * @param userName 账号
   * @param pwd      密码
   */
  fun register(context: Context, userName: String, pwd: String) {
    try {
      // The dialog is shown inside the try, so the outer catch also hides it when building params
      // or starting the request throws.
      showLoadingDialog(context)
      val loginParams = JSONObject()
      loginParams.put("login_type", 4)
      loginParams.put("uname", userName)
      loginParams.put("pwd", pwd)
      SdkRequest.instance.userRegister(context, loginParams) { loginResult: ResultInfo ->
        hideLoadingDialog()
        // Success needs code 1 and a non-empty data string; anything else fails with the server
        // msg, or with a local register message when msg is empty.
        if (loginResult.code == 1 && !TextUtils.isEmpty(loginResult.data)) {
          try {
            val data = JSONObject(loginResult.data!!)
            SdkLoginInfo.instance.userId = data.getString("uid")
            SdkLoginInfo.instance.token = data.getString("token")
            // Both flags arrive as ints and only 1 maps to true, so 0 or 2 both become false.
            SdkLoginInfo.instance.isRegUser = data.getInt("is_reg_user") == 1
            SdkLoginInfo.instance.hasBindAccount = data.getInt("has_bind_account") == 1
            SdkLoginInfo.instance.phoneNum = data.getString("phone_num")
            SdkLoginInfo.instance.email = data.getString("email")
            // Register does not go through verifyLogin, so it sets login type 4 and copies the
            // username and password into the session itself.
            SdkLoginInfo.instance.loginType = 4
            // 注册成功后，直接保持session
            val session = Session()
            session.userId = SdkLoginInfo.instance.userId
            session.loginType = SdkLoginInfo.instance.loginType
            session.userName = userName
            session.pwd = pwd
            // The save runs on an IO thread and onSuccess below does not wait for it; cancel()
            // ends the one-off scope once saveSession returns.
            CoroutineScope(Dispatchers.IO).launch {
              SessionUtils.instance.saveSession(session)
              cancel()
            }
            callback.onSuccess(loginResult.data!!)
          } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFailure(if (TextUtils.isEmpty(loginResult.msg)) ResUtils.getResString(
              context, "yyxx_tips_register_error"
            ) else loginResult.msg!!)
          }
        } else {
          callback.onFailure(if (TextUtils.isEmpty(loginResult.msg)) ResUtils.getResString(
            context, "yyxx_tips_register_error"
          ) else loginResult.msg!!)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      hideLoadingDialog()
      callback.onFailure(
        ResUtils.getResString(
          context,
          "yyxx_tips_register_error"
        )
      )
    }
  }

  /**
   * 处理Google登录结果
   *
   * @param intent the result intent
   */
  private fun handleGoogleSignInResult(intent: Intent) {
    val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
    try {
      // getResult throws ApiException when the user cancels or the sign-in fails, and that case
      // goes to the outer catch.
      val account = task.getResult(ApiException::class.java)
      try {
        val loginParams = JSONObject()
        loginParams.put("login_type", 3)
        loginParams.put("third_plat_id", account?.id)
        loginParams.put("third_plat_token", account?.idToken)
        verifyLogin(activity, loginParams)
      } catch (e: JSONException) {
        e.printStackTrace()
        callback.onFailure(
          ResUtils.getResString(
            activity,
            "yyxx_tips_launcher_error"
          )
        )
      }
    } catch (e: ApiException) {
      e.printStackTrace()
      callback.onFailure(
        ResUtils.getResString(
          activity,
          "yyxx_tips_launcher_error"
        )
      )
    }
  }

  /**
   * 登陆平台验证
   *
   * @param context the context
   * @param loginParams the login params
   */
  private fun verifyLogin(context: Context, loginParams: JSONObject) {
    // All sign-in paths end here; register has its own copy of the reply handling.
    showLoadingDialog(context)
    SdkRequest.instance.userLogin(context, loginParams) { loginResult: ResultInfo ->
      hideLoadingDialog()
      if (loginResult.code == 1 && !TextUtils.isEmpty(loginResult.data)) {
        try {
          val data = JSONObject(loginResult.data!!)
          SdkLoginInfo.instance.userId = data.getString("uid")
          SdkLoginInfo.instance.token = data.getString("token")
          SdkLoginInfo.instance.isRegUser = data.getInt("is_reg_user") == 1
          SdkLoginInfo.instance.hasBindAccount = data.getInt("has_bind_account") == 1
          SdkLoginInfo.instance.phoneNum = data.getString("phone_num")
          SdkLoginInfo.instance.email = data.getString("email")
          // The stored login type is read back from the request params, so a Google sign-in
          // records 3 and a password login records 4.
          SdkLoginInfo.instance.loginType = loginParams.getInt("login_type")
          // 判断上传日志
          if (data.getInt("upload_log_auto") == 1) {
            uploadLogFile(context)
          }
          val session = Session()
          session.userId =SdkLoginInfo.instance.userId
          session.loginType = SdkLoginInfo.instance.loginType
          // Only type 4 params carry uname and pwd; reading them for any other type would throw
          // JSONException.
          if(session.loginType == 4) {
            val userName = loginParams.getString("uname")
            val pwd = loginParams.getString("pwd")
            session.userName = userName
            session.pwd = pwd
          }
          CoroutineScope(Dispatchers.IO).launch {
            SessionUtils.instance.saveSession(session)
            cancel()
          }

          // The caller receives the raw data JSON string, not the parsed object.
          callback.onSuccess(loginResult.data!!)
        } catch (e: JSONException) {
          e.printStackTrace()
          callback.onFailure(if (TextUtils.isEmpty(loginResult.msg)) ResUtils.getResString(
            context, "yyxx_tips_launcher_error"
          ) else loginResult.msg!!)
        }
      } else {
        callback.onFailure(if (TextUtils.isEmpty(loginResult.msg)) ResUtils.getResString(
          context, "yyxx_tips_launcher_error"
        ) else loginResult.msg!!)
      }
    }
  }

  private fun showLoadingDialog(context: Context) {
    // Any existing dialog is dismissed and dropped before a new one is created, so repeated calls
    // never stack dialogs.
    if (loadingDialog != null) {
      if (loadingDialog!!.isShowing) {
        loadingDialog!!.dismiss()
      }
      loadingDialog = null
    }
    loadingDialog = ScaleLoadingDialog(context, "")
    loadingDialog!!.show()
  }

  private fun hideLoadingDialog() {
    if (loadingDialog != null) {
      if (loadingDialog!!.isShowing) {
        loadingDialog!!.dismiss()
      }
      loadingDialog = null
    }
  }

  /**
   * The host activity must call this from its onActivityResult; the Facebook manager sees every
   * result, and only request code 10000 is treated as a Google sign-in result.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    if (callbackManager != null) {
      callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }
    if (requestCode == 10000) {
      handleGoogleSignInResult(data)
    }
  }

  /**
   * onSuccess receives the server's data JSON string and onFailure receives a message ready to
   * display.
   */
  interface SignInCallback {
    fun onSuccess(loginResultStr: String)
    fun onFailure(error: String)
  }
}
