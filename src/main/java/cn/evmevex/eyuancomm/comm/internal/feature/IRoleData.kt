/*
 * Declares role reporting hooks, each taking an activity and an SdkRoleInfo: at launch, on level
 * up and on role creation.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Activity
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo

interface IRoleData {

    // 游戏启动，进入游戏界面之前调用
    fun roleLauncher(activity: Activity, roleInfo: SdkRoleInfo)

    // 角色升级
    fun roleUpgrade(activity: Activity, roleInfo: SdkRoleInfo)

    // 游戏角色创建
    fun roleCreate(activity: Activity, roleInfo: SdkRoleInfo)
}
