/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/** One request queue for the app, on com.android.volley. */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue queue;

    private VolleySingleton(Context context) {
        // HurlStack directly: Volley.newRequestQueue also links the legacy Apache client, which newer Androids lack
        File cache = new File(context.getApplicationContext().getCacheDir(), "volley");
        queue = new RequestQueue(new DiskBasedCache(cache), new BasicNetwork(new HurlStack()));
        queue.start();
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
