/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-screen activities don't resize for the soft keyboard (Android issue 5497): this shrinks the content to
 * the visible area whenever the keyboard shows or hides.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        ViewGroup.LayoutParams params = child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            child.getWindowVisibleDisplayFrame(visible);
            int height = visible.bottom - visible.top;
            int full = child.getRootView().getHeight();
            int wanted = full - height > full / 4 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
            if (params.height != wanted) {
                params.height = wanted;
                child.requestLayout();
            }
        });
    }
}
