package com.prisavio.deepmedimeasure

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Registers a camera2 camera with Robolectric's camera manager, as a device would list it. */
fun addBackCamera(
    id: String,
    facing: Int = CameraCharacteristics.LENS_FACING_BACK,
    level: Int = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
): CameraCharacteristics {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = shadowOf(characteristics)
    shadow.set(CameraCharacteristics.LENS_FACING, facing)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    shadowOf(manager).addCamera(id, characteristics)
    return characteristics
}

private fun yuv(rgb: IntArray): IntArray {
    val (r, g, b) = rgb
    return intArrayOf(
        Math.round(0.299 * r + 0.587 * g + 0.114 * b).toInt(),
        Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128).toInt(),
        Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128).toInt()
    )
}

/** A 1280x720 NV21 frame of one colour: the luma plane, then V and U interleaved. */
fun nv21(rgb: IntArray): ByteArray {
    val (y, u, v) = yuv(rgb)
    val size = 1280 * 720
    return ByteArray(size * 3 / 2) { i -> (if (i < size) y else if ((i - size) % 2 == 0) v else u).toByte() }
}

/** A 1280x720 YV12 frame of one colour: the luma plane, then the V plane and the U plane. */
fun yv12(rgb: IntArray): ByteArray {
    val (y, u, v) = yuv(rgb)
    val size = 1280 * 720
    return ByteArray(size * 3 / 2) { i -> (if (i < size) y else if (i < size * 5 / 4) v else u).toByte() }
}
