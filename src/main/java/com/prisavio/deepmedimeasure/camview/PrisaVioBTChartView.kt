/*
 * Holds a single SpectraChartSurfaceView and recreates it whenever background color, line color or
 * length changes. Each setter stores the new value, then getChart removes every child and builds a
 * chart from all three current values, and the setter adds it back. Data and shutdown calls reach
 * only the chart created most recently.
 */
package com.prisavio.deepmedimeasure.camview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.prisavio.deepmedimeasure.opengl.SpectraChartSurfaceView

class PrisaVioBTChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var backgroundColor = "#112233"
    private var lineColor = "#FFFFFF"
    private var length = 100
    /**
     * getChart already runs here during construction; init then builds a second chart that
     * replaces this one.
     */
    private var glChartView: SpectraChartSurfaceView = getChart()

    init {
        glChartView = getChart()
        addView(glChartView)
    }

    fun backgroundColor(backgroundColor: String) {
        this.backgroundColor = backgroundColor
        glChartView = getChart()
        addView(glChartView)
    }
    fun lineColor(lineColor: String) {
        this.lineColor = lineColor
        glChartView = getChart()
        addView(glChartView)
    }
    fun viewLength(length: Int) {
        this.length = length
        glChartView = getChart()
        addView(glChartView)
    }
    /**
     * Removing all views first keeps exactly one chart as a child after each setter adds the new
     * one.
     */
    private fun getChart(): SpectraChartSurfaceView {
        removeAllViews()
        return SpectraChartSurfaceView(context, length).apply {
            setBackgroundColor(backgroundColor)
            setLineColor(lineColor)
        }
    }
    /**
     * A rebuilt chart starts without the data given to the one it replaced.
     */
    fun setChartData(signal: FloatArray) {
        glChartView.setChartData(signal)
    }
    fun chartShutdown() {
        glChartView.chartShutdown()
    }
}
