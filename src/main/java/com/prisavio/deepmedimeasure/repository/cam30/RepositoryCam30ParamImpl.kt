/*
 * Holds the three camera settings in memory with plain getters and setters. Defaults are selCam
 * "0", levCam false and compensation 0, and each setter stores any value without checks.
 */
package com.prisavio.deepmedimeasure.repository.cam30

class RepositoryCam30ParamImpl : RepositoryCam30Param {

    private var selCamBuffer : String = "0"
    override var selCam: String
        get() = selCamBuffer
        set(selCam) {
            selCamBuffer = selCam
        }

    private var camLvBuffer : Boolean = false
    override var levCam: Boolean
        get() = camLvBuffer
        set(lvCam) {
            camLvBuffer = lvCam
        }

    private var compensationBuffer : Int = 0
    override var compensation: Int
        get() = compensationBuffer
        set(value) {
            compensationBuffer = value
        }

}
