/*
 * Holds a string camera id and integer level as mutable properties.
 */
package com.prisavio.deepmedimeasure.data

class CameraSpec(
    private val mCamId : String,
    private val mCamLev: Int)
{
    var camId = mCamId
    var camLev = mCamLev
}
