/*
 * Tracks whether a paired Wear device is connected and has this app, and can open the app's Play
 * Store page on the phone. connectToWatch connects a GoogleApiClient off the main thread and then
 * runs CutePandaConnectedNodesCheck with the caller's callback. startWearStateVerification stores
 * the listener before launching the verification closure, which fills allConnectedNodes and
 * wearNodesWithApp and calls verifyNodeAndUpdateUI; listener is lateinit, so it must be set before
 * either request completes. verifyNodeAndUpdateUI compares those two shared node collections and
 * reports the outcome to the listener.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.wearable.intent.RemoteIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CutePandaConnectionHelper(val context: Context) {

    lateinit var listener: ButterflyOnWatchState
    lateinit var mGoogleApiClient: GoogleApiClient

    /**
     * Handler() binds to the Looper of the thread that constructs this helper, so the helper must
     * be created on a thread that has one; results of openPlayStoreOnPhone arrive here.
     */
    private val mResultReceiver = object : ResultReceiver(Handler()) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            log(context, "common", "onReceiveResult: $resultCode")
            when (resultCode) {
                RemoteIntent.RESULT_OK -> {

                }

                RemoteIntent.RESULT_FAILED -> {
                    toast(context, "Play Store Request Failed. Wear device(s) may not support Play Store,  that is, the Wear device may be version 1.0.")
                }

                else -> {
                    // Any code other than OK or FAILED throws on the receiver's handler thread.
                    throw IllegalStateException("Unexpected result $resultCode")
                }
            }
        }
    }


    /**
     * Both stay null until their request succeeds; verifyNodeAndUpdateUI treats null as "result
     * not in yet".
     */
    var allConnectedNodes: List<Node>? = null
    var wearNodesWithApp: Set<Node>? = null

    interface Callback {
        fun success()
        fun failed()
    }

    interface ButterflyOnWatchState {
        fun isWearConnected()
        fun isWearAppInstalled(installed: Boolean)
    }

    /**
     * blockingConnect would stall the main thread, so it runs on a new thread and the node check
     * starts only after it returns.
     */
    fun connectToWatch(activity: Activity, callback: Callback) {
        mGoogleApiClient = GoogleApiClient.Builder(activity).addApi(Wearable.API).build()
        Thread {
            mGoogleApiClient.blockingConnect()
            CutePandaConnectedNodesCheck(this, callback).run()
        }.start()
    }

    fun startWearStateVerification(listener: ButterflyOnWatchState) {
        this.listener = listener
        // The requests' results reach the listener through Task listeners, on the main thread.
        CoroutineScope(Dispatchers.IO).launch { CutePandaConnectionHelperVerifyInstallationClosure(this@CutePandaConnectionHelper)(this) }
    }

    fun openPlayStoreOnPhone() {
        val intent = Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.parse("market://details?id=" + context.packageName))
        RemoteIntent.startRemoteActivity(context, intent, mResultReceiver)
    }

    /**
     * Checks run in order: a missing result or no connected nodes reports only isWearConnected; no
     * nodes with the app reports not installed. Otherwise, with connected {A, B} and app on {A}, B
     * is collected and isWearAppInstalled(false) is called; if every connected node has the app,
     * nothing is reported here.
     */
    fun verifyNodeAndUpdateUI() {
        log(context, "app", "verifyNodeAndUpdateUI")
        val connectedNodes = allConnectedNodes
        val nodesWithApp = wearNodesWithApp

        if (nodesWithApp == null || connectedNodes == null) {
            log(context, "app", "verifyNodeAndUpdateUI: Waiting on Results for both connected nodes and nodes with app")
            listener.isWearConnected()
        } else if (connectedNodes.isEmpty()) {
            log(context, "app", "verifyNodeAndUpdateUI: Connected nodes empty")
            listener.isWearConnected()
        } else if (nodesWithApp.isEmpty()) {
            log(context, "app", "verifyNodeAndUpdateUI: Nodes with app empty")
            listener.isWearAppInstalled(false)
        } else {
            val nodesWithNoApp = ArrayList<Node>()
            for (node in connectedNodes) {
                // Membership relies on the equality that the returned Node objects implement.
                if (!nodesWithApp.contains(node)) {
                    nodesWithNoApp.add(node)
                }
            }
            if (!nodesWithNoApp.isEmpty()) {
                val nodesWithNoAppIt = nodesWithNoApp.iterator()
                val names = StringBuilder()
                while (nodesWithNoAppIt.hasNext()) {
                    val name = nodesWithNoAppIt.next()
                    if (names.isNotEmpty()) {
                        names.append(", ")
                    }
                    names.append(name.displayName)
                }
                listener.isWearAppInstalled(false)
            }
        }
    }

}
