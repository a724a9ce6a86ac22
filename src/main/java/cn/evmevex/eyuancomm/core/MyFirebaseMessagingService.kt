/*
 * Handles Firebase Cloud Messaging callbacks. For an incoming message it logs the sender, the data
 * map when the map is non-empty, and the notification body when a notification is present. For a
 * refreshed registration token it logs the token and then stores it in the device MMKV store under
 * the current user id.
 */
package cn.evmevex.eyuancomm.core

import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.i( "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Logger.i( "Message data payload: ${remoteMessage.data}")

            if (isShortLivedTask()) {
                runLongLivedTask()
            } else {
                logTaskDone()
            }

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // notification is null for data-only messages, so this line is skipped for them.
            Logger.i("Message Notification Body: ${it.body}")
        }
    }

    override fun onNewToken(token: String) {
        Logger.i( "Refreshed token: $token")

        sendTokenToServer(token)
    }

    private fun sendTokenToServer(token: String?) {
        Logger.i("sendRegistrationTokenToServer($token)")
        // The token is stored only when a user id is set; with an empty id it is just logged.
        if (!TextUtils.isEmpty(SdkLoginInfo.instance.userId)) {
            // Keyed by user id, so each user id keeps one token entry, overwritten on every
            // refresh.
            MMKVManager.getInstance().deviceKV.encode(SdkLoginInfo.instance.userId, token)
        }
    }

    /*
   * Check if the task needs to be offloaded to a long running task
   * */
    private fun isShortLivedTask() = true

    private fun runLongLivedTask() {

    }

    private fun logTaskDone() {
        Logger.i("Short lived task is done.")
    }
}
