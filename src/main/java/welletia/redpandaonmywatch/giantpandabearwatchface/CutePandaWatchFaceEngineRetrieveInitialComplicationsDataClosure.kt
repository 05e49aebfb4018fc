/*
 * Callback for provider-info lookups that logs each provider it receives under the "wear" tag. It
 * then compares the complication id with the face's left and right ids, and after the log line no
 * branch takes further action.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever

class CutePandaWatchFaceEngineRetrieveInitialComplicationsDataClosure(
    private val face: CutePandaWatchFace,
    private val engine: CutePandaWatchFace.Engine
) : ProviderInfoRetriever.OnProviderInfoReceivedCallback() {


    override fun onProviderInfoReceived(
        watchFaceComplicationId: Int,
        complicationProviderInfo: ComplicationProviderInfo?
    ) {

        // The provider info may be null, and the string template then prints it as "null".
        log(face,"wear","onProviderInfoReceived: $complicationProviderInfo")

        if (watchFaceComplicationId != face.mLeftComplicationId) {
            if (watchFaceComplicationId == face.mRightComplicationId) {
            }
        }
    }
}
