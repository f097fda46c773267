/*
 * Checks how AutoFitSurfaceView measures itself against a set aspect ratio, that it rejects
 * non-positive ratios, and the circular clip path it builds on each draw.
 */
package com.prisavio.deepmedimeasure

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View.MeasureSpec
import com.prisavio.deepmedimeasure.camera.AutoFitSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoFitSurfaceViewTest {

    private val view = AutoFitSurfaceView(RuntimeEnvironment.getApplication())

    /**
     * Both sizes are passed as EXACTLY, so the result shows only what the view's own ratio logic
     * changes.
     */
    private fun measure(width: Int, height: Int): Pair<Int, Int> {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        return view.measuredWidth to view.measuredHeight
    }

    @Test
    fun measuresToTheRatioInPortraitAndLandscape() {
        assertEquals("no ratio yet", 1080 to 1920, measure(1080, 1920))
        view.setAspectRatio(4, 3)
        // With 4:3 the longer side stays and the other follows the ratio, even past the given
        // size. Portrait 1920 high gives 1920*3/4 = 1440 wide, and landscape 1920 wide gives 1440
        // high.
        assertEquals(1440 to 1920, measure(1080, 1920))
        assertEquals(1920 to 1440, measure(1920, 1080))
    }

    @Test
    fun refusesZeroOrNegativeSizes() {
        assertThrows(IllegalArgumentException::class.java) { view.setAspectRatio(0, 3) }
        assertThrows(IllegalArgumentException::class.java) { view.setAspectRatio(4, -3) }
    }

    @Test
    fun clipsToACircleOnTheLongerHalfSide() {
        view.layout(0, 0, 100, 60)
        view.draw(Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)))
        val bounds = RectF()
        view.circ.computeBounds(bounds, true)
        // A 100 by 60 view gives a circle centred at (50, 30) with radius 50, half the longer
        // side, so the bounds run from -20 to 80 vertically.
        assertEquals(RectF(0f, -20f, 100f, 80f), bounds)

        view.layout(0, 0, 50, 30)
        view.draw(Canvas(Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888)))
        view.circ.computeBounds(bounds, true)
        // Only the 50 by 30 frame's circle is expected, so the path is reset on each draw rather
        // than added to.
        assertEquals("only this frame's circle", RectF(0f, -10f, 50f, 40f), bounds)
    }
}
