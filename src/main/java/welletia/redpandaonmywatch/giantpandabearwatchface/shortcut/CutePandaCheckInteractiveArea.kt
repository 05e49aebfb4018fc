/*
 * Holds one keyed, square touch region of the watch face and tests whether a touch point falls
 * inside it.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface.shortcut

import android.content.Context

class CutePandaCheckInteractiveArea (context: Context, keyValue: String) {
    private val mTPosX = -1f
    private val mTPosY = -1f
    private var mTAreaW: Float = 0.toFloat()
    private var mTAreaH: Float = 0.toFloat()
    private var mPX: Float = 0.toFloat()
    private var mPY: Float = 0.toFloat()
    var mKeyValue: String = ""
     init {
         mKeyValue = keyValue
    }

    fun setTouchAreaPositions(px: Float, py: Float, scale: Float) {
        mPX = px
        mPY = py
        // The position is the top-left corner; with scale 2 the area is 100 by 100, so from (10,
        // 10) it covers up to (110, 110), edges included.
        mTAreaW = 50f * scale
        mTAreaH = 50f * scale
    }

    // Whether the point lies inside the area that setTouchAreaPositions placed.
    fun contains(x: Float, y: Float): Boolean = x >= mPX && x <= mPX + mTAreaW && y >= mPY && y <= mPY + mTAreaH

}
