/*
 * Declares showing and hiding a floating button per activity, plus a logout started from that
 * button that reports through ICallback.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Activity
import cn.evmevex.eyuancomm.comm.internal.ICallback

interface IFloatBall {

    // 显示浮动按钮
    fun showFloatBall(activity: Activity)

    // 隐藏浮动按钮
    fun hideFloatBall(activity: Activity)

    // 浮动按钮注销
    fun onFloatBallLogout(callback: ICallback)
}
