/*
 * Forwards a logout result to the wrapped callback. When the code is 0, it first resets the shared
 * login info.
 */
package cn.evmevex.eyuancomm.comm.impl

import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.internal.ICallback

internal class LogoutCallback(private val callback: ICallback) : ICallback {

    override fun onResult(code: Int, result: String) {
        if (code == 0) {
            SdkLoginInfo.instance.reset()
        }
        callback.onResult(code, result)
    }
}
