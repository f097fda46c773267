/*
 * Declares shared camera state: active views, mode flags, and a byte array flag and size that
 * change only together through setByteArrayMat.
 */
package com.prisavio.deepmedimeasure.repository.cam30

import android.view.TextureView
import com.prisavio.deepmedimeasure.camera.AutoFitSurfaceView

interface RepositoryCam30 {
    // define the available camera modes
    val byteArrayMatState : Boolean
    val byteArrayMat: ByteArray?
    val byteArraySize: Int
    var mainCamBitmapView: Boolean
    var camView: AutoFitSurfaceView?
    var textureView: TextureView?
    var fingerView: Boolean

    fun setByteArrayMat(state: Boolean, size: Int)


}
