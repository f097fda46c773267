/*
 * Keeps the camera state in memory, each property backed by a private field with a plain getter
 * and setter and no checks or notifications. Whoever shares one instance sees the same views and
 * flags.
 */
package com.prisavio.deepmedimeasure.repository.cam30

import android.view.TextureView
import com.prisavio.deepmedimeasure.camera.AutoFitSurfaceView

class RepositoryCam30Impl : RepositoryCam30 {

    private var byteArrayState : Boolean = false
    override val byteArrayMatState : Boolean
        get() = byteArrayState

    override val byteArrayMat : ByteArray? = null

    /**
     * Starts at 50; the private setter leaves setByteArrayMat as the only way to change it, always
     * together with the state flag.
     */
    override var byteArraySize : Int = 50
        private set

    // define in which mode the cameras are
    private var mainCamViewState : Boolean = false
    override var mainCamBitmapView : Boolean
        get() = mainCamViewState
        set(state) {
            mainCamViewState = state
        }

    private var textureViewBuffer : TextureView? = null
    override var textureView : TextureView?
        get() = textureViewBuffer
        set(textureView) {
            textureViewBuffer = textureView
        }

    private var camviewBuffer : AutoFitSurfaceView? = null
    override var camView : AutoFitSurfaceView?
        get() = camviewBuffer
        set(camview) {
            camviewBuffer = camview
        }

    private var fingerViewState : Boolean = false
    override var fingerView : Boolean
        get() = fingerViewState
        set(state) {
            fingerViewState = state
        }

    /**
     * Any size, including zero or a negative number, is stored as given.
     */
    override fun setByteArrayMat(state: Boolean, size: Int) {
        byteArrayState = state
        byteArraySize = size
    }

}
