/*
 * SdkRequest turns account, captcha, notice, image and log operations into server calls through
 * VolleyRequest, and holds no state of its own beyond the shared instance. Most methods write a
 * "route_path" into a JSONObject inside runCatching. If that step throws, the callback gets
 * ResultInfo(-1, message); otherwise the object and the same callback go to VolleyRequest.post.
 * Callers' JSONObjects are changed in place, so a route_path they already set is overwritten.
 * uploadLogFile takes a different path: on an IO coroutine it zips the log directory, hashes the
 * archive with MD5 and sends both through VolleyRequest.uploadFile.
 */
package cn.evmevex.eyuancomm.core.network

import android.content.Context
import android.text.TextUtils

import cn.evmevex.eyuancomm.comm.entity.ResultInfo
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.ext.zipAll
import cn.evmevex.eyuancomm.comm.network.Host
import cn.evmevex.eyuancomm.comm.network.VolleyRequest
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.ParamsUtils
import cn.evmevex.support.encryption.Md5Utils

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class SdkRequest {

    companion object {
        /**
         * SYNCHRONIZED lazy builds the object once on first access from any thread, and every
         * later read returns that same object.
         */
        val instance: SdkRequest by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SdkRequest()
        }

        /**
         * Returns the same object as instance.
         */
        fun get(): SdkRequest {
            return instance
        }
    }

    /**
     * Any route_path the caller already set is replaced with "bind_email". The callback is invoked
     * either with the local error here or later through VolleyRequest.post, never both from this
     * method.
     */
    fun bindEmail(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "bind_email")
        }.onFailure {
            it.printStackTrace()
            // The non-null assertion below runs only after TextUtils.isEmpty has found the message
            // non-null and non-empty. A null or empty message falls back to the fixed text.
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "bind email has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }

    }

    /**
     * Same put-then-post flow as bindEmail, with route "bind_phone".
     */
    fun bindPhone(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "bind_phone")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "bind phone has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "forgot_pwd_email_auto", with the same error handling as the other account calls.
     */
    fun forgotPwdByEmail(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "forgot_pwd_email_auto")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "forget pwd by email has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Phone reset uses route "forgot_pwd_auto", not a phone-specific name.
     */
    fun forgotPwdByPhone(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "forgot_pwd_auto")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "forget pwd by phone has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "email_captcha", otherwise identical to the other runCatching calls.
     */
    fun getEmailCaptcha(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "email_captcha")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "get email captcha has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "phone_captcha", otherwise identical to the other runCatching calls.
     */
    fun getPhoneCaptcha(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "phone_captcha")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "get phone captcha has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "modify_pwd"; the caller supplies every other field.
     */
    fun modifyPwd(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "modify_pwd")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "modify pwd has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * getInt throws JSONException when login_type is missing or not numeric. That lands in
     * onFailure, so no request is sent and the callback gets -1. org.json coerces numeric strings,
     * so "4" picks member_login, while 2 picks third_plat_login.
     */
    fun userLogin(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            // Login type 4 goes to the member login route, all others to the third-party one
            val loginType = jsonObject.getInt("login_type")
            if (loginType == 4) {
                jsonObject.put("route_path", "member_login")
            } else {
                jsonObject.put("route_path", "third_plat_login")
            }
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "user login has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "member_register", same error handling as the other account calls.
     */
    fun userRegister(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "member_register")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "user register has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Route "bind_member_user"; the fallback text says "bind account".
     */
    fun bindMemberUser(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", "bind_member_user")
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (TextUtils.isEmpty(it.message))
                        "bind account has some error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Builds its own object instead of taking one from the caller. The puts sit outside
     * runCatching, so an exception here reaches the caller, not the callback.
     */
    fun readNotice(context: Context, userId: String, callback: (ResultInfo) -> Unit) {
        val jsonObject = JSONObject()
        jsonObject.put("route_path", "read_notice")
        jsonObject.put("uid", userId)
        jsonObject.put("action", "sdk")
        VolleyRequest.post(context, jsonObject, callback)
    }

    /**
     * An empty url returns without any request. The download result is only logged and never
     * reported back to the caller.
     */
    fun downloadImageFile(context: Context, url: String) {
        if (TextUtils.isEmpty(url))
            return
        VolleyRequest.downloadImageFile(context, url) { _, result ->
            Logger.d("downloadImageFile onResponse $result")
        }
    }

    fun uploadLogFile(context: Context, userClick: Boolean, callback: (ResultInfo) -> Unit) {
        // getExternalFilesDir returns null when external storage is unavailable; the assertion
        // then throws on the caller's thread before the coroutine starts.
        val zapLogPath: String = context.getExternalFilesDir("dolin/zap")!!.absolutePath
        val saveDir: String = context.getExternalFilesDir("dolin")!!.absolutePath

        // The method returns at once, and the callback fires later from the upload. An exception
        // while zipping or hashing ends the coroutine without invoking callback.
        CoroutineScope(Dispatchers.IO).launch {

            // The archive name is fixed, so the zip, the MD5 and the upload all use the same file.
            // Zipping has to finish before the hash and the upload read it.
            zipAll(File(zapLogPath), "$saveDir/upload_file.zip")

            val zipFile = File("$saveDir/upload_file.zip")
            // The MD5 is sent as upload_file_sign alongside the file, so the sign describes the
            // exact bytes uploaded.
            val md5 = Md5Utils.getFileMD5(zipFile)

            val json = JSONObject()
            json.put("gcp_code", ParamsUtils.getGcpCode(context))
            json.put("game_code", ParamsUtils.getGameCode(context))
            // A user-started upload is tagged "user_upload_log"; any other upload is tagged "log".
            if (userClick)
                json.put("upload_type", "user_upload_log")
            else
                json.put("upload_type", "log")
            json.put("upload_file_sign", md5)
            // The uid is read from the shared login info when the coroutine runs, not when the
            // method was called.
            json.put("uid", SdkLoginInfo.instance.userId)

            // This call goes to a fixed endpoint under Host.HOST instead of using a route_path.
            val url = "${Host.HOST}/upload_log"

            VolleyRequest.uploadFile(
                context,
                url,
                zipFile,
                json,
                callback
            )
        }
    }

    /**
     * The object is created outside runCatching and filled inside it. The fallback uses
     * isNullOrEmpty, and its text reads "query event error".
     */
    fun reportNotificationToken(
        context: Context,
        uid: String,
        token: String,
        callback: (ResultInfo) -> Unit
    ) {
        val jsonObject = JSONObject()
        runCatching {
            jsonObject.put("route_path", "report_notification_token")
            jsonObject.put("uid", uid)
            jsonObject.put("token", token)
        }.onFailure {
            it.printStackTrace()
            callback.invoke(
                ResultInfo(
                    -1,
                    if (it.message.isNullOrEmpty())
                        "query event error"
                    else
                        it.message!!
                )
            )
        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }
}
