/*
 * Draws the panda watch face from settings and image paths that the listener service stores in
 * shared preferences, and reloads them on each BG_CHANGE broadcast. Each engine reads the
 * preferences in onCreate and decodes the stored layers in loadFace. On every onDraw it stacks
 * those layers over black, turning analog hands by handAngle or writing the digital time, then
 * adds corner shortcut labels and complication short text. While visible it redraws once a second
 * and follows time zone changes, and taps on the four corner areas open the app mapped in
 * SHORTCUT_APPS. Once a new face is loaded it reports back to the phone on a worker thread.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ProviderInfoRetriever
import android.support.wearable.watchface.CanvasWatchFaceService
import android.view.SurfaceHolder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable
import welletia.redpandaonmywatch.giantpandabearwatchface.shortcut.CutePandaAppShortCut
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

// The Wear OS app that each shortcut type (CutePandaAppShortCut.getShortCutType) opens: package, activity.
private val SHORTCUT_APPS = mapOf(
    1 to ("com.google.android.deskclock" to "com.google.android.deskclock.alarm.AlarmActivity"),
    2 to ("com.google.android.wearable.app" to "com.google.android.clockwork.home.calendar.AgendaActivity"),
    3 to ("com.google.android.wearable.app" to "com.google.android.clockwork.home.findphone.FindPhoneActivity"),
    4 to ("com.google.android.clockwork.flashlight" to "com.google.android.clockwork.flashlight.FlashlightActivity"),
    5 to ("com.google.android.apps.maps" to "com.google.android.maps.MapsActivity"),
    6 to ("com.android.vending" to "com.google.android.finsky.activities.MainActivity"),
    7 to ("com.google.android.apps.wearable.settings" to "com.google.android.clockwork.settings.SettingsActivity"),
    8 to ("com.google.android.deskclock" to "com.google.android.deskclock.stopwatch.StopwatchActivity"),
    9 to ("com.google.android.deskclock" to "com.google.android.deskclock.timer.TimerActivity"),
    10 to ("com.google.android.apps.translate" to "com.google.android.apps.translate.TranslateActivity")
)

class CutePandaWatchFace : CanvasWatchFaceService() {

    // These slot ids go to setActiveComplications and ProviderInfoRetriever; onDraw puts id 0 on
    // the left half of the screen and any other id on the right half.
    val mLeftComplicationId = 0
    val mRightComplicationId = 1

    override fun onCreateEngine(): Engine = Engine()

    inner class Engine : CanvasWatchFaceService.Engine() {
        val mCalendar: Calendar = Calendar.getInstance()
        private val face = this@CutePandaWatchFace
        private lateinit var preferences: SharedPreferences
        private lateinit var shortCut: CutePandaAppShortCut
        private var images = listOf<Bitmap?>()
        private var loading = false
        private var visible = false
        private var corners = List(4) { PointF() }
        private val complications = HashMap<Int, ComplicationData>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val mTimeZoneReceiver = CutePandaWatchFaceEngineMTimeZoneReceiverClosure(this)
        private val mProviderInfoRetriever = ProviderInfoRetriever(face, Executors.newSingleThreadExecutor())
        private val mHandler = Handler(Looper.getMainLooper())
        // Invalidates, then posts itself again one second later, so a single run() starts a chain
        // that lasts until removeCallbacks in onVisibilityChanged(false); the visibility guard
        // keeps a second chain from starting.
        private val mSecondTick = object : Runnable {
            override fun run() {
                invalidate()
                mHandler.postDelayed(this, 1000)
            }
        }

        // BG_CHANGE from the listener service: loading state, new settings, or a new face to apply.
        private val mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the presence of LOADING is checked: STOPLOADING true clears loading, and an
                // absent or false STOPLOADING sets it, so a start message shows the ring and a
                // stop message hides it.
                if (intent.hasExtra("LOADING")) {
                    loading = !intent.getBooleanExtra("STOPLOADING", false)
                } else {
                    loadFace()
                    // Broadcasts that carry from, such as the complication toggles, reload without
                    // replying; the others send "applied" plus the stored time_stamp to the phone,
                    // so time_stamp 42 gives "applied 42".
                    if (!intent.hasExtra("from")) {
                        val client = GoogleApiClient.Builder(face).addApi(Wearable.API).build()
                        val reply = AtomicReference<String?>("applied " + preferences.getLong("time_stamp", 0))
                        // LocalBroadcastManager calls this receiver on the main thread, and the
                        // reply blocks on connect and await, so it runs on its own thread.
                        Thread(CutePandaAppliedFaceReply(client, reply)).start()
                    }
                }
                invalidate()
            }
        }

        override fun onCreate(holder: SurfaceHolder?) {
            super.onCreate(holder)
            // Must come before shortCut and loadFace, which read these preferences.
            preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
            shortCut = CutePandaAppShortCut(face)
            loadFace()
            LocalBroadcastManager.getInstance(face).registerReceiver(mMessageReceiver, IntentFilter("$packageName.BG_CHANGE"))
            mProviderInfoRetriever.init()
            mProviderInfoRetriever.retrieveProviderInfo(
                CutePandaWatchFaceEngineRetrieveInitialComplicationsDataClosure(face, this),
                ComponentName(face, CutePandaWatchFace::class.java),
                mLeftComplicationId, mRightComplicationId
            )
        }

        override fun onDestroy() {
            // If the engine is still visible, this stops the tick and unregisters the time zone
            // receiver; if it is already hidden, the guard returns early, so nothing is
            // unregistered twice.
            onVisibilityChanged(false)
            LocalBroadcastManager.getInstance(face).unregisterReceiver(mMessageReceiver)
            mProviderInfoRetriever.release()
            super.onDestroy()
        }

        private fun loadFace() {
            shortCut.getCurrentValue()
            // Builds one entry per index below size, decoding the path stored under "0", "1" and
            // so on. A missing key, or a file that BitmapFactory cannot decode, leaves null, which
            // onDraw skips, so indices stay aligned with handAngle's hands. A size of 0 gives no
            // layers.
            images = List(preferences.getInt("size", 0)) { i -> preferences.getString("$i", null)?.let(BitmapFactory::decodeFile) }
            if (preferences.getBoolean("toggle_button_complication_status", false)) {
                setActiveComplications(mLeftComplicationId, mRightComplicationId)
            } else {
                // The empty call clears both slots, so onDraw's loop over activeComplicationIds
                // draws nothing.
                setActiveComplications()
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Sizes follow a 300-pixel layout. On a 400 by 400 screen, scale is about 1.33 and the
            // corners are (100,100), (300,100), (100,300) and (300,300); each touch area starts 25
            // × 1.33 ≈ 33 pixels up and left of its corner, so the first starts at about (67,67).
            val scale = width / 300f
            corners = listOf(PointF(width * .25f, height * .25f), PointF(width * .75f, height * .25f),
                PointF(width * .25f, height * .75f), PointF(width * .75f, height * .75f))
            // corners, areas() and types() share the order top-left, top-right, bottom-left,
            // bottom-right, so index i names the same corner in all three.
            areas().forEachIndexed { i, area -> area.setTouchAreaPositions(corners[i].x - 25 * scale, corners[i].y - 25 * scale, scale) }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Skips a repeated call with the same state, so the receiver is never registered or
            // unregistered twice and only one tick chain runs.
            if (visible == this.visible) return
            this.visible = visible
            if (visible) {
                registerReceiver(mTimeZoneReceiver, IntentFilter(Intent.ACTION_TIMEZONE_CHANGED))
                // A zone change made while hidden is not received, so the zone is reset here,
                // before the immediate redraw.
                mCalendar.timeZone = TimeZone.getDefault()
                mSecondTick.run()
            } else {
                unregisterReceiver(mTimeZoneReceiver)
                mHandler.removeCallbacks(mSecondTick)
            }
        }

        override fun onTimeTick() {
            super.onTimeTick()
            invalidate()
        }

        override fun onTapCommand(tapType: Int, x: Int, y: Int, eventTime: Long) {
            // Only plain taps count, and only while shortcuts are on, which is the same setting
            // that draws their labels.
            if (tapType != TAP_TYPE_TAP || !preferences.getBoolean("toggle_button_status", false)) return
            areas().forEachIndexed { i, area ->
                val app = SHORTCUT_APPS[types()[i]]
                // A corner whose type has no entry in SHORTCUT_APPS does nothing; with types 1, 2,
                // 8 and 9, a tap at (100,100) on a 400 screen opens the alarm activity.
                if (app != null && area.contains(x.toFloat(), y.toFloat())) shortCut.executeShortcut(app.first, app.second)
            }
        }

        override fun onComplicationDataUpdate(complicationId: Int, complicationData: ComplicationData) {
            complications[complicationId] = complicationData
            invalidate()
        }

        private fun areas() = listOf(shortCut.mShortcutTLeft, shortCut.mShortcutTRight, shortCut.mShortcutBLeft, shortCut.mShortcutBRight)

        private fun types() = listOf(shortCut.topLeft, shortCut.topRight, shortCut.bottomLeft, shortCut.bottomRight)

        // Analog hands are drawn pointing at their offset time, so each turns by the time less that offset.
        private fun handAngle(image: Int): Float {
            // Calendar.HOUR runs from 0 to 11 and carries the minute fraction, so at 4:30 the hour
            // value is 4.5.
            val hour = mCalendar.get(Calendar.HOUR) + mCalendar.get(Calendar.MINUTE) / 60f
            val minute = mCalendar.get(Calendar.MINUTE) + mCalendar.get(Calendar.SECOND) / 60f
            // The layer index picks the hand: 1 is hours, 2 minutes and 3 seconds, while 0 and 4
            // upward stay still. At 3:15:45 with offsets 3, 15 and 45, every hand turns 0°; at
            // 4:30 with an hour offset of 3, the hour layer turns (4.5 − 3) × 30 = 45°.
            return when (image) {
                1 -> (hour - preferences.getInt("share_hour_offset", 0)) * 30f
                2 -> (minute - preferences.getInt("share_minute_offset", 0)) * 6f
                3 -> (mCalendar.get(Calendar.SECOND) - preferences.getInt("share_second_offset", 0)) * 6f
                else -> 0f
            }
        }

        override fun onDraw(canvas: Canvas, bounds: Rect) {
            // Refreshed each frame, so the hands, the digital text and the complication text all
            // show one instant.
            mCalendar.timeInMillis = System.currentTimeMillis()
            val cx = bounds.exactCenterX()
            val cy = bounds.exactCenterY()
            canvas.drawColor(Color.BLACK)
            paint.color = Color.WHITE
            // While loading, only a ring is drawn, with radius width/6 and stroke width/30, which
            // is 66.7 and 13.3 pixels on a 400 screen. The style goes back to FILL before
            // returning, because later frames draw with the same paint.
            if (loading) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = bounds.width() / 30f
                canvas.drawCircle(cx, cy, bounds.width() / 6f, paint)
                paint.style = Paint.Style.FILL
                return
            }
            val digital = preferences.getBoolean("watch_type_digital", false)
            images.forEachIndexed { i, image ->
                if (image == null) return@forEachIndexed
                canvas.save()
                // save and restore keep each rotation to its own layer; digital faces draw every
                // layer unrotated.
                if (!digital) canvas.rotate(handAngle(i), cx, cy)
                // Each layer is scaled to the full bounds, so a 100 by 100 image covers a 400 by
                // 400 screen.
                canvas.drawBitmap(image, null, bounds, paint)
                canvas.restore()
            }
            paint.textAlign = Paint.Align.CENTER
            if (digital) {
                paint.textSize = bounds.height() / 5f
                // is24Hour defaults to true; at 15:07 the two patterns give "15:07" and "3:07".
                val format = SimpleDateFormat(if (preferences.getBoolean("is24Hour", true)) "HH:mm" else "h:mm", Locale.getDefault())
                format.timeZone = mCalendar.timeZone
                // Moving the baseline down by a third of the text size brings the centred digits
                // to about the screen's centre line.
                canvas.drawText(format.format(mCalendar.time), cx, cy + paint.textSize / 3, paint)
            }
            paint.textSize = bounds.height() / 20f
            if (preferences.getBoolean("toggle_button_status", false)) {
                // Each label is getShortCutType's text for that corner's type, drawn at the corner
                // point at one twentieth of the height.
                types().forEachIndexed { i, type -> canvas.drawText(shortCut.getShortCutType(type), corners[i].x, corners[i].y, paint) }
            }
            if (preferences.getBoolean("toggle_button_complication_status", false)) {
                // Complication text has its own colour; the white set at the start of the next
                // frame restores the paint.
                paint.color = Color.parseColor(preferences.getString("share_complicaion_color", "#eec869"))
                for (id in activeComplicationIds) {
                    // A slot with no data or no short text is skipped.
                    val text = complications[id]?.shortText?.getTextAt(resources, mCalendar.timeInMillis) ?: continue
                    // The left slot sits at half the centre x and the other at one and a half
                    // times it: 100 and 300 on a 400 screen.
                    canvas.drawText(text.toString(), if (id == mLeftComplicationId) cx / 2 else cx * 1.5f, cy, paint)
                }
            }
        }
    }
}
