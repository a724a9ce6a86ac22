/*
 * Declares the channel operations a game calls. Initialize, login, logout, charge and the exit
 * view report back through ICallback, and hasExitView is checked before openExitView. Destroy
 * handling and version and name lookups complete the set.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Activity
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback

interface IFeature {

    /**
     * 初始化sdk
     */
    fun initialize(activity: Activity, isLandscape: Boolean, callback: ICallback)

    /**
     * 登录
     */
    fun login(activity: Activity, callback: ICallback)

    /**
     * 注销登录
     */
    fun logout(activity: Activity, callback: ICallback)

    /**
     * 付费
     */
    fun charge(activity: Activity, chargeInfo: SdkChargeInfo, callback: ICallback)

    /**
     * 是否具有退出界面
     */
    fun hasExitView(activity: Activity): Boolean

    /**
     * 打开退出界面
     */
    fun openExitView(activity: Activity, callback: ICallback)

    /**
     * 销毁
     */
    fun onDestroy(activity: Activity)

    /**
     * 获取渠道版本号
     */
    fun getChannelVersion(): String

    /**
     * 获取渠道名称
     */
    fun getChannelName(): String
}
