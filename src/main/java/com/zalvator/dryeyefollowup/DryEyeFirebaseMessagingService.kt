/*
 * Receives Firebase Cloud Messaging callbacks: each new registration token goes to the server
 * through PzJsonManager, and incoming messages are ignored.
 */
package com.zalvator.dryeyefollowup

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DryEyeFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val pzJsonManager = PzJsonManager(null, this)
        pzJsonManager.sendTokenToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
    }


}
