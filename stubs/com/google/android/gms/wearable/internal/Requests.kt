// Stand-in for Play services' Wearable requests and clients: each request is answered by the
// paired phone (PairedPhone); zza is each request's result converter.
package com.google.android.gms.wearable.internal

import android.content.Context
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.PendingResultUtil.ResultConverter
import com.google.android.gms.wearable.CapabilityApi
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.PairedPhone

// Capability client
class zzan(context: Context, settings: GoogleApi.Settings) : GoogleApi(context, settings)

// The connected nodes
class ConnectedNodesRequest(client: GoogleApiClient) : PendingResult<NodeApi.GetConnectedNodesResult>(client) {
    override fun run() = object : NodeApi.GetConnectedNodesResult {
        override val nodes = PairedPhone.nodes.toList()

        override fun getStatus() = Status.RESULT_SUCCESS
    }
}

// The connected nodes that have the app
class zzv(client: GoogleApiClient, filterType: Int) : PendingResult<CapabilityApi.GetCapabilityResult>(client) {
    override fun run() = object : CapabilityApi.GetCapabilityResult {
        override val capability = object : CapabilityInfo {
            override val nodes = PairedPhone.nodesWithApp.filter { it in PairedPhone.nodes }.toSet()
        }

        override fun getStatus() = Status.RESULT_SUCCESS
    }

    companion object {
        @JvmField
        val zza = ResultConverter<CapabilityApi.GetCapabilityResult, CapabilityInfo> { it.capability }
    }
}

// A message to one node; a node that is not connected fails it
class zzfg(client: GoogleApiClient, private val nodeId: String, private val data: ByteArray) :
    PendingResult<MessageApi.SendMessageResult>(client) {
    override fun run(): MessageApi.SendMessageResult {
        val sent = PairedPhone.nodes.any { it.id == nodeId } && PairedPhone.messages.add(String(data))
        return object : MessageApi.SendMessageResult {
            override fun getStatus() = if (sent) Status.RESULT_SUCCESS else Status(TARGET_NODE_NOT_CONNECTED)
        }
    }

    private companion object {
        const val TARGET_NODE_NOT_CONNECTED = 4000
    }
}
