/*
 * Broadcast receiver that, on any intent it gets, resets the engine's calendar to the device's
 * default time zone and asks the engine to redraw.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.TimeZone

class CutePandaWatchFaceEngineMTimeZoneReceiverClosure(private val engine: CutePandaWatchFace.Engine) :
    BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        engine.mCalendar.timeZone = TimeZone.getDefault()
        engine.invalidate()
    }

}
