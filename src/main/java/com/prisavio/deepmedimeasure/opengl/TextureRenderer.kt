package com.prisavio.deepmedimeasure.opengl

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Shows the newest loaded bitmap as one texture on a quad that fills the view. The caller's
 * thread loads bitmaps, and the GL thread uploads them on its next frame.
 */
class TextureRenderer(private val glSurfaceView: GLSurfaceView) : GLSurfaceView.Renderer {

    private val pendingBitmap = AtomicReference<Bitmap?>(null)
    private val textures = IntArray(1)

    // Two triangles covering -1..1, with the bitmap's top row at the top of the view.
    private val quadVertices = floatBuffer(floatArrayOf(-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f))
    private val quadTexCoords = floatBuffer(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f))

    init {
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView.setRenderer(this)
        glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    /** Only the newest bitmap is kept; one loaded before the next frame replaces it. */
    fun loadTexture(bitmap: Bitmap) {
        pendingBitmap.set(bitmap)
    }

    fun requestRender() {
        glSurfaceView.requestRender()
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        gl.glGenTextures(1, textures, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0])
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        gl.glViewport(0, 0, width, if (height == 0) 1 else height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        gl.glOrthof(-1f, 1f, -1f, 1f, -1f, 1f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
    }

    override fun onDrawFrame(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0])
        pendingBitmap.getAndSet(null)?.let { upload(gl, it) }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices)
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords)
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisable(GL10.GL_TEXTURE_2D)
    }

    /** GLUtils is native, so the pixels go through GL10 as RGBA bytes in a direct buffer. */
    private fun upload(gl: GL10, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val rgba = ByteBuffer.allocateDirect(pixels.size * 4).order(ByteOrder.nativeOrder())
        for (color in pixels) {
            rgba.put(Color.red(color).toByte())
            rgba.put(Color.green(color).toByte())
            rgba.put(Color.blue(color).toByte())
            rgba.put(Color.alpha(color).toByte())
        }
        rgba.position(0)
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba)
    }

    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
