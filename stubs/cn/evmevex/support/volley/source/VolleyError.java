/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.volley.source;

import com.android.volley.NetworkResponse;

/** A failed request: the HTTP response where the server gave one. */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(com.android.volley.VolleyError error) {
        super(error.getMessage() != null ? error.getMessage() : error.toString(), error);
        networkResponse = error.networkResponse;
    }
}
