/*
 * Wraps a native library as a lazily created singleton whose methods pass string keys and data to
 * native code; the library loads once, when the holder first builds the instance.
 */
package cn.evmevex.eyuancomm.comm.impl

import android.content.Context

class CommSdkDrive private constructor() {

    external fun initSdkDrive(context: Context)

    external fun setCommParam(key: String, value: String)

    external fun getCommParam(key: String): String

    external fun getCommMap(): String

    external fun invokeJob(key: String, data: String): String

    external fun parseJob(key: String, data: String): String

    companion object {

        @JvmStatic
        fun getInstance(): CommSdkDrive {
            return SingletonHolder.instance
        }
    }

    init {
        System.loadLibrary("eyuancomm")
    }

    private object SingletonHolder {
        val instance = CommSdkDrive()
    }
}
