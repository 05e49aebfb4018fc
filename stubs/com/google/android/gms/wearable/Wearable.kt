// Stand-in for Play services' Wearable data layer, which needs Google Play services on the device:
// the API, the listener service that the host calls, and the paired phone that it talks to.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.internal.PendingResultUtil
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.internal.ConnectedNodesRequest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

// The paired phone: a start or a test sets its nodes; it keeps what it received.
object PairedPhone {
    val nodes = CopyOnWriteArrayList<Node>()
    val nodesWithApp = CopyOnWriteArraySet<Node>()
    val messages = CopyOnWriteArrayList<String>()
    val remoteIntents = CopyOnWriteArrayList<Intent>()
}

object Wearable {
    @JvmField
    val API = Api("Wearable.API")

    @JvmField
    val NodeApi: NodeApi = object : NodeApi {
        override fun getConnectedNodes(client: GoogleApiClient) = client.enqueue(ConnectedNodesRequest(client))
    }

    @JvmStatic
    fun getDataClient(context: Context) = DataClient()

    @JvmStatic
    fun getNodeClient(context: Context) = NodeClient(context)
}

// Runs its requests on a client of its own.
class NodeClient(context: Context) : GoogleApi(context, Settings.DEFAULT_SETTINGS) {
    val connectedNodes: Task<List<Node>>
        get() = PendingResultUtil.toTask(Wearable.NodeApi.getConnectedNodes(zai)) { it.nodes }
}

data class Node(val id: String, val displayName: String)

interface CapabilityInfo {
    val nodes: Set<Node>
}

interface CapabilityApi {
    interface GetCapabilityResult : Result {
        val capability: CapabilityInfo
    }
}

interface NodeApi {
    fun getConnectedNodes(client: GoogleApiClient): PendingResult<GetConnectedNodesResult>

    interface GetConnectedNodesResult : Result {
        val nodes: List<Node>
    }
}

interface MessageApi {
    interface SendMessageResult : Result
}

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onDataChanged(dataEventBuffer: DataEventBuffer) {}

    open fun onMessageReceived(messageEvent: MessageEvent) {}
}
