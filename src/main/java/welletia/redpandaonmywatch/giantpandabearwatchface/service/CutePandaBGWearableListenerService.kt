/*
 * Receives watch face settings from the paired device through the Wearable Data Layer and stores
 * them in the app's shared preferences. Data items at "/pandamedata" carry settings and a numbered
 * list of image assets. Each asset goes through loadByteArrayFromAsset, which writes it under a
 * digital or analog folder in internal storage and saves its path by position. Messages carry
 * shortcut or complication layouts and loading start/stop signals, and each recognized path ends
 * in a local "$packageName.BG_CHANGE" broadcast. Every callback writes through the editor created
 * in onCreate, so onCreate must run first.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.data.DataBufferIterator
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageApi
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.google.android.gms.wearable.internal.zzfg

import welletia.redpandaonmywatch.giantpandabearwatchface.CutePandaWatchFace
import welletia.redpandaonmywatch.giantpandabearwatchface.R
import welletia.redpandaonmywatch.giantpandabearwatchface.log
import welletia.redpandaonmywatch.giantpandabearwatchface.toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import org.apache.commons.io.FileUtils

/**
 * Its callbacks share one SharedPreferences editor and the newest data-item timestamp seen, both
 * held as fields for the service's lifetime.
 */
class CutePandaBGWearableListenerService : WearableListenerService() {

    /**
     * Stays null until onCreate assigns it; every write uses editor!!, so a callback arriving
     * before onCreate would throw.
     */
    var editor: SharedPreferences.Editor? = null
    /**
     * Only moves forward: onDataChanged raises it when an item's "time" is equal or newer, and it
     * is persisted as "time_stamp".
     */
    var latestTimestamp: Long = 0
    /**
     * Message paths compared against messageEvent.path in onMessageReceived to raise or end the
     * loading state.
     */
    val START_LOADING_PATH = "/panda_wear_start_loading"
    val STOP_LOADING_PATH = "/panda_wear_stop_loading"
    /**
     * A field rather than a local, but the analog branch of onDataChanged always reassigns it
     * before it is stored.
     */
    var colorcomplication: String = "#FFBDBE"

    /**
     * Copies one asset into a file and records its path under the preference key pos.toString();
     * for example, pos 2 stores the path under key "2".
     */
    fun loadByteArrayFromAsset(asset: Asset?, assetkey: String, pos: Int, isDigital: Boolean) {
        var fdForAssetResponse: DataClient.GetFdForAssetResponse = if (asset == null) {
            log(this, "common", "loadByteArrayFromAsset - asset null")
            throw IllegalArgumentException("Asset must be non-null")
        } else {
            // Tasks.await blocks the calling thread until the data client returns a descriptor for
            // the asset.
            Tasks.await(Wearable.getDataClient(this).getFdForAsset(asset))
        }
        val `is`: InputStream = fdForAssetResponse.getInputStream()
        val byteout = ByteArrayOutputStream()
        // Reads in 4096-byte chunks until read returns -1; each write uses currentBytesRead so a
        // short final chunk copies no stale bytes.
        val buff = ByteArray(4096) //size may be more or less
        var currentBytesRead: Int
        while ((`is`.read(buff).also { currentBytesRead = it }) != -1) {
            byteout.write(buff, 0, currentBytesRead)
        }
        `is`.close()
        var outp: FileOutputStream? = null
        // The asset key becomes the file name, so the same key on a later sync replaces the
        // earlier file.
        val filepath: String = if (isDigital) filesDir.absolutePath + "/digital data/" + assetkey
        else filesDir.absolutePath + "/analog data/" + assetkey
        val file = File(filepath)
        val baseDir = File(filesDir.absolutePath + if (isDigital) "/digital data" else "/analog data")
        // The canonical path resolves segments such as "..": a key "../x" lands outside the data
        // folder and the method returns, with nothing written and no preference saved.
        if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            log(this, "common", "loadByteArrayFromAsset - asset key outside data folder :: $assetkey")
            return
        }
        val data: ByteArray = byteout.toByteArray()
        val length = data.size
        try {
            // FileUtils.openOutputStream creates missing parent folders, so the first save makes
            // "digital data" or "analog data".
            outp = FileUtils.openOutputStream(file)
            outp.write(data, 0, length)
            outp.close()
        } finally {
            if (outp != null) {
                try {
                    outp.close()
                } catch (ignored: IOException) {
                }
            }
        }
        log(this, "common", "CutePandaBGWearableListenerService - loadByteArrayFromAsset - saved :: $assetkey")
        // Runs only after the bytes are written, so a stored path always names a file this method
        // saved.
        editor!!.putString(pos.toString(), filepath).apply()
    }

    override fun onCreate() {
        super.onCreate()
        // The preference file name is the app_name string resource; the watch face must open the
        // same name to read these values.
        val SHARED_PREF_KEY = this.resources.getString(R.string.app_name)
        val preferences: SharedPreferences = this.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)!!
        editor = preferences.edit()
        log(this, "common", "CutePandaBGWearableListenerService - onCreate")
    }

    /**
     * Handles data syncs and persists the settings, then announces the change and checks whether
     * the watch face service is running.
     */
    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        // These are overwritten by each matching event, so with several events the last one's
        // values are persisted.
        var size = 0
        var isDigital = false
        var is24Hour = true
        var offsettimehour = 0
        var offsettimeminute = 13
        var offsettimesecond = 30
        var jsonstring = ""
        var shortcuts = ""
        var shortcut: List<String>

        val events = mutableListOf<DataEvent>()
        val eventIterator = DataBufferIterator(dataEventBuffer)
        while (eventIterator.hasNext()) {
            val event = eventIterator.next()
            // Only changed items on "/pandamedata" are handled; deletions and other paths are
            // skipped.
            if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == "/pandamedata") {
                events.add(event)
            }
        }

        for (e in events) {
            val dataMapItem = DataMapItem.fromDataItem(e.dataItem)
            isDigital = dataMapItem.dataMap.getBoolean("type")
            is24Hour = dataMapItem.dataMap.getBoolean("is24Hour")
            jsonstring = dataMapItem.dataMap.getString("jsonString", "")
            shortcuts = dataMapItem.dataMap.getString("shortcutString", "")
            // Fields are joined by "_", e.g. "toggleCom_true_1_2" stores the status true,
            // l_position 1 and r_position 2.
            val complicationStrings: List<String> = dataMapItem.dataMap.getString("complicationString", "").split("_")
            shortcut = shortcuts.split("_")
            // Shortcut fields in order, e.g. "toggleShort_true_1_2_3_4" maps to the status, then
            // tl, tr, bl and br positions 1 to 4.
            if (shortcut[0] == "toggleShort") {
                editor!!.putBoolean("toggle_button_status", shortcut[1].toBoolean()).apply()
                editor!!.putInt("tl_position", shortcut[2].toInt()).apply()
                editor!!.putInt("tr_position", shortcut[3].toInt()).apply()
                editor!!.putInt("bl_position", shortcut[4].toInt()).apply()
                editor!!.putInt("br_position", shortcut[5].toInt()).apply()
            }
            if (complicationStrings[0] == "toggleCom") {
                editor!!.putBoolean("toggle_button_complication_status", complicationStrings[1].toBoolean()).apply()
                editor!!.putInt("l_position", complicationStrings[2].toInt()).apply()
                editor!!.putInt("r_position", complicationStrings[3].toInt()).apply()
            }
            log(this, "common", "jsonString  :: $jsonstring")
            if (isDigital) {
                size = dataMapItem.dataMap.getInt("size")
                log(this, "common", "size  :: $size")
                // Entry "$i" holds the asset key for slot i, and that same key names the asset
                // itself in the data map.
                for (i in 0 until size) {
                    log(this, "common", "i  :: $i")
                    val key = dataMapItem.dataMap.getString("$i")
                    log(this, "common", "assetKey  :: $key")
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset(key!!), key, i, isDigital)
                }
            } else {
                size = dataMapItem.dataMap.getInt("size")
                log(this, "common", "size  :: $size")
                offsettimehour = dataMapItem.dataMap.getInt("hour_offset")
                offsettimeminute = dataMapItem.dataMap.getInt("minute_offset")
                offsettimesecond = dataMapItem.dataMap.getInt("second_offset")
                // The analog default "#eec869" applies when the item has no "complication_color".
                colorcomplication = dataMapItem.dataMap.getString("complication_color", "#eec869")
                for (i in 0 until size) {
                    log(this, "common", "i  :: $i")
                    val key = dataMapItem.dataMap.getString("$i")
                    log(this, "common", "assetKey  :: $key")
                    loadByteArrayFromAsset(dataMapItem.dataMap.getAsset(key!!), key, i, isDigital)
                }
            }
            val timestamp = dataMapItem.dataMap.getLong("time")
            // Using >= means an item with the same time still counts as the latest.
            if (timestamp >= latestTimestamp) {
                latestTimestamp = timestamp
                log(this, "common", "CutePandaBGWearableListenerService - onDataChanged - timestamp :: $timestamp")
            }
        }

        // Nothing is written when no event matched, but the broadcast below still goes out.
        if (events.isNotEmpty()) {
            editor!!.putBoolean("watch_type_digital", isDigital).apply()
            editor!!.putBoolean("is24Hour", is24Hour).apply()
            if (isDigital) {
                editor!!.putInt("size", size).apply()
                editor!!.putString("jsonString", jsonstring).apply()
            } else {
                editor!!.putInt("size", size).apply()
                editor!!.putInt("share_hour_offset", offsettimehour).apply()
                editor!!.putInt("share_minute_offset", offsettimeminute).apply()
                editor!!.putInt("share_second_offset", offsettimesecond).apply()
                editor!!.putString("share_complicaion_color", colorcomplication).apply()
            }
            editor!!.putLong("time_stamp", latestTimestamp).apply()
            // Cleared here because a full sync replaces any shortcut-only update that
            // onMessageReceived flagged.
            editor!!.putBoolean("only_shortcut", false).apply()
        }

        // Sent on every call, even when no event matched.
        val broadcastIntent = Intent("$packageName.BG_CHANGE")
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        log(this, "common", "CutePandaBGWearableListenerService - onDataChanged")
        var isActive = false
        //Check if the watch face service is running
        val serviceComponent = ComponentName(this, CutePandaWatchFace::class.java)
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service, so the comparison sees the watch face
        // service wherever it sits in the list.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceComponent == service.service) {
                isActive = true
                break
            }
        }
        log(this, "common", "CutePandaBGWearableListenerService - active service $isActive")
        if (!isActive) {
            val googleApiClient = GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build()

            // blockingConnect and await both block, so this work runs on a new thread and not on
            // the caller's.
            Thread {
                googleApiClient.blockingConnect()
                // Only the first connected node receives the "info dialog" message; any others are
                // ignored.
                val nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await().nodes
                if (nodes.isNotEmpty()) {
                    val sendMessageResult =
                        googleApiClient.enqueue(
                            zzfg(
                                googleApiClient,
                                nodes[0].id,
                                "info dialog".toByteArray()
                            )
                        ).await() as MessageApi.SendMessageResult
                    if (sendMessageResult.status.isSuccess) {
                        log(
                            this,
                            "common",
                            "getRunningServices received Message: {" + "info dialog" + "} sent to: " + nodes[0].displayName
                        )
                    } else {
                        // Log an error
                        log(
                            this,
                            "common",
                            "getRunningServices received ERROR: failed to send Message:"
                        )
                    }
                } else {
                    toast(this@CutePandaBGWearableListenerService, "Wear OS Watch not connected")
                }
                // Disconnects after both the send and the no-node case, so the client connected
                // above is released either way.
                googleApiClient.disconnect()
            }.start()
        }
    }

    /**
     * Applies layout messages and loading signals, then tells listeners through the same local
     * broadcast action used for data syncs.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        var shortcut: List<String>
        log(
            this,
            "common",
            "CutePandaBGWearableListenerService - onMessageReceived - Message path received on watch is " + messageEvent.getPath()
        )
        if (messageEvent.path == "/message_path") {
            // The payload is split on "_" like the shortcut strings in data items.
            val byteArrayToStr = String(messageEvent.data)
            log(this, "common", "CutePandaBGWearableListenerService - onMessageReceived - message $byteArrayToStr")
            shortcut = byteArrayToStr.split("_")
            if (shortcut[0] == "toggleShort") {
                // Marks the update as layout-only; onDataChanged resets it to false after a full
                // sync.
                editor!!.putBoolean("only_shortcut", true).apply()
                editor!!.putBoolean("toggle_button_status", shortcut[1].toBoolean()).apply()
                editor!!.putInt("tl_position", shortcut[2].toInt()).apply()
                editor!!.putInt("tr_position", shortcut[3].toInt()).apply()
                editor!!.putInt("bl_position", shortcut[4].toInt()).apply()
                editor!!.putInt("br_position", shortcut[5].toInt()).apply()
            }
            // The complication message has a third position, e.g. "toggleCom_true_1_2_3" stores l
            // 1, r 2 and c 3, which the data item form does not carry.
            if (shortcut[0] == "toggleCom") {
                editor!!.putBoolean("only_shortcut", true).apply()
                editor!!.putBoolean("toggle_button_complication_status", shortcut[1].toBoolean()).apply()
                editor!!.putInt("l_position", shortcut[2].toInt()).apply()
                editor!!.putInt("r_position", shortcut[3].toInt()).apply()
                editor!!.putInt("c_position", shortcut[4].toInt()).apply()
            }
            val broadcastIntent =  Intent("$packageName.BG_CHANGE")
            // Adds "from" = "complication" for both layout kinds, shortcut and complication alike.
            broadcastIntent.putExtra("from", "complication")
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        } else if (messageEvent.path == START_LOADING_PATH) {
            val broadcastIntent =  Intent("$packageName.BG_CHANGE")
            // Start sets LOADING true and STOPLOADING false; stop sets both true, so a receiver
            // must read STOPLOADING to tell them apart.
            broadcastIntent.putExtra("STOPLOADING", false)
            broadcastIntent.putExtra("LOADING", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        } else if (messageEvent.path == STOP_LOADING_PATH) {
            val broadcastIntent =  Intent("$packageName.BG_CHANGE")
            broadcastIntent.putExtra("LOADING", true)
            broadcastIntent.putExtra("STOPLOADING", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
