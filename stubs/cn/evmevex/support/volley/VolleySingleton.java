/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** One request queue for the app, on com.android.volley. */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue queue;

    private VolleySingleton(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Context context, Request<T> request) {
        request.setTag(context);
        queue.add(request);
    }
}
