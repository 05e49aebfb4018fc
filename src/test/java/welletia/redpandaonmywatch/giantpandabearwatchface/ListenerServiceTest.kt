/*
 * Drives CutePandaBGWearableListenerService directly with phone data events and messages. It then
 * checks what the service writes to shared preferences and files, what it sends to the paired
 * phone or shows as a toast, and which BG_CHANGE broadcasts it sends and in what order. JUnit
 * builds a new instance per test, so each test gets a fresh service and recorder.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PairedPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import welletia.redpandaonmywatch.giantpandabearwatchface.service.CutePandaBGWearableListenerService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListenerServiceTest {
    private val service = Robolectric.buildService(CutePandaBGWearableListenerService::class.java).create().get()
    private val preferences = service.getSharedPreferences(service.getString(R.string.app_name), Context.MODE_PRIVATE)
    private val changes = mutableListOf<Intent>()

    init {
        // Records every BG_CHANGE broadcast in arrival order, so tests can count them and read
        // their extras.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                changes.add(intent)
            }
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, IntentFilter(service.packageName + ".BG_CHANGE"))
    }

    @Test
    fun storesFaceInsideItsFolderAndBroadcastsChange() {
        pairPhone(connected = true, hasApp = true)
        sendFace(service, listOf(image {}, image {}), mapOf("type" to true, "is24Hour" to true, "jsonString" to "{}", "time" to 7L),
            listOf("face.png", "../outside.png"))
        assertEquals(listOf("face.png"), File(service.filesDir, "digital data").list()!!.toList())
        assertFalse(File(service.filesDir, "outside.png").exists())
        // Preference "0" holds the stored file's path, which the watch face's loadFace decodes.
        assertEquals(File(service.filesDir, "digital data/face.png").path, preferences.getString("0", null))
        assertTrue(preferences.getBoolean("watch_type_digital", false) && preferences.getBoolean("is24Hour", false))
        // size counts the images sent, which is 2, even though only one file was kept; time 7
        // becomes time_stamp.
        assertEquals(listOf(2L, 7L), listOf(preferences.getInt("size", 0).toLong(), preferences.getLong("time_stamp", 0)))
        assertEquals("{}", preferences.getString("jsonString", null))
        // The broadcast is delivered on the main looper, which waitUntil idles.
        assertTrue(waitUntil { changes.size == 1 })
        // A type 2 (deleted) event on /pandamedata and a changed event on another path must leave
        // the stored settings as they were.
        service.onDataChanged(DataEventBuffer(listOf(DataEvent(2, DataItem("/pandamedata", DataMap())), DataEvent(1, DataItem("/other", DataMap())))))
        assertTrue(preferences.getBoolean("watch_type_digital", false) && preferences.getInt("size", 0) == 2)
    }

    @Test
    fun asksThePhoneForInfoDialogOrSaysNotConnected() {
        pairPhone(connected = true, hasApp = true)
        sendFace(service, listOf(image {}), mapOf())
        // With a connected phone that has the app, the service sends "info dialog"; with no phone
        // it shows the toast instead.
        assertTrue(waitUntil { PairedPhone.messages == listOf("info dialog") })
        pairPhone(connected = false, hasApp = false)
        sendFace(service, listOf(image {}), mapOf())
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Wear OS Watch not connected" })
    }

    @Test
    fun messagesUpdateShortcutsComplicationsAndLoading() {
        service.onMessageReceived(MessageEvent("/message_path", "toggleShort_true_5_6_7_8".toByteArray()))
        service.onMessageReceived(MessageEvent("/message_path", "toggleCom_true_1_2_3".toByteArray()))
        service.onMessageReceived(MessageEvent("/panda_wear_start_loading", ByteArray(0)))
        service.onMessageReceived(MessageEvent("/panda_wear_stop_loading", ByteArray(0)))
        assertTrue(preferences.getBoolean("toggle_button_status", false) && preferences.getBoolean("toggle_button_complication_status", false))
        // toggleShort fills tl, tr, bl and br with 5 to 8, and toggleCom fills l, r and c with 1
        // to 3.
        assertEquals(listOf(5, 6, 7, 8, 1, 2, 3), listOf("tl", "tr", "bl", "br", "l", "r", "c").map { preferences.getInt(it + "_position", 0) })
        assertTrue(waitUntil { changes.size == 4 })
        // Both toggles broadcast with from set to "complication", which makes the watch face
        // reload without replying to the phone.
        assertEquals(listOf("complication", "complication"), changes.take(2).map { it.getStringExtra("from") })
        // The two defaults are opposite, so the result shows that start sent LOADING true with
        // STOPLOADING false, and stop sent both as true.
        assertEquals(listOf(true, false, true, true), changes.drop(2).flatMap { listOf(it.getBooleanExtra("LOADING", false), it.getBooleanExtra("STOPLOADING", true)) })
    }
}
