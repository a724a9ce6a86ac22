/*
 * Wraps a caller's callback around a channel payment. On result code 0 it first dispatches a
 * charge trace for the activity and order info. It then forwards every result to the wrapped
 * callback unchanged.
 */
package cn.evmevex.eyuancomm.comm.impl

import android.app.Activity
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback
import cn.evmevex.eyuancomm.comm.trace.TraceEventManager

internal class ChargeCallback(
    private val activity: Activity,
    private val chargeInfo: SdkChargeInfo,
    private val callback: ICallback
) :
    ICallback {

    override fun onResult(code: Int, result: String) {
        if (code == 0) {
            TraceEventManager.instance.dispatchCharge(activity, chargeInfo)
        }
        callback.onResult(code, result)
    }
}
