package com.prisavio.deepmedimeasure.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle) {

    private var aspectRatio: Float = 0f
    var circ: Path = Path()

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     * @param width     Relative horizontal size
     * @param height    Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is rejected too: a ratio of 0 means "unset" in onMeasure, and a zero height would
        // divide by zero.
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("Size cannot be negative")
        }
        aspectRatio = width.toFloat() / height.toFloat()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio == 0f) { // 종횡비가 부여되지 않은 경우
            setMeasuredDimension(width, height)     // 주어진 사이즈대로 넓이와 높이를 설정
        } else {
            // 화면 방향(가로/세로)에 맞춰 종횡비를 선택
            var newWidth: Int
            var newHeight: Int
            // The ratio is width/height in landscape and inverted in portrait. Example: 4:3 in a
            // 1080x1920 view gives 0.75; 1080 < 1920*0.75 = 1440, so the view measures 1440x1920.
            // One side is kept and the other is never smaller than offered.
            val actualRatio = if (width > height) aspectRatio else 1f / aspectRatio
            if (width < height * actualRatio) {
                // 넓이를 주어진 종횡비에 맞춰서 조절하는 경우
                newHeight = height
                newWidth = (height * actualRatio).roundToInt()
            } else {
                // 높이를 주어진 종횡비에 맞춰서 조절하는 경우
                newWidth = width
                newHeight = (width / actualRatio).roundToInt()
            }
            setMeasuredDimension(newWidth, newHeight)
        }
    }
    /**
     * The clip is set before super.dispatchDraw so it applies to what is drawn there.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val radius: Int
        val centerX = canvas.width / 2
        val centerY = canvas.height / 2
        // The radius is the larger half-side, so in a non-square view the circle overruns the
        // short sides and those edges of the clip are cut flat.
        radius = if (centerX > centerY) centerX else centerY
        // Each draw clips to this frame's circle only.
        circ.reset()
        circ.addCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), Path.Direction.CW)
        canvas.clipPath(circ)
        super.dispatchDraw(canvas)
    }
}
