/*
 * Turns a window of samples and their times into a vertex buffer and draws it as one GL line
 * strip. setChartData stores the arrays and the range, then recomputes the vertices and rebuilds
 * the buffer. setResolution supplies the viewport size used by draw. The newest sample sits at the
 * right edge, and older ones lie further left by their time gap.
 */
package com.prisavio.deepmedimeasure.opengl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.min

class SignalPPGChart(private val mLen: Int) {
    /**
     * The visible horizontal span in chartTime units. For example, mLen 100 gives 3300.
     */
    private val chartLength: Float = mLen * 33F
    private lateinit var vertexBuffer: FloatBuffer

    /**
     * Starts as one vertex at the origin and is left unchanged while either array is empty.
     */
    private var vertices: FloatArray = FloatArray(3)
    private var chartData: FloatArray = FloatArray(0)
    private var chartTime: FloatArray = FloatArray(0)

    private var width = 0
    private var height = 0
    private var gMinValue = 0F
    private var gMaxValue = 0F

    init {
        drawRealtimeChart()
        vertexGenerate()
    }

    private fun drawRealtimeChart() {
        if (chartData.isNotEmpty() && chartTime.isNotEmpty()) {

            // If the two arrays differ in size, only the indices present in both are used.
            val arrayLength = min(chartData.size, chartTime.size)

            val arrayData = ArrayList<Float>()
            val arrayTime = ArrayList<Float>()
            for (i in 0 until arrayLength) {
                arrayData.add(chartData[i])
                arrayTime.add(chartTime[i])
            }

            vertices = FloatArray(arrayLength * 3)
            for (i in 0 until vertices.size / 3) {
                // The last time maps to x = 1, and a time chartLength earlier maps to -1. With a
                // span of 3300, a point 1650 before the last gives 2*1650/3300 - 1 = 0.
                vertices[i * 3] = 2 * (chartLength - arrayTime.last() + arrayTime[i]) / chartLength - 1
                // Maps gMinValue to -1 and gMaxValue to 1 linearly.
                vertices[i * 3 + 1] = 2 * ((arrayData[i] - gMinValue) / (gMaxValue - gMinValue) - 0.5f)
                vertices[i * 3 + 2] = 0F
            }
        }
    }

    fun setChartData(chartData: FloatArray, chartTime: FloatArray, gMaxValue: Float, gMinValue: Float) {
        this.chartData = chartData
        this.chartTime = chartTime
        this.gMaxValue = gMaxValue
        this.gMinValue = gMinValue
        drawRealtimeChart()
        vertexGenerate()
    }

    private fun vertexGenerate() {
        // A direct buffer with 4 bytes per float in native order, as GL client arrays need. The
        // position is reset to 0 so glVertexPointer starts at the first vertex.
        val vbb = ByteBuffer.allocateDirect(vertices.size * 4)
        vbb.order(ByteOrder.nativeOrder())
        vertexBuffer = vbb.asFloatBuffer()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
    }

    fun setResolution(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
    /*
    * SignalPPGChart
    * Vertex Array >>> GL_LINE_STRIP
    * */
    fun draw(gl: GL10, lineColor: FloatArray, backgoundColor: FloatArray) {
        gl.glViewport(0, 0, width, height)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glColor4f(lineColor[0], lineColor[1], lineColor[2], lineColor[3])
        // Only sets the color for the renderer's next glClear and clears nothing itself.
        gl.glClearColor(backgoundColor[0], backgoundColor[1], backgoundColor[2], backgoundColor[3])
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        gl.glPointSize(6.0f)
        gl.glLineWidth(6.0f)
        // Each vertex is three floats, so the count is vertices.size / 3.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertices.size / 3)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }
}
