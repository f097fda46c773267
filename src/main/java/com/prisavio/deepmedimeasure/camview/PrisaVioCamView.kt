/*
 * Hosts a GLSurfaceView inside a vertical LinearLayout, together with a TextureView, and shows
 * bitmaps through TextureRenderer. The constructor attaches only the full-size TextureView. The
 * companion init then rearranges the children for the selected camera mode. After that, setDispImg
 * uploads each frame as a texture and asks the GL view to redraw.
 */
package com.prisavio.deepmedimeasure.camview

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.prisavio.deepmedimeasure.opengl.TextureRenderer

class PrisaVioCamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    private val glSurfaceView: GLSurfaceView = GLSurfaceView(context)
    /**
     * The renderer is bound to glSurfaceView here, so requestRender redraws that view.
     */
    private val textureRenderer = TextureRenderer(glSurfaceView)
    val linearView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(glSurfaceView)
    }
    val textureView = TextureView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    companion object {
        const val DEEPMDEI_MAINCAMERA = 0
        const val PRISAVIO_SUBCAMERA = 1

        @JvmStatic
        fun init(deepMedicamView: PrisaVioCamView, select: Int): PrisaVioCamView {
            if (select == DEEPMDEI_MAINCAMERA) {
                deepMedicamView.removeAllViews()
                // In main mode the TextureView stays attached but is shrunk to one pixel, leaving
                // the GL layout as the visible content.
                deepMedicamView.textureView.layoutParams = FrameLayout.LayoutParams(1, 1)
                deepMedicamView.addView(deepMedicamView.textureView)
                deepMedicamView.addView(deepMedicamView.linearView)
            } else {
                deepMedicamView.removeAllViews()
                deepMedicamView.addView(deepMedicamView.linearView)
            }
            return deepMedicamView
        }
    }

    /**
     * Until the companion init is called, only the full-size TextureView is a child and the GL
     * view is not shown.
     */
    init {
        addView(textureView)
    }

    fun setDispImg(bitmap: Bitmap?) {
        // A null bitmap is ignored, so the last loaded texture stays on screen.
        if (bitmap != null) {
            textureRenderer.loadTexture(bitmap)
            textureRenderer.requestRender()
        }
    }
}
