package welletia.redpandaonmywatch.giantpandabearwatchface

import com.google.android.gms.wearable.Wearable

// Looks up the connected nodes and reports through the callback whether any were found
class CutePandaConnectedNodesCheck(
    private val helper: CutePandaConnectionHelper,
    private val callback: CutePandaConnectionHelper.Callback
) : Runnable {
    override fun run() {
        val nodesResult = Wearable.NodeApi.getConnectedNodes(helper.mGoogleApiClient).await()
        val nodes = nodesResult.nodes
        if (nodes.isNotEmpty()) {
            callback.success()
        } else {
            callback.failed()
        }
    }
}
