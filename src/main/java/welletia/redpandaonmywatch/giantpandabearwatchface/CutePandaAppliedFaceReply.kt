/*
 * Reports an applied face to the phone from a worker thread, because blockingConnect and await
 * both block. It connects, takes the connected nodes, sends the UTF-8 bytes of ref's string to the
 * first node, then disconnects.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.internal.zzfg
import java.util.concurrent.atomic.AtomicReference

class CutePandaAppliedFaceReply(
    private val client: GoogleApiClient,
    private val ref: AtomicReference<String?>
) : Runnable {

    override fun run() {

        client.blockingConnect()
        val nodes = Wearable.NodeApi.getConnectedNodes(client).await().nodes

        // With no connected node nothing is sent, yet disconnect still runs.
        if (!nodes.isEmpty()) {


            val node = nodes[0].id

            // Sends the message to the first connected node
            client.enqueue(
                zzfg(
                    client, node,
                    ref.get()?.toByteArray(charset("UTF-8"))!!
                )
            ).await()
        }
        client.disconnect()
    }
}
