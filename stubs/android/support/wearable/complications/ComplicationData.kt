// Stand-in for the wearable support library's complication data (ComplicationData, ComplicationText,
// ComplicationProviderInfo), which the Wear OS host hands to a watch face. The served
// androidx.wear.watchface:watchface-complications-data holds them, but they do not load without its
// dependency tree.
package android.support.wearable.complications

import android.content.res.Resources

class ComplicationData(val type: Int, val shortText: ComplicationText?) {
    companion object {
        const val TYPE_SHORT_TEXT = 3
    }
}

class ComplicationText(private val text: CharSequence) {
    fun getTextAt(resources: Resources, dateTimeMillis: Long): CharSequence = text
}

data class ComplicationProviderInfo(val appName: String, val providerName: String)
