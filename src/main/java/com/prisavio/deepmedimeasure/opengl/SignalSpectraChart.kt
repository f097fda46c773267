/*
 * Draws a fixed number of values as one GL line strip, spaced evenly across the width.
 * setChartData stores the values and range, rewrites the same vertex array in place, and rebuilds
 * the direct buffer that draw hands to GL. setResolution supplies the viewport size.
 */
package com.prisavio.deepmedimeasure.opengl

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

class SignalSpectraChart(private val length: Int) {

    private lateinit var vertexBuffer: FloatBuffer

    /**
     * Sized once for length points. drawRealtimeChart reads length values, so chartData must hold
     * at least that many.
     */
    private var vertices: FloatArray = FloatArray(length * 3)
    private var chartData: FloatArray = FloatArray(length)

    private var width = 0
    private var height = 0
    private var gMinValue = 0F
    private var gMaxValue = 0F

    init {
        drawRealtimeChart()
        vertexGenerate()
    }

    private fun drawRealtimeChart() {
        if (chartData.isNotEmpty()) {
            for (i in 0 until length) {
                // For length 4, the points land at x = -0.5, 0, 0.5 and 1, so the left edge -1 is
                // never reached.
                vertices[i * 3] = 2 * ((i + 1) / length.toFloat() - 0.5f)
                // Uses the same linear min-to-max mapping onto -1..1 as the PPG chart.
                vertices[i * 3 + 1] = 2 * ((chartData[i] - gMinValue) / (gMaxValue - gMinValue) - 0.5f)
                vertices[i * 3 + 2] = 0F
            }
        }
    }

    fun setChartData(chartData: FloatArray, gMaxValue: Float, gMinValue: Float) {
        this.chartData = chartData
        this.gMaxValue = gMaxValue
        this.gMinValue = gMinValue
        drawRealtimeChart()
        vertexGenerate()
    }

    private fun vertexGenerate() {
        // Rebuilt on each update from the current vertices in native order, then rewound so GL
        // reads from the start.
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

    fun draw(gl: GL10, lineColor: FloatArray, backgoundColor: FloatArray) {
        gl.glViewport(0, 0, width, height)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glColor4f(lineColor[0], lineColor[1], lineColor[2], lineColor[3])
        gl.glClearColor(backgoundColor[0], backgoundColor[1], backgoundColor[2], backgoundColor[3])
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        gl.glPointSize(6.0f)
        gl.glLineWidth(6.0f)
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertices.size / 3)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }
}
