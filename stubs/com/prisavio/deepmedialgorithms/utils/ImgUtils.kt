// Stand-in for the missing com.prisavio.deepmedialgorithms library: decodes one camera frame
// (YUV, BT.601 full range) and answers for that frame until the next one is decoded.
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

object ImgUtils {

    /** The Camera1 preview size that ActiveCamera130 sets. */
    private const val PREVIEW_WIDTH = 1280
    private const val PREVIEW_HEIGHT = 720

    private var width = 0
    private var height = 0
    private var pixels = IntArray(0)
    private var luma = ByteArray(0)
    private val meanRGB = FloatArray(3)

    private class Plane(val buffer: ByteBuffer, val offset: Int, val rowStride: Int, val pixelStride: Int) {
        fun at(x: Int, y: Int): Int = buffer.get(offset + y * rowStride + x * pixelStride).toInt() and 0xFF
    }

    /** A Camera1 frame in NV21 (interleaved V and U) or YV12 (V plane, then U plane). */
    fun getImgFromByteArray(format: Int, data: ByteArray?, bitmapView: Boolean) {
        if (data == null) return
        val w = PREVIEW_WIDTH
        val h = PREVIEW_HEIGHT
        val buffer = ByteBuffer.wrap(data)
        val y = Plane(buffer, 0, w, 1)
        if (format == ImageFormat.YV12) {
            val chromaStride = (w / 2 + 15) / 16 * 16
            val v = Plane(buffer, w * h, chromaStride, 1)
            decode(w, h, y, Plane(buffer, w * h + chromaStride * h / 2, chromaStride, 1), v, bitmapView)
        } else {
            decode(w, h, y, Plane(buffer, w * h + 1, w, 2), Plane(buffer, w * h, w, 2), bitmapView)
        }
    }

    /** A Camera2 frame in YUV_420_888, read through its planes' row and pixel strides. */
    fun getImgFromImage(format: Int, image: Image, bitmapView: Boolean) {
        val planes = image.planes.map { Plane(it.buffer, 0, it.rowStride, it.pixelStride) }
        decode(image.width, image.height, planes[0], planes[1], planes[2], bitmapView)
    }

    private fun decode(w: Int, h: Int, y: Plane, u: Plane, v: Plane, bitmapView: Boolean) {
        if (pixels.size != w * h) {
            pixels = IntArray(w * h)
            luma = ByteArray(w * h)
        }
        width = w
        height = h
        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        for (row in 0 until h) {
            for (col in 0 until w) {
                val yy = y.at(col, row)
                val cb = u.at(col / 2, row / 2) - 128
                val cr = v.at(col / 2, row / 2) - 128
                val r = clamp(yy + 1.402f * cr)
                val g = clamp(yy - 0.344136f * cb - 0.714136f * cr)
                val b = clamp(yy + 1.772f * cb)
                sumR += r
                sumG += g
                sumB += b
                val i = row * w + col
                pixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                luma[i] = yy.toByte()
            }
        }
        val n = (w * h).toFloat()
        meanRGB[0] = sumR / n
        meanRGB[1] = sumG / n
        meanRGB[2] = sumB / n
        if (bitmapView) ImgDataUtils.imgBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun clamp(value: Float): Int = value.toInt().coerceIn(0, 255)

    /** The mean R, G and B (0..255) of the last frame. */
    fun getRGB(): FloatArray = meanRGB.copyOf()

    /**
     * A fingertip on the lens with the torch on makes the frame red: mean red at least 100 and
     * more than twice both mean green and mean blue. fingerView also makes the channel bitmaps.
     */
    fun getFingerDetect(fingerView: Boolean): Boolean {
        if (fingerView) {
            ImgDataUtils.colorRBitmap = channelBitmap(0x00FF0000)
            ImgDataUtils.colorBBitmap = channelBitmap(0x000000FF)
        }
        val (r, g, b) = meanRGB
        return r >= 100f && r > 2 * g && r > 2 * b
    }

    private fun channelBitmap(mask: Int): Bitmap {
        val channel = IntArray(pixels.size) { (0xFF shl 24) or (pixels[it] and mask) }
        return Bitmap.createBitmap(channel, width, height, Bitmap.Config.ARGB_8888)
    }

    /** The last frame's luma scaled to size x size, nearest neighbour. */
    fun getByteArray(size: Int): ByteArray {
        val out = ByteArray(size * size)
        for (row in 0 until size) {
            for (col in 0 until size) {
                out[row * size + col] = luma[(row * height / size) * width + col * width / size]
            }
        }
        return out
    }
}
