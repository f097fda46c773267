/*
 * Drives the two chart views and the camera view through their GL renderers, using RecordingGL,
 * which logs every GL10 call with its arguments. The tests therefore assert on the calls made, not
 * on pixels. Each test pulls the renderer out by reflection and calls onSurfaceCreated and
 * onSurfaceChanged as a GL thread would. It then feeds data through the view's public setters and
 * calls onDrawFrame. assertStrip reads only the last glDrawArrays and glVertexPointer calls, so it
 * checks the most recent frame.
 */
package com.prisavio.deepmedimeasure

import android.graphics.Bitmap
import android.graphics.Color
import android.view.TextureView
import com.prisavio.deepmedimeasure.camview.PrisaVioBTChartView
import com.prisavio.deepmedimeasure.camview.PrisaVioCamView
import com.prisavio.deepmedimeasure.camview.PrisaVioRTChartView
import com.prisavio.deepmedimeasure.opengl.RealtimeChartRenderer
import com.prisavio.deepmedimeasure.opengl.SpectraChartRenderer
import com.prisavio.deepmedimeasure.opengl.TextureRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class GLViewsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val gl = RecordingGL()

    /**
     * Vertices are x, y, z triples, hence the vertex count is size / 3. Floats are compared within
     * 1e-5.
     */
    private fun assertStrip(expected: List<Float>) {
        assertEquals(listOf(GL10.GL_LINE_STRIP, 0, expected.size / 3), gl.args("glDrawArrays"))
        expected.zip(gl.vertices()).forEach { (e, a) -> assertEquals(e, a, 1e-5f) }
    }

    @Test
    fun theRealtimeChartDrawsTheLastSamplesScaledToTheirRange() {
        val chart = PrisaVioRTChartView(context)
        chart.lineColor("#FF0000")
        chart.backgroundColor("#8000FF00")
        chart.viewLength(4)
        val renderer = ReflectionHelpers.getField<RealtimeChartRenderer>(ReflectionHelpers.getField(chart, "glChartView"), "chartRenderer")
        renderer.onSurfaceCreated(gl.gl, gl.config)
        renderer.onSurfaceChanged(gl.gl, 300, 200)
        // Camera timestamps are in microseconds, 33 ms apart; the first only sets the origin.
        floatArrayOf(0f, 1f, 3f, 2f, 5f).forEachIndexed { i, v -> chart.setChartData(v, i * 33_000L) }
        chart.chartDraw()
        renderer.onDrawFrame(gl.gl)
        // The strip holds 3, 2 and 5, spread over x from 0 to 1. Their y values are scaled by the
        // minimum 2 and maximum 5, so 3 maps to 2 * (3 - 2) / 3 - 1 = -1/3.
        assertStrip(listOf(0f, -1f / 3, 0f, 0.5f, -1f, 0f, 1f, 1f, 0f))
        assertEquals(listOf(1f, 0f, 0f, 1f), gl.args("glColor4f"))
        // "#8000FF00" is ARGB, so alpha 0x80 becomes 128 / 255, and the colour arrives in red,
        // green, blue, alpha order.
        assertEquals(listOf(0f, 1f, 0f, 128 / 255f), gl.args("glClearColor"))
        assertEquals(listOf(0, 0, 300, 200), gl.args("glViewport"))

        // After a release, the three new samples give a two-point strip of 1 and 4, scaled to -1
        // and 1.
        chart.releaseChartData()
        floatArrayOf(9f, 1f, 4f).forEachIndexed { i, v -> chart.setChartData(v, 1_000_000L + i * 66_000L) }
        renderer.onDrawFrame(gl.gl)
        assertStrip(listOf(0f, -1f, 0f, 1f, 1f, 0f))
        chart.chartShutdown()
    }

    @Test
    fun theSpectrumChartDrawsTheWholeSpectrum() {
        val chart = PrisaVioBTChartView(context)
        chart.lineColor("#0000FF")
        chart.viewLength(4)
        val renderer = ReflectionHelpers.getField<SpectraChartRenderer>(ReflectionHelpers.getField(chart, "glChartView"), "chartRenderer")
        renderer.onSurfaceCreated(gl.gl, gl.config)
        renderer.onSurfaceChanged(gl.gl, 300, 200)
        val spectrum = floatArrayOf(1f, 3f, 2f, 5f)
        chart.setChartData(spectrum)
        val deadline = System.currentTimeMillis() + 2000
        // setChartData reaches the renderer asynchronously. The test waits up to two seconds for
        // that very array to arrive before shutting the chart down and drawing.
        while (renderer.chartData !== spectrum && System.currentTimeMillis() < deadline) Thread.yield()
        chart.chartShutdown()
        renderer.onDrawFrame(gl.gl)
        val draw = gl.calls.indexOfLast { it.first == "glDrawArrays" }
        val lastFrame = gl.calls.subList(gl.calls.indexOfLast { it.first == "glClear" }, draw)
        assertEquals("the strip is drawn from this frame's vertices", listOf("glEnableClientState", "glVertexPointer"),
            lastFrame.map { it.first }.filter { it == "glVertexPointer" || it.endsWith("ClientState") })
        // All four values are drawn at x from -0.5 to 1 in steps of 0.5. y spans the minimum 1 to
        // the maximum 5, so 3 maps to 0 and 2 maps to -0.5.
        assertStrip(listOf(-0.5f, -1f, 0f, 0f, 0f, 0f, 0.5f, -0.5f, 0f, 1f, 1f, 0f))
        assertEquals(listOf(0f, 0f, 1f, 1f), gl.args("glColor4f"))
    }

    @Test
    fun theCameraViewShowsBitmapsThroughTheTextureRenderer() {
        val view = PrisaVioCamView(context)
        // init returns the view it was given. The main camera mode adds the texture view, kept at
        // 1 by 1, before the linear view. The sub camera mode leaves only the linear view.
        assertSame(view, PrisaVioCamView.init(view, PrisaVioCamView.DEEPMDEI_MAINCAMERA))
        assertEquals(listOf<Any>(view.textureView, view.linearView), (0 until view.childCount).map { view.getChildAt(it) })
        assertEquals(1 to 1, view.textureView.layoutParams.let { it.width to it.height })
        PrisaVioCamView.init(view, PrisaVioCamView.PRISAVIO_SUBCAMERA)
        assertEquals(listOf<Any>(view.linearView), (0 until view.childCount).map { view.getChildAt(it) })

        val renderer = ReflectionHelpers.getField<TextureRenderer>(view, "textureRenderer")
        renderer.onSurfaceCreated(gl.gl, gl.config)
        renderer.onSurfaceChanged(gl.gl, 640, 360)
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.rgb(10, 20, 30))
        bitmap.setPixel(1, 0, Color.argb(128, 200, 100, 50))
        view.setDispImg(bitmap)
        renderer.onDrawFrame(gl.gl)
        // In glTexImage2D the width and height are arguments 3 and 4, and the pixel buffer is
        // argument 8. The bytes are RGBA in pixel order, and the second pixel keeps its colour
        // values with alpha 128.
        val upload = gl.args("glTexImage2D")
        assertEquals(listOf(2, 1), upload.subList(3, 5))
        val pixels = ByteArray(8).also { (upload[8] as ByteBuffer).duplicate().get(it) }
        assertEquals(listOf(10, 20, 30, 255, 200, 100, 50, 128), pixels.map { it.toInt() and 0xFF })
        // 7 is the name RecordingGL hands out from glGenTextures. The image fills the screen as a
        // four-vertex triangle strip from -1 to 1.
        assertEquals(listOf(GL10.GL_TEXTURE_2D, 7), gl.args("glBindTexture"))
        assertEquals(listOf(GL10.GL_TRIANGLE_STRIP, 0, 4), gl.args("glDrawArrays"))
        assertEquals(listOf(-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f), gl.vertices())

        gl.calls.clear()
        // A null image uploads nothing on the next frame.
        view.setDispImg(null)
        renderer.onDrawFrame(gl.gl)
        assertFalse(gl.calls.any { it.first == "glTexImage2D" })
    }
}
