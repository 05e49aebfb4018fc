// Stand-in for the wearable support library's RemoteIntent: starts an activity on the paired phone
// (com.google.android.gms.wearable.PairedPhone), which keeps the intents it received.
package com.google.android.wearable.intent

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import com.google.android.gms.wearable.PairedPhone

object RemoteIntent {
    const val RESULT_OK = 0
    const val RESULT_FAILED = 1

    @JvmStatic
    fun startRemoteActivity(context: Context, intent: Intent, resultReceiver: ResultReceiver?) {
        val sent = PairedPhone.nodes.isNotEmpty() && PairedPhone.remoteIntents.add(intent)
        resultReceiver?.send(if (sent) RESULT_OK else RESULT_FAILED, null)
    }
}
