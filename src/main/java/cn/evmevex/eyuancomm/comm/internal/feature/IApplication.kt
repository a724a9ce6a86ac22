/*
 * Declares application-level setup hooks: one at initialization and one when the base context
 * attaches.
 */
package cn.evmevex.eyuancomm.comm.internal.feature

import android.app.Application
import android.content.Context

interface IApplication {

    fun initApplication(application: Application)

    fun attachBaseContext(application: Application, context: Context)
}
