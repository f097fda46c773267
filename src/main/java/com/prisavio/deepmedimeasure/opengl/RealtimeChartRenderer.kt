/*
 * Draws one scrolling line chart on a GLSurfaceView through a SignalPPGChart. Other threads write
 * sample arrays, the value range and the colors. On each frame, onDrawFrame passes the latest of
 * these to the chart, which rebuilds its vertices and draws them. onSurfaceCreated must run before
 * the first frame, because it gives the lateinit arrays their empty starting value.
 */
package com.prisavio.deepmedimeasure.opengl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.opengl.GLU
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class RealtimeChartRenderer(@field:SuppressLint("StaticFieldLeak") internal var context: Context, mLen: Int) : GLSurfaceView.Renderer {

    /**
     * The writer assigns a whole new array on each update. Volatile makes that new reference
     * visible to the GL thread on its next frame.
     */
    @Volatile
    lateinit var chartData: FloatArray
    @Volatile
    lateinit var chartTime: FloatArray

    // chart line color & background color
    private var lineColorPPG = floatArrayOf(0.3f, 0.3f, 0.3f, 0.6f)
    private var backgoundColor = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    private val sinePPGChart = SignalPPGChart(mLen)
    @Volatile
    var gMinValue = 0F
    @Volatile
    var gMaxValue = 0F

    private var width = 0
    private var height = 0

    override fun onDrawFrame(gl: GL10) {
        // This clear uses the clear color set by the previous draw, so a new background color
        // first shows one frame after it is set.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glLoadIdentity()
        gl.glTranslatef(0.0f, 0.0f, 0.0f)

        sinePPGChart.setResolution(width, height)
        sinePPGChart.setChartData(chartData, chartTime, gMaxValue, gMinValue)
        sinePPGChart.draw(gl, lineColorPPG, backgoundColor)

    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {

        this.width = width
        this.height = height

        gl.glViewport(0, 0, width, if (height == 0) 1 else height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        GLU.gluPerspective(gl, 45.0f, 1.0f, 0.0f, 0.0f)

        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()

    }

    /**
     * Empty arrays let frames draw before any sample arrives. With empty input the chart keeps its
     * previous vertices.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        chartData = FloatArray(0)
        chartTime = FloatArray(0)
    }

    /**
     * Scales each 0..255 channel to 0..1. For "#80FF0000" this gives alpha 128/255 ≈ 0.50, red
     * 1.0, and green and blue 0. Color.parseColor throws IllegalArgumentException on a string it
     * cannot parse.
     */
    fun setLineColorPPG(argb: String) {
        val color_base = Color.parseColor(argb)
        lineColorPPG[0] = Color.red(color_base) / 255f
        lineColorPPG[1] = Color.green(color_base) / 255f
        lineColorPPG[2] = Color.blue(color_base) / 255f
        lineColorPPG[3] = Color.alpha(color_base) / 255f
    }

    fun setBackgroundColor(argb: String) {
        val color_base = Color.parseColor(argb)
        backgoundColor[0] = Color.red(color_base) / 255f
        backgoundColor[1] = Color.green(color_base) / 255f
        backgoundColor[2] = Color.blue(color_base) / 255f
        backgoundColor[3] = Color.alpha(color_base) / 255f
    }
}
