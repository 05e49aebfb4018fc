package welletia.redpandaonmywatch.giantpandabearwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PairedPhone
import com.google.android.gms.wearable.WearableListenerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

// The host's part for tests and the start: the paired phone, the main looper, face data from the phone.

fun pairPhone(connected: Boolean, hasApp: Boolean) {
    PairedPhone.nodes.clear()
    PairedPhone.nodesWithApp.clear()
    PairedPhone.messages.clear()
    PairedPhone.remoteIntents.clear()
    val phone = Node("phone-1", "Pixel")
    if (connected) PairedPhone.nodes.add(phone)
    if (hasApp) PairedPhone.nodesWithApp.add(phone)
}

// The watch face's engine, created, on a 400 by 400 screen and visible, as the Wear OS host does it.
fun startFace(): CutePandaWatchFace.Engine {
    val engine = Robolectric.buildService(CutePandaWatchFace::class.java).create().get().onCreateEngine()
    engine.onCreate(engine.surfaceHolder)
    engine.onSurfaceChanged(engine.surfaceHolder, 0, 400, 400)
    engine.onVisibilityChanged(true)
    return engine
}

// Runs the main looper until the condition holds, while worker threads finish.
fun waitUntil(condition: () -> Boolean): Boolean {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

// A 100 by 100 image: transparent, with what draw paints on it.
fun image(draw: (Canvas) -> Unit): Asset {
    val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    val png = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
    return Asset.createFromBytes(png.toByteArray())
}

// A /pandamedata event as the phone sends it, handed over on a worker thread as Play services does.
fun sendFace(service: WearableListenerService, images: List<Asset>, settings: Map<String, Any>, keys: List<String> = images.indices.map { "image$it.png" }) {
    val map = DataMap()
    settings.forEach { (key, value) ->
        when (value) {
            is Boolean -> map.putBoolean(key, value)
            is Int -> map.putInt(key, value)
            is Long -> map.putLong(key, value)
            else -> map.putString(key, value.toString())
        }
    }
    map.putInt("size", images.size)
    images.forEachIndexed { i, image ->
        map.putString("$i", keys[i])
        map.putAsset(keys[i], image)
    }
    val event = DataEvent(1, DataItem("/pandamedata", map))
    Thread { service.onDataChanged(DataEventBuffer(listOf(event))) }.apply { start() }.join()
}
