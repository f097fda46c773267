/*
 * Checks how CamHardware reads the camera2 characteristics registered with Robolectric's camera
 * manager. It covers which cameras it lists and which ids belong to the chosen facing. It also
 * covers whether each camera counts as full camera2 hardware, and the exposure compensation, ISO
 * and shutter limits it derives. The manager starts empty, so each test first calls addCameras.
 * The second test also sets the device model before building CamHardware.
 */
package com.prisavio.deepmedimeasure

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
import android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
import android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.util.Range
import android.util.Rational
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class CamHardwareTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Registers four cameras: "0" back and full, "1" front and full, "2" back and legacy, and "3"
     * back and limited. Only "0" gets a compensation step and ranges, so the others give the empty
     * answers asserted below.
     */
    private fun addCameras() {
        shadowOf(addCamera("0", LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)).apply {
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
            set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
            set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(1000L, 500_000_000L))
        }
        addCamera("1", LENS_FACING_FRONT, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        addCamera("2", LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        addCamera("3", LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
    }

    @Test
    fun describesTheCamerasAndChoosesCamera2ButForLegacy() {
        addCameras()
        val hardware = CamHardware(context, CamHardware.BACK)

        // getCamList reports every camera with its numeric id and facing, whatever facing
        // CamHardware was built for.
        assertEquals(listOf(0 to LENS_FACING_BACK, 1 to LENS_FACING_FRONT, 2 to LENS_FACING_BACK, 3 to LENS_FACING_BACK),
            hardware.getCamList(context).map { it.camId to it.camLoc })
        // Only cameras of the facing given are chosen from.
        assertEquals(listOf("0", "2", "3"), (0..2).map { hardware.getId(it) })
        assertEquals("1", CamHardware(context, CamHardware.FRONT).getId(0))
        // Index 1 of the back list is camera "2", the legacy one, so it is the only one refused.
        assertTrue(hardware.getHardware(0))
        assertFalse(hardware.getHardware(1))
        assertTrue(hardware.getHardware(2))

        // The step is 1/2, so 1.5 gives 1.5 / 0.5 = 3 steps, and 0.7 gives 1.4, which is asserted
        // as 1. Index 1 has no step set and gives 0.
        assertEquals(3, hardware.getCompensation(0, 1.5f))
        assertEquals(1, hardware.getCompensation(0, 0.7f))
        assertEquals(0, hardware.getCompensation(1, 1.5f))
        // The upper ends of the ranges set on camera "0" are returned. Camera "1" has none set and
        // gives null.
        assertEquals(3200, hardware.getISORange("0"))
        assertEquals(500_000_000L, hardware.getSHUTTERSPEEDRange("0"))
        assertNull(hardware.getISORange("1"))
        assertNull(hardware.getSHUTTERSPEEDRange("1"))
    }

    @Test
    fun listedModelsStayOnCamera1() {
        addCameras()
        // With this model the front camera is refused camera2, although it is listed as full.
        ShadowBuild.setModel("SM-A505N")
        assertFalse(CamHardware(context, CamHardware.FRONT).getHardware(0))
    }
}
