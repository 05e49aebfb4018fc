/*
 * Maps the four corners of the watch face to app shortcuts. Corner assignments load from private
 * shared preferences, touch areas are registered by key, and a chosen shortcut is launched as a
 * main-activity intent in a new task, with a toast when launching fails.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import welletia.redpandaonmywatch.giantpandabearwatchface.toast

import welletia.redpandaonmywatch.giantpandabearwatchface.R

/**
 * The constructor's context is stored and used for preferences and launching.
 */
class CutePandaAppShortCut (context: Context) {
    /**
     * Keyed by each area's mKeyValue, so adding an area with an existing key replaces the earlier
     * one.
     */
    private var mInteractiveAreas: HashMap<String, CutePandaCheckInteractiveArea> = HashMap()
    private var mScale: Float = 0.toFloat()
    private var mType: Int = 0
    lateinit var mShortcutTLeft: CutePandaCheckInteractiveArea
    lateinit var mShortcutTRight: CutePandaCheckInteractiveArea
    lateinit var mShortcutBLeft: CutePandaCheckInteractiveArea
    lateinit var mShortcutBRight: CutePandaCheckInteractiveArea
    private var mIsRound: Boolean = false
    /**
     * These defaults match the getInt fallbacks, so an empty preference file gives corners 1 to 4.
     */
    var topLeft = 1
    var topRight =2
    var bottomLeft = 3
    var bottomRight =4

    private lateinit var context: Context
    lateinit var sharedPreferences: SharedPreferences

    init {
        mShortcutTLeft = CutePandaCheckInteractiveArea(context, "SHORTCUT_TLEFT")
        mShortcutTRight = CutePandaCheckInteractiveArea(context, "SHORTCUT_TRIGHT")
        mShortcutBLeft = CutePandaCheckInteractiveArea(context, "SHORTCUT_BLEFT")
        mShortcutBRight = CutePandaCheckInteractiveArea(context, "SHORTCUT_BRIGHT")
        this.context = context
        // Must be assigned before getCurrentValue runs, since a lateinit read before assignment
        // throws.
        sharedPreferences = context.getSharedPreferences(context.resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        sharedPreferences.edit()
        getCurrentValue()
        // The four keys differ, so the map ends up with four entries.
        addShortcutInteractiveArea(mShortcutBLeft)
        addShortcutInteractiveArea(mShortcutBRight)
        addShortcutInteractiveArea(mShortcutTRight)
        addShortcutInteractiveArea(mShortcutTLeft)
    }

    public fun addShortcutInteractiveArea(interactiveTouchArea: CutePandaCheckInteractiveArea) {
        mInteractiveAreas[interactiveTouchArea.mKeyValue] = interactiveTouchArea
    }

    fun executeShortcut(packageName: String?, className: String?) {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        // A null name throws here, outside the try, so no toast is shown for it.
        intent.component = ComponentName(packageName!!, className!!)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as no matching activity, becomes a toast instead
        // of a crash.
        try {
            context!!.startActivity(intent)
        } catch (e: Exception) {
            toast(context!!, "app not installed")
        }

    }

    /**
     * Overwrites the corner fields with saved values, falling back to 1, 2, 3 and 4.
     */
    fun getCurrentValue(){
        topLeft  = sharedPreferences.getInt("tl_position", 1)
        topRight  = sharedPreferences.getInt("tr_position", 2)
        bottomLeft  = sharedPreferences.getInt("bl_position", 3)
        bottomRight  = sharedPreferences.getInt("br_position", 4)
     }

    // Display label for a shortcut type; the leading spaces center it on the face
    fun getShortCutType(type:Int):String{
       // Types outside 1 to 10, for example 0 or 11, give an empty label.
       return when(type){
            1-> "     ALARM"
            2-> "   CALENDAR"
            3-> " FIND.PHONE"
            4-> "     FLASH"
            5-> "     G.MAPS"
            6-> "     G.PLAY"
            7-> "   SETTINGS"
            8-> "  STOPWATCH"
            9-> "     TIMER"
            10-> " TRANSLATE"
            else-> ""
        }
    }

}
