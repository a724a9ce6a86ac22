/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.volley.source;

/** The listeners of a request, as com.android.volley.Response has them. */
public class Response {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
