/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.hawkeye;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /** A short toast of the message, shown on the main thread. */
    public static void toastInfo(Context context, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }
}
