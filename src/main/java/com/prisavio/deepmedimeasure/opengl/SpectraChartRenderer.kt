/*
 * Draws one line chart of a float array with OpenGL ES 1.x. Another thread writes chartData,
 * gMaxValue and gMinValue, and each onDrawFrame hands the current surface size, that data and both
 * colors to SignalSpectraChart, which does the drawing. onSurfaceCreated must run before the first
 * frame because it allocates chartData as mLen zeros. The two colors are RGBA floats in 0..1 that
 * the setters fill from color strings.
 */
package com.prisavio.deepmedimeasure.opengl

import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.opengl.GLU
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class SpectraChartRenderer(context: Context, private val mLen: Int) : GLSurfaceView.Renderer {

    private val spectraChart = SignalSpectraChart(mLen)

    // color for the spectrum line chart
    private var lineColorSpectra = floatArrayOf(0.3f, 0.3f, 0.3f, 0.6f)
    private var backgoundColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)

    internal var context : Context = context

    /**
     * Volatile because the surface view's scheduler thread replaces the array while the GL thread
     * reads it; until then it is the zero array from onSurfaceCreated.
     */
    @Volatile
    lateinit var chartData : FloatArray

    @Volatile
    var gMaxValue: Float = 0.0f

    @Volatile
    var gMinValue: Float = 0.0f

    private var width = 0
    private var height = 0

    override fun onDrawFrame(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glLoadIdentity()
        gl.glTranslatef(0.0f, 0.0f, 0.0f)
        // Size and data are pushed on every frame, so a resize or a new array appears on the next
        // render with no other call.
        spectraChart.setResolution(width, height)
        spectraChart.setChartData(chartData, gMaxValue, gMinValue)
        spectraChart.draw(gl, lineColorSpectra, backgoundColor)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        this.width = width
        this.height = height
        // avoid a zero-height viewport
        var hVal = height
        if (height == 0) hVal = 1
        gl.glViewport(0, 0, width, hVal)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        GLU.gluPerspective(gl, 45.0f, 1.0f, 0f, 0f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        chartData = FloatArray(mLen)
    }

    /**
     * Example: "#80FF0000" gives alpha 128 and red 255, so the array becomes 1.0, 0.0, 0.0 and
     * about 0.502; the array is changed in place, not replaced.
     */
    fun setLineColorSpectra(argb: String) {
        val colorBase = Color.parseColor(argb)
        lineColorSpectra[0] = Color.red(colorBase) / 255f
        lineColorSpectra[1] = Color.green(colorBase) / 255f
        lineColorSpectra[2] = Color.blue(colorBase) / 255f
        lineColorSpectra[3] = Color.alpha(colorBase) / 255f
    }

    fun setBackgroundColor(argb: String) {
        val colorBase = Color.parseColor(argb)
        backgoundColor[0] = Color.red(colorBase) / 255f
        backgoundColor[1] = Color.green(colorBase) / 255f
        backgoundColor[2] = Color.blue(colorBase) / 255f
        backgoundColor[3] = Color.alpha(colorBase) / 255f
    }
}
