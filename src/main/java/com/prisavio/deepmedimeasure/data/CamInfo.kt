/*
 * Holds an integer camera id and location, copied into mutable properties.
 */
package com.prisavio.deepmedimeasure.data

class CamInfo(
    private val mCamId : Int,
    private val mCamLoc: Int)
{
    var camId = mCamId
    var camLoc = mCamLoc
}
