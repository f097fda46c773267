/*
 * Declares three mutable camera settings: selCam, levCam and compensation.
 */
package com.prisavio.deepmedimeasure.repository.cam30

interface RepositoryCam30Param {

    var selCam : String

    var levCam : Boolean

    var compensation : Int
}
