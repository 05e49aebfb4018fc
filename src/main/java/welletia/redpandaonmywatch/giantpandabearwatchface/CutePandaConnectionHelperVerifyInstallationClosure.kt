/*
 * Runs the two Wear lookups behind startWearStateVerification as a suspend function object over a
 * given scope, launching one coroutine for the capability request and one for NodeClient's
 * connected nodes. Each completion listener stores its result in the helper's shared fields,
 * reports to helper.listener and then calls verifyNodeAndUpdateUI. Whichever finishes second
 * therefore sees both results, while the first sees a null field. A failed request only logs and
 * leaves its field null.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.internal.PendingResultUtil
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.internal.zzan
import com.google.android.gms.wearable.internal.zzv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Requests the nodes that have the app and all connected nodes side by side.
class CutePandaConnectionHelperVerifyInstallationClosure(
    private val helper: CutePandaConnectionHelper
) : suspend (CoroutineScope) -> Unit {
    /**
     * Both launches return at once; invoke does not wait for either task to complete.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            val manager = zzan(helper.context, GoogleApi.Settings.DEFAULT_SETTINGS).zai
            val capabilityRequest = zzv(manager, 0)
            manager.zaa.zad(0, capabilityRequest)
            PendingResultUtil.toTask(capabilityRequest, zzv.zza).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    log(helper.context, "app", "Capability request succeeded.")
                    // The task result is cast to CapabilityInfo, whose nodes set becomes
                    // wearNodesWithApp.
                    helper.wearNodesWithApp = (task.result as CapabilityInfo).nodes

                    log(helper.context, "app", "wearNodesWithApp:" + helper.wearNodesWithApp!!.size)
                    // At least one node with the app reports connected and installed, though
                    // verifyNodeAndUpdateUI may still report false if another connected node lacks
                    // it.
                    if (helper.wearNodesWithApp!!.isNotEmpty()) {
                        helper.listener.isWearConnected()
                        helper.listener.isWearAppInstalled(true)
                    } else {
                        if (helper.allConnectedNodes != null) {
                            log(helper.context, "app", "allConnectedNodes:" + helper.allConnectedNodes!!.size)
                            if (helper.allConnectedNodes!!.isEmpty()) {
                                helper.listener.isWearConnected()
                            } else {
                                helper.listener.isWearConnected()
                                helper.listener.isWearAppInstalled(false)
                            }
                        } else {
                            helper.listener.isWearAppInstalled(false)
                        }
                    }
                    helper.verifyNodeAndUpdateUI()
                } else {
                    log(helper.context, "app", "Capability request failed to return any results.")
                }
            }
        }

        scope.launch {
            log(helper.context, "app", "findAllWearDevices")
            Wearable.getNodeClient(helper.context).connectedNodes.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    log(helper.context, "app", "ConnectedNodes request succeeded.")
                    helper.allConnectedNodes = task.result
                    // isWearConnected fires once per node: three nodes give three calls and an
                    // empty list gives none.
                    helper.allConnectedNodes?.forEach { node ->
                        helper.listener.isWearConnected()
                        log(helper.context, "app", "onComplete: allConnectedNodes ${node.displayName}")
                    }
                    helper.verifyNodeAndUpdateUI()
                } else {
                    log(helper.context, "app", "ConnectedNodes request failed to return any results.")
                }
            }
        }
    }
}
