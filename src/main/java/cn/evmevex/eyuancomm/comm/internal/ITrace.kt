/*
 * Declares hooks for application init, activity create, resume and pause, login, register, role
 * creation, charges and SDK events. The event, login and register hooks may throw JSONException to
 * their caller.
 */
package cn.evmevex.eyuancomm.comm.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkEvent
import org.json.JSONException

interface ITrace {

    fun onInitialize(application: Application);

    fun onCreate(activity: Activity);

    fun onResume(activity: Activity);

    fun onPause(activity: Activity);

    @Throws(JSONException::class)
    fun onSdkEvent(context: Context, sdkEvent: SdkEvent);

    @Throws(JSONException::class)
    fun onLogin(context: Context);

    @Throws(JSONException::class)
    fun onRegister(context: Context);

    fun onRoleCreate(context: Context);

    fun onCharge(context: Context, chargeInfo: SdkChargeInfo);

    @Throws(JSONException::class)
    fun onExtEvent(context: Context, sdkEvent: SdkEvent);

}
