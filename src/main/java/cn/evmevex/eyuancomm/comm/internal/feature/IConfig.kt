/*
 * Declares one hook that applies a configuration string to an activity.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Activity

interface IConfig {

    fun installConfig(activity: Activity, config: String)
}
