/*
 * Renders the watch face through startFace on a 400 by 400 screen, with faces sent through the
 * listener service, and checks pixels of engine.screen: hand angles, digital text width, the
 * loading ring, corner labels and taps, and complication text. It also checks the time zone
 * broadcast and the applied-face message. Layers are 100 by 100 images, so a point (x, y) in a
 * layer lands at (4x, 4y) on screen.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationText
import android.support.wearable.watchface.CanvasWatchFaceService.Companion.TAP_TYPE_TAP
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PairedPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import welletia.redpandaonmywatch.giantpandabearwatchface.service.CutePandaBGWearableListenerService
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchFaceTest {
    private val service = Robolectric.buildService(CutePandaBGWearableListenerService::class.java).create().get()
    private val paint = Paint()
    private val dial = image { it.drawColor(Color.BLUE) }

    init {
        pairPhone(connected = true, hasApp = true)
    }

    // An 8 by 8 square centred on (x, y) of a 100 by 100 image
    private fun square(color: Int, x: Float, y: Float) = image { paint.color = color; it.drawRect(x - 4, y - 4, x + 4, y + 4, paint) }

    /**
     * Counts the pixels of engine.screen in the half-open box [left, right) × [top, bottom) for
     * which test is true.
     */
    private fun CutePandaWatchFace.Engine.count(left: Int, top: Int, right: Int, bottom: Int, test: (Int) -> Boolean) =
        (left until right).sumOf { x -> (top until bottom).count { y -> test(screen.getPixel(x, y)) } }

    private fun message(path: String, text: String = "") = service.onMessageReceived(MessageEvent(path, text.toByteArray()))

    @Test
    fun analogHandsTurnByTheTimeLessTheirOffsets() {
        // The hands point at 3 hours, 15 minutes and 45 seconds; a still layer lies on top near 6 o'clock.
        val images = listOf(dial, square(Color.RED, 65f, 50f), square(Color.GREEN, 80f, 50f), square(Color.YELLOW, 5f, 50f), square(Color.WHITE, 50f, 90f))
        // The offsets say which time each layer shows when unturned: on screen, red sits 60 pixels
        // right of centre (3 o'clock), green 120 right (15 minutes) and yellow 180 left (45
        // seconds). Turning each layer by the time less its offset should move it to the current
        // time's angle.
        sendFace(service, images, mapOf("hour_offset" to 3, "minute_offset" to 15, "second_offset" to 45))
        val engine = startFace()
        engine.invalidate()
        val time = engine.mCalendar
        val minutes = time.get(Calendar.MINUTE) + time.get(Calendar.SECOND) / 60f
        // radius on the 400 by 400 screen, angle from 12 o'clock in degrees, colour
        for ((radius, degrees, color) in listOf(Triple(60, (time.get(Calendar.HOUR) + time.get(Calendar.MINUTE) / 60f) * 30, Color.RED),
                Triple(120, minutes * 6, Color.GREEN), Triple(180, time.get(Calendar.SECOND) * 6f, Color.YELLOW))) {
            val angle = Math.toRadians(degrees.toDouble())
            // Measured clockwise from 12 o'clock, x grows with sin and y shrinks with cos, so 90°
            // at radius 60 is (260, 200); the 32-pixel squares leave some slack.
            assertEquals(color, engine.screen.getPixel((200 + radius * sin(angle)).toInt(), (200 - radius * cos(angle)).toInt()))
        }
        // Layer 4 is not a hand, so it stays at (50, 90) × 4 = (200, 360).
        assertEquals(Color.WHITE, engine.screen.getPixel(200, 360))
        assertEquals(Color.BLUE, engine.screen.getPixel(10, 10))
    }

    @Test
    fun digitalDrawsLayersThenTheTimeIn24Or12Hours() {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Shifts the default zone so local time reads 15 o'clock; with a UTC hour of 9, (15 − 9 +
        // 24) % 24 gives 6 hours.
        TimeZone.setDefault(SimpleTimeZone((15 - utcHour + 24) % 24 * 3_600_000, "15 o'clock"))
        sendFace(service, listOf(dial), mapOf("type" to true, "is24Hour" to true))
        val engine = startFace()
        val white = { pixel: Int -> Color.red(pixel) > 200 && Color.blue(pixel) > 200 }
        // The text is centred: "15:mm" starts further left than "3:mm".
        val firstColumn = { (0 until 400).first { x -> engine.count(x, 140, x + 1, 260, white) > 0 } }
        val wide = firstColumn()
        assertEquals(Color.BLUE, engine.screen.getPixel(10, 10))
        sendFace(service, listOf(dial), mapOf("type" to true, "is24Hour" to false))
        // With is24Hour false the text becomes "3:mm", one digit shorter, so centring moves its
        // left edge more than 10 pixels to the right.
        assertTrue(waitUntil { firstColumn() > wide + 10 })
    }

    @Test
    fun changeRedrawsAndLoadingShowsAMark() {
        sendFace(service, listOf(dial), mapOf())
        val engine = startFace()
        sendFace(service, listOf(image { it.drawColor(Color.GREEN) }), mapOf())
        assertTrue(waitUntil { engine.screen.getPixel(10, 10) == Color.GREEN })
        message("/panda_wear_start_loading")
        // Loading blacks out the layers and draws the ring; y = 200 − 400/6 ≈ 134 lies within the
        // 13-pixel stroke at radius 66.7 above the centre.
        assertTrue(waitUntil { engine.screen.getPixel(10, 10) == Color.BLACK && engine.screen.getPixel(200, 200 - 400 / 6) == Color.WHITE })
        message("/panda_wear_stop_loading")
        assertTrue(waitUntil { engine.screen.getPixel(10, 10) == Color.GREEN })
    }

    @Test
    fun timeZoneChangeMovesTheCalendar() {
        val engine = startFace()
        val zone = SimpleTimeZone(TimeZone.getDefault().rawOffset + 3_600_000, "moved")
        TimeZone.setDefault(zone)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertTrue(waitUntil { engine.mCalendar.timeZone == zone })
    }

    @Test
    fun cornerShortcutsShowTheirLabelAndOpenTheirApp() {
        sendFace(service, listOf(dial), mapOf())
        val engine = startFace()
        // The top-left label is centred at (100, 100); rows 80 to 109 above that baseline catch
        // its white letters, and the blue dial has no red.
        val label = { engine.count(40, 80, 160, 110) { Color.red(it) > 200 } }
        assertEquals(0, label())
        // Types 1, 2, 8 and 9 put the alarm at top-left and the agenda at top-right.
        message("/message_path", "toggleShort_true_1_2_8_9")
        assertTrue(waitUntil { label() > 0 })
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val alarm = ComponentName("com.google.android.deskclock", "com.google.android.deskclock.alarm.AlarmActivity")
        // Registers the alarm activity so that it resolves; checkActivities(true) makes starting
        // an activity that does not resolve throw.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(alarm)
            addIntentFilterForActivity(alarm, IntentFilter(Intent.ACTION_MAIN))
        }
        app.checkActivities(true)
        engine.onTapCommand(TAP_TYPE_TAP, 100, 100, 0)
        assertEquals(alarm, app.nextStartedActivity.component)
        // The agenda app at top-right is not registered, so this tap ends in the toast.
        engine.onTapCommand(TAP_TYPE_TAP, 300, 100, 0)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "app not installed" })
    }

    @Test
    fun complicationSlotShowsItsShortText() {
        // complication_color is expected to reach the preference the face paints complication text
        // with.
        sendFace(service, listOf(dial), mapOf("complication_color" to "#FF0000"))
        val engine = startFace()
        message("/message_path", "toggleCom_true_1_2_3")
        assertTrue(waitUntil { engine.activeComplicationIds.contentEquals(intArrayOf(0, 1)) })
        // The left slot's "88" is drawn centred at (100, 200), and the box around that point looks
        // for red pixels.
        engine.onComplicationDataUpdate(0, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, ComplicationText("88")))
        assertTrue(engine.count(60, 170, 140, 210) { Color.red(it) > 200 && Color.blue(it) < 60 } > 0)
    }

    @Test
    fun appliedFaceIsReportedToThePhone() {
        startFace()
        // The engine is already running, so the service's BG_CHANGE reaches it without from, and
        // the engine replies with "applied" and the stored time, 42.
        sendFace(service, listOf(dial), mapOf("time" to 42L))
        assertTrue(waitUntil { "applied 42" in PairedPhone.messages })
    }
}
