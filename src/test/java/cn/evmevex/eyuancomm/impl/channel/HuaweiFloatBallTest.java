/*
 * Drags the Huawei build's float ball with touch events sent to its view and checks its menu
 * afterwards. After a Huawei sign-in, the ball is dragged sideways. The menu is then opened,
 * closed and opened again, and both times its first item must be 隱藏, so the ball's new position
 * does not change the menu order.
 */
package cn.evmevex.eyuancomm.impl.channel;

import static cn.evmevex.eyuancomm.impl.channel.Game.call;
import static cn.evmevex.eyuancomm.impl.channel.Game.click;
import static cn.evmevex.eyuancomm.impl.channel.Game.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrotix.n3d.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Huawei build's (channel 3) float ball under the player's finger: one test, because the float ball lives once per process. */
@RunWith(ChannelBuild.class)
@ChannelBuild.Channel("3")
public class HuaweiFloatBallTest {

    @After
    public void close() {
        AppStart.close();
    }

    /** The player puts a finger on the ball's centre, moves it by (dx, dy) and lifts it (screen points as the ball's own). */
    private static void drag(float dx, float dy) throws Exception {
        // Touch coordinates are relative to the ball's image view, so the press starts at its
        // centre.
        View view = AppStart.find("FloatBall/ImageView");
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 100 ms apart. The up comes at the moved
        // point, so the whole gesture moves by (dx, dy).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppStart.settle();
    }

    private static CharSequence firstMenuItem() throws Exception {
        return ((TextView) AppStart.find("yyxx_gv_menu/yyxx_tv_desc")).getText();
    }

    @Test
    public void aSidewaysDragMovesTheBallAndItsMenuKeepsItsOrderThere() throws Exception {
        Game.launch();
        call("initSdk", null);
        call("loginSdk", "{}");
        click("yyxx_login_iv_hw");
        signIn("hw-player");

        // A drag of 2000 along x and none along y. After it, the menu item 賬號關聯 must not be
        // showing.
        drag(2000, 0);
        assertNull(AppStart.find("賬號關聯"));
        // The first click opens the menu, the next closes it, and the third opens it again, so the
        // order is checked on two openings.
        click("FloatBall");
        assertEquals("隱藏", firstMenuItem());
        click("FloatBall");
        click("FloatBall");
        assertEquals("隱藏", firstMenuItem());
    }
}
