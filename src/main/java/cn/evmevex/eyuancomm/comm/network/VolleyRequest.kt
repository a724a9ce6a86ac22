/*
 * post, downloadImageFile and uploadFile each build a Volley request and add it to the shared
 * VolleySingleton queue. None of them blocks, and results arrive only through the callback. post
 * and uploadFile send both a success JSON and a VolleyError through the toResultInfo overloads, so
 * callers see one ResultInfo shape for server answers and for transport failures alike.
 * downloadImageFile instead reports a status int with either a path or a message.
 */
package cn.evmevex.eyuancomm.comm.network

import android.content.Context
import cn.evmevex.eyuancomm.comm.entity.ResultInfo
import cn.evmevex.eyuancomm.comm.impl.CommSdkDrive
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.support.StrUtils
import cn.evmevex.support.encryption.Base64Utils
import cn.evmevex.support.encryption.HexUtils
import cn.evmevex.support.encryption.Md5Utils
import cn.evmevex.support.volley.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Requests to the SDK server. A body is sent encrypted as {p, ts}: ts is the MD5 of the time and a random
 * string, the key is 16 characters of md5(ts + reverse(ts)); the answer {code, msg, data} becomes a
 * ResultInfo, delivered on the main thread.
 */
object VolleyRequest {

    fun post(context: Context, body: JSONObject, callback: (ResultInfo) -> Unit) {
        // A fresh ts is made for every call by hashing the millis plus 16 random characters, so
        // two posts in the same millisecond are unlikely to share one.
        val ts = Md5Utils.encodeByMD5(System.currentTimeMillis().toString() + StrUtils.getRandomString(16))
        // substring(8, 24) keeps characters 8 to 23 (16 in all) of the digest of ts followed by ts
        // reversed. The key therefore depends only on ts, which travels in the clear next to p.
        val key = Md5Utils.encodeByMD5(ts + StrUtils.reverseString(ts)).substring(8, 24)
        // The string returned by invokeJob is read as hex, turned into bytes, and those bytes are
        // Base64-encoded into p.
        val p = Base64Utils.encode(HexUtils.hexString2Bytes(CommSdkDrive.getInstance().invokeJob(key, body.toString())))
        // Only the host and route_path are logged; the plain body is not.
        Logger.d("request ${Host.HOST} ${body.optString("route_path")}")
        val request = JsonObjectRequest(Request.Method.POST, Host.HOST, JSONObject().put("p", p).put("ts", ts),
            { response -> callback(toResultInfo(response)) },
            { error -> callback(toResultInfo(error)) })
        // Volley's policy here means a 10 s timeout and one retry. The 1.0 backoff multiplier
        // raises the second attempt's timeout to 20 s, so the worst case is two attempts taking
        // about 30 s.
        request.retryPolicy = DefaultRetryPolicy(10 * 1000, 1, 1.0f)
        VolleySingleton.getInstance(context).addToRequestQueue(context, request)
    }

    /**
     * Saves the file at url under the external files "cache" folder, named by the MD5 of the url; the
     * callback gets 0 and the saved path, or -1 and the error.
     */
    fun downloadImageFile(context: Context, url: String, callback: (Int, String) -> Unit) {
        // The third constructor argument is Volley's error listener, so any failure reaches the
        // callback as -1 plus the error's text.
        val request = object : Request<ByteArray>(Method.GET, url, { error -> callback(-1, error.toString()) }) {
            override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
                Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

            override fun deliverResponse(response: ByteArray) {
                // The same url always hashes to the same name, so downloading it again overwrites
                // the earlier file. The callback runs only after writeBytes has returned.
                val file = File(context.getExternalFilesDir("cache"), Md5Utils.encodeByMD5(url))
                file.writeBytes(response)
                callback(0, file.absolutePath)
            }
        }
        VolleySingleton.getInstance(context).addToRequestQueue(context, request)
    }

    /**
     * Posts the fields and the file as multipart/form-data (the file under the name "file").
     */
    fun uploadFile(context: Context, url: String, file: File, fields: JSONObject, callback: (ResultInfo) -> Unit) {
        // The millis suffix changes the boundary from one request to the next, and the same value
        // is used in both the content type and the body.
        val boundary = "----eyuancomm" + System.currentTimeMillis()
        val request = object : Request<JSONObject>(Method.POST, url, { error -> callback(toResultInfo(error)) }) {
            override fun getBodyContentType() = "multipart/form-data; boundary=$boundary"

            override fun getBody(): ByteArray {
                // The whole body, including every byte of the file, is built in memory. With
                // fields {"uid":"7"} it begins --boundary, then the uid part header, a blank line,
                // 7, and then the file part.
                val out = ByteArrayOutputStream()
                fields.keys().forEach { name ->
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${fields.get(name)}\r\n".toByteArray())
                }
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                out.write(file.readBytes())
                // The closing delimiter is the boundary followed by two dashes, which ends the
                // multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray())
                return out.toByteArray()
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> =
                Response.success(JSONObject(String(response.data)), HttpHeaderParser.parseCacheHeaders(response))

            override fun deliverResponse(response: JSONObject) = callback(toResultInfo(response))
        }
        VolleySingleton.getInstance(context).addToRequestQueue(context, request)
    }

    /**
     * {"code":0,"msg":"ok","data":{"uid":7}} becomes ResultInfo(0, "ok", "{\"uid\":7}"). A missing
     * code gives -1, and a missing or null data gives "".
     */
    private fun toResultInfo(response: JSONObject) = ResultInfo(
        response.optInt("code", -1),
        response.optString("msg"),
        if (response.isNull("data")) "" else response.get("data").toString()
    )

    private fun toResultInfo(error: VolleyError) = ResultInfo(
        error.networkResponse?.statusCode ?: -1,
        error.message ?: "network error: $error"
    )
}
