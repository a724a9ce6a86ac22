/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.volley.source.toolbox;

import org.json.JSONObject;

import cn.evmevex.support.volley.source.Response;
import cn.evmevex.support.volley.source.VolleyError;

/** A JSON request and JSON answer, carried by com.android.volley. */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public JsonObjectRequest(int method, String url, JSONObject body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener::onResponse, error -> errorListener.onErrorResponse(new VolleyError(error)));
    }
}
