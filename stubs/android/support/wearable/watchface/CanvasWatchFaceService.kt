// Stand-in for the wearable support library's CanvasWatchFaceService: the Wear OS host that runs a
// watch face. The host here is a start or a test: it calls the engine's onCreate, onSurfaceChanged
// (the screen's size), onVisibilityChanged, onTimeTick, onTapCommand and onComplicationDataUpdate;
// invalidate() draws a frame into the screen bitmap.
package android.support.wearable.watchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.service.wallpaper.WallpaperService
import android.support.wearable.complications.ComplicationData
import android.view.SurfaceHolder

abstract class CanvasWatchFaceService : WallpaperService() {

    open inner class Engine : WallpaperService.Engine() {
        var screen: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            private set
        var activeComplicationIds = IntArray(0)
            private set

        override fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }

        fun invalidate() {
            onDraw(Canvas(screen), Rect(0, 0, screen.width, screen.height))
        }

        fun setActiveComplications(vararg complicationIds: Int) {
            activeComplicationIds = complicationIds
        }

        open fun onDraw(canvas: Canvas, bounds: Rect) {}

        open fun onTimeTick() {}

        open fun onTapCommand(tapType: Int, x: Int, y: Int, eventTime: Long) {}

        open fun onComplicationDataUpdate(complicationId: Int, complicationData: ComplicationData) {}
    }

    companion object {
        const val TAP_TYPE_TAP = 2
    }
}
