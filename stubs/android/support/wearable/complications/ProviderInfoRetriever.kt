// Stand-in for the wearable support library's ProviderInfoRetriever: tells which complication
// provider the Wear OS host has set for each slot. The host here (a start or a test) sets them in
// providers; a slot with none gets null.
package android.support.wearable.complications

import android.content.ComponentName
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class ProviderInfoRetriever(context: Context, private val executor: Executor) {

    abstract class OnProviderInfoReceivedCallback {
        abstract fun onProviderInfoReceived(watchFaceComplicationId: Int, complicationProviderInfo: ComplicationProviderInfo?)
    }

    fun init() {}

    fun retrieveProviderInfo(callback: OnProviderInfoReceivedCallback, watchFaceComponent: ComponentName, vararg watchFaceComplicationIds: Int) {
        executor.execute {
            for (id in watchFaceComplicationIds) callback.onProviderInfoReceived(id, providers[id])
        }
    }

    fun release() {}

    companion object {
        val providers = ConcurrentHashMap<Int, ComplicationProviderInfo>()
    }
}
