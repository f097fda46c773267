/*
 * Keeps timestamped samples in a sliding window and shows them through a RealtimeChartRenderer on
 * a translucent GL surface. setChartData turns each sample into fresh arrays and a value range on
 * the renderer. The view renders only when asked, so chartDraw's timer requests a frame about
 * every 33 ms. releaseChartData restarts the window and its time origin, and chartShutdown stops
 * the timer.
 */
package com.prisavio.deepmedimeasure.opengl

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RealtimePPGView(context: Context, private val length: Int) : GLSurfaceView(context) {

    private val chartRenderer: RealtimeChartRenderer
    private val dataList = ArrayList<Float>()
    private val timeList = ArrayList<Float>()
    private var preBuffer: Long? = null
    private var bufferData: FloatArray? = null
    private var bufferTime: FloatArray? = null
    private var scheduler: ScheduledExecutorService? = null

    init {
        // Uses 8-bit RGBA with a 16-bit depth buffer. With on-top ordering and a translucent
        // format, the clear color's alpha lets the layout beneath show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        this.setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        chartRenderer = RealtimeChartRenderer(context, length)
        setRenderer(chartRenderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setChartData(signal: Float, time: Long) {
        // The first sample after creation or release only sets the time origin and is not plotted.
        if (preBuffer == null) {
            preBuffer = time
            return
        }
        dataList.add(signal)
        timeList.add( (time - preBuffer!!) / 1000f)
        // Once the size reaches length, the oldest sample is dropped, so at most length - 1
        // samples remain. With length 3, the sizes go 1, 2, then from 3 back to 2.
        if (this.length <= dataList.size && this.length <= timeList.size) {
            dataList.removeAt(0)
            timeList.removeAt(0)
        }
        // New arrays are built on each call, so the lists are never shared with the GL thread.
        bufferData = dataList.toFloatArray()
        bufferTime = timeList.toFloatArray()
        chartRenderer.chartData = bufferData!!
        chartRenderer.chartTime = bufferTime!!
        chartRenderer.gMaxValue = bufferData!!.maxOrNull()!!
        chartRenderer.gMinValue = bufferData!!.minOrNull()!!
    }

    fun chartDraw() {
        scheduler = Executors.newScheduledThreadPool(2)
        // A two-thread pool calls requestRender from time zero every 33 ms, about 30 frames per
        // second.
        scheduler!!.scheduleAtFixedRate(
            object : Runnable {
                override fun run() {
                    requestRender()
                }
            }, 0, 33, TimeUnit.MILLISECONDS
        )
    }

    fun chartShutdown() {
        scheduler?.shutdown()
    }

    fun releaseChartData() {
        // Also clears the time origin. The renderer keeps its last arrays until the next plotted
        // sample.
        dataList.removeAll(dataList)
        timeList.removeAll(timeList)
        preBuffer = null
    }

    fun setLineColor(lineColor: String) {
        chartRenderer.setLineColorPPG(lineColor)
    }

    fun setBackgroundColor(lineColor: String) {
        chartRenderer.setBackgroundColor(lineColor)
    }
}
