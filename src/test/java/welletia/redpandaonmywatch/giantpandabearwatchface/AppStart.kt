/*
 * Runs the app end to end and prints each stage: the main screen's button label, the settings and
 * files stored for an analog face, the shortcut settings after a message, when the frame was
 * drawn, and what the phone got.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PairedPhone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import welletia.redpandaonmywatch.giantpandabearwatchface.service.CutePandaBGWearableListenerService
import java.io.File

// The README's start: Robolectric is the host. It pairs a phone that has the app, opens the main
// screen, hands the listener service a face and a shortcut message from the phone, then runs the
// watch face and draws one frame into target/face.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        pairPhone(connected = true, hasApp = true)
        val activity = Robolectric.buildActivity(CutePandaMainActivity::class.java).setup().get()
        // The label leaves the checking text once the phone check has finished.
        waitUntil { activity.textInstall!!.text != activity.getString(R.string.checking_phone) }
        println("Main screen button: " + activity.textInstall!!.text)

        val service = Robolectric.buildService(CutePandaBGWearableListenerService::class.java).create().get()
        val paint = Paint()
        // Each hand is a vertical bar 4 pixels wide on a 100 by 100 image, running from the centre
        // at y 50 upward, so with offsets of 0 every hand points at 12 in its own image.
        val hand = { color: Int, top: Float, bottom: Float ->
            image { paint.color = color; it.drawRect(48f, top, 52f, bottom, paint) }
        }
        val dial = image { paint.color = Color.rgb(40, 110, 60); it.drawCircle(50f, 50f, 48f, paint) }
        val images = listOf(dial, hand(Color.WHITE, 25f, 50f), hand(Color.LTGRAY, 12f, 50f), hand(Color.RED, 6f, 55f))
        // type false makes the face analog, and time 1 is stored as its time stamp.
        sendFace(service, images, mapOf("type" to false, "hour_offset" to 0, "minute_offset" to 0, "second_offset" to 0, "time" to 1L))
        val preferences = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
        println("Stored settings: " + preferences.all.toSortedMap())
        println("Stored files: " + File(activity.filesDir, "analog data").list()!!.sorted())

        // Turns shortcuts on, with types 1, 2, 8 and 9 for top-left, top-right, bottom-left and
        // bottom-right.
        service.onMessageReceived(MessageEvent("/message_path", "toggleShort_true_1_2_8_9".toByteArray()))
        println("After toggleShort: " + preferences.all.filterKeys { it.endsWith("_position") || it.startsWith("toggle") })

        val engine = startFace()
        File("target/face.png").outputStream().use { engine.screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drew target/face.png at " + engine.mCalendar.time)
        // Messages reach the phone off the main thread, so this waits until there is at least one.
        waitUntil { PairedPhone.messages.isNotEmpty() }
        println("The phone received: " + PairedPhone.messages)
    }
}
