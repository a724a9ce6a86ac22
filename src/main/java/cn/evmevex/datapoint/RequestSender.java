/*
 * Builds and queues the encoded POST behind every upload. A fresh ts and key come from the current
 * time and a random string, native code turns the JSON body into hex, and {p, ts} is sent through
 * the shared Volley queue. Either the parsed reply or the error is converted into an ApiResult and
 * handed to the callback.
 */
package cn.evmevex.datapoint;

import android.content.Context;
import android.text.TextUtils;

import cn.evmevex.support.JsonUtils;
import cn.evmevex.support.StrUtils;
import cn.evmevex.support.encryption.Base64Utils;
import cn.evmevex.support.encryption.HexUtils;
import cn.evmevex.support.encryption.Md5Utils;
import cn.evmevex.support.volley.VolleySingleton;
import cn.evmevex.support.volley.source.DefaultRetryPolicy;
import cn.evmevex.support.volley.source.Response;
import cn.evmevex.support.volley.source.VolleyError;
import cn.evmevex.support.volley.source.toolbox.JsonObjectRequest;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RequestSender {

    //通过volley发送请求
    public static void post(final Context context, final String url,
                            final JSONObject requestData, final ResponseCallback callback) {
        // ts is the MD5 of the current milliseconds plus 16 random characters, so it differs on
        // every request. key is the MD5 of ts followed by ts reversed. Characters 8 to 23 of key
        // go to invokeJob with the body, and only ts travels with the request.
        final StringBuilder seed = new StringBuilder();
        final String time = "" + System.currentTimeMillis();
        seed.append(time);
        seed.append(StrUtils.getRandomString(16));
        final String ts = Md5Utils.encodeByMD5(seed.toString());
        final String key = Md5Utils.encodeByMD5(ts + StrUtils.reverseString(ts));
        String pHex = DataPointDrive.getInstance()
                .invokeJob(key.substring(8, 24), requestData.toString());
        // invokeJob's result is treated as a hex string, converted to bytes and then to Base64 so
        // that it fits in a JSON string field.
        final String pStr = Base64Utils.encode(HexUtils.hexString2Bytes(pHex));
        Logger.d("请求地址: " + url);
        Logger.d("p: " + pStr);
        Logger.d("ts: " + ts);
        JSONObject json = new JSONObject();
        try {
            json.put("p", pStr);
            json.put("ts", ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ApiResult result = new ApiResult();
                        // A missing code or msg throws, and the exception is only printed. The
                        // fields read so far stay set and the callback still runs. data is copied
                        // only when present and must be a JSON object.
                        try {
                            result.code = response.getInt("code");
                            result.message = response.getString("msg");
                            if (JsonUtils.hasJsonKey(response, "data")) {
                                result.data = response.getJSONObject("data").toString();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.d("返回信息: " + response);
                        callback.onResult(result);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("postByVolley onErrorResponse: " + error.getMessage());
                callback.onResult(buildErrorResponse(error));
            }
        }) {
            // 重写方法设置提交的内容格式
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json;charset=UTF-8");
                return headers;
            }
        };
        // A 10-second timeout, at most one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                1,
                1.0F));
        // The application context is used for both the singleton and the queue, so a queued
        // request does not hold on to the caller's context.
        VolleySingleton.getInstance(context.getApplicationContext())
                .addToRequestQueue(context.getApplicationContext(), request);
    }

    private static ApiResult buildErrorResponse(VolleyError error) {
        ApiResult result = new ApiResult();
        // Without an HTTP response, such as a timeout or no connection, the code stays 400 and
        // message stays unset. With a response, the status code replaces it. Either way the code
        // is nonzero, so DataPointCore keeps or re-caches the event.
        result.code = 400; // default error code
        if (error.networkResponse != null) {
            result.code = error.networkResponse.statusCode;
            if (!TextUtils.isEmpty(error.getMessage())) {
                result.message = error.getMessage();
            } else {
                result.message = "There was an error in the network connection, please try again later";
            }
        }
        return result;
    }
}
