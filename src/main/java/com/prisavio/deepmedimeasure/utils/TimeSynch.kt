/*
 * Converts camera frame timestamps to the sensor clock by adding a fixed nanosecond shift, chosen
 * once at construction from the camera's timestamp source.
 */
package com.prisavio.deepmedimeasure.utils

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE
import android.hardware.camera2.CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME
import android.hardware.camera2.CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi

/**
 * Currently only used for synching the camera timestamp with the sensor timestamp.
 * */

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class TimeSynch(cameraCharacteristics: CameraCharacteristics?)
{
    private var cameraTimestampsShiftWrtSensors: Long = 0
    fun getTime(frameSensorNanos: Long): Long{
        return frameSensorNanos + cameraTimestampsShiftWrtSensors
    }

    init {
        // For an unknown source the shift is elapsedRealtimeNanos minus nanoTime, sampled five
        // times with only the last sample kept: if those read 5000 and 3000, getTime(10000)
        // returns 12000. A realtime source, null characteristics or any other value leave the
        // shift at 0.
        val sensorInfoTimestampSource = cameraCharacteristics?.get(SENSOR_INFO_TIMESTAMP_SOURCE)
        when (sensorInfoTimestampSource){
            SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN -> {
                val elapsedNanoTimeDiffCache = LongArray(5)
                for (i in elapsedNanoTimeDiffCache.indices) {
                    elapsedNanoTimeDiffCache[i] = SystemClock.elapsedRealtimeNanos() - System.nanoTime()
                }
                cameraTimestampsShiftWrtSensors = elapsedNanoTimeDiffCache[elapsedNanoTimeDiffCache.size - 1]
            }
            SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> {
                cameraTimestampsShiftWrtSensors = 0
            }
        }
    }
}
