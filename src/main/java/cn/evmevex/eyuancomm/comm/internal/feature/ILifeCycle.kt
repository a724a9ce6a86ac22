/*
 * Every hook receives the activity as an argument, so an implementation does not need to hold one.
 * The Intent parameters are nullable and must be treated that way.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Activity
import android.content.Intent

/**
 * Activity lifecycle hooks a channel takes from the game's activity.
 */
interface ILifeCycle {

    fun onStart(activity: Activity)

    fun onRestart(activity: Activity)

    fun onResume(activity: Activity)

    fun onPause(activity: Activity)

    fun onStop(activity: Activity)

    fun onNewIntent(activity: Activity, intent: Intent?)

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
