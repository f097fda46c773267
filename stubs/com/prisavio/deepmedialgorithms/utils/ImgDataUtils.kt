// Stand-in for the missing com.prisavio.deepmedialgorithms library: the bitmaps that ImgUtils
// made of the last frame.
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap

object ImgDataUtils {

    internal lateinit var imgBitmap: Bitmap
    internal lateinit var colorRBitmap: Bitmap
    internal lateinit var colorBBitmap: Bitmap

    /** The last frame, made when it was decoded with bitmapView. */
    fun getImgBitmap(): Bitmap = imgBitmap

    /** The last frame's red channel alone, made by getFingerDetect(true). */
    fun getColorRBitmap(): Bitmap = colorRBitmap

    /** The last frame's blue channel alone, made by getFingerDetect(true). */
    fun getColorBBitmap(): Bitmap = colorBBitmap
}
