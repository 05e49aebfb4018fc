package welletia.redpandaonmywatch.giantpandabearwatchface

import com.google.android.gms.wearable.NodeApi
import com.google.android.gms.wearable.internal.zzga

// Looks up the connected nodes and reports through the callback whether any were found
class CutePandaConnectionHelperLambda2(
    private val helper: CutePandaConnectionHelper,
    private val callback: CutePandaConnectionHelper.Callback
) : Runnable {
    override fun run() {
        val apiClient = helper.mGoogleApiClient
        val nodesResult = apiClient.enqueue(zzga(apiClient)).await() as NodeApi.GetConnectedNodesResult
        val nodes = nodesResult.nodes
        if (nodes.isNotEmpty()) {
            nodes[0].id
            callback.success()
        } else {
            callback.failed()
        }
    }
}
