/*
 * Application base class that sends both startup hooks to the SDK singleton, each after its
 * superclass call.
 */
package cn.evmevex.eyuancomm.comm

import android.app.Application
import android.content.Context

public open class EYuanCommSdkApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        EYuanCommSdk.getInstance().attachBaseContext(this, base)
    }

    override fun onCreate() {
        super.onCreate()
        // 初始化
        EYuanCommSdk.getInstance().initApplication(this)
    }
}
