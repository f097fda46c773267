/*
 * Hosts the chart renderer in a translucent GL view drawn above other views and feeds it from a
 * single-thread scheduler. Callers store a signal with setChartData; every 33 ms the scheduler
 * copies the stored reference, max and min into the renderer and requests a frame, since the view
 * renders only when dirty. After chartShutdown no further periodic pushes run.
 */
package com.prisavio.deepmedimeasure.opengl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class SpectraChartSurfaceView(context: Context, length: Int) : GLSurfaceView(context) {

    private val chartRenderer : SpectraChartRenderer
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var signalArray: FloatArray? = null
    private var signalMax: Float = 0.0f
    private var signalMin: Float = 0.0f


    fun setChartData(signal: FloatArray) {
        signalArray = signal
        // The extremes are taken once here, so later writes into the same array change the curve
        // but not its range; an empty array makes maxOrNull return null and the !! throws.
        signalMax = signalArray?.maxOrNull()!!
        signalMin = signalArray?.minOrNull()!!
    }

    fun chartShutdown(){
        scheduler.shutdown()
    }

    init {
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        chartRenderer = SpectraChartRenderer(context, length)
        setRenderer(chartRenderer)
        renderMode = RENDERMODE_WHEN_DIRTY

        // push the latest signal to the renderer roughly 30 times per second
        scheduler.scheduleAtFixedRate({

            if (signalArray !=null){
                chartRenderer.chartData = signalArray!!
                chartRenderer.gMaxValue = signalMax
                chartRenderer.gMinValue = signalMin
                requestRender()
            }
        }, 0, 33, TimeUnit.MILLISECONDS)

    }

    fun setLineColor(lineColor: String) {
        chartRenderer.setLineColorSpectra(lineColor)
    }

    fun setBackgroundColor(lineColor: String) {
        chartRenderer.setBackgroundColor(lineColor)
    }
}
