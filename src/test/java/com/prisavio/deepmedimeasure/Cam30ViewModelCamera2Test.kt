/*
 * Tests Cam30ViewModel on the camera2 path, where levCam set to true makes the view model drive
 * the camera read from measureCam230. The tests check the configured session and the colour of
 * images passed to its listener. They also check the request settings for raw or normal capture,
 * the fixed ISO and exposure, the flash, and the front camera.
 */
package com.prisavio.deepmedimeasure

import android.hardware.camera2.CaptureRequest
import android.os.HandlerThread
import android.os.Looper
import com.prisavio.deepmedimeasure.camera.ActiveCamera230
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.viewmodel.Cam30ViewModel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Cam30ViewModelCamera2Test {

    private lateinit var vm: Cam30ViewModel
    private lateinit var camera: ActiveCamera230

    @After
    fun tearDown() {
        stopKoin()
    }

    @Before
    fun setUp() {
        // Camera 0 is added with the helper's defaults and camera 1 as front-facing, and start
        // chooses one through selCam.
        addCamera("0")
        addCamera("1", android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT)
    }

    private fun start(cameraId: String) {
        val (koin, view) = startWithCamView()
        koin.get<RepositoryCam30Param>().apply { levCam = true; selCam = cameraId }
        vm = koin.get()
        camera = ReflectionHelpers.getField(vm, "measureCam230")
        // Camera2 work runs on the camera thread, so the helper is given that thread to idle.
        createSurface(view) { ReflectionHelpers.getField<HandlerThread>(camera, "cameraThread") }
    }

    @Test
    fun measuringPostsTheColourOfCamera2Images() {
        start("0")
        assertNotNull("the session is configured", camera.session)
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, camera.previewRequestBuilder!!.get(CaptureRequest.FLASH_MODE))
        vm.measureStart()
        val red = intArrayOf(200, 30, 20)
        // The image's timestamp becomes the sample's time, and its solid colour becomes the signal
        // within 2 per channel.
        camera.mListener!!.getImage(SolidImage(red), 1000L)
        shadowOf(Looper.getMainLooper()).idle()
        val ppg = vm.mPPGsignal.value!!.peekContent()
        assertEquals(1000L, ppg.time)
        for (i in 0..2) assertEquals(red[i].toFloat(), ppg.sig[i], 2f)
    }

    @Test
    fun theSessionCarriesRawOrNormalSettingsAndTheFixLocksIsoAndExposure() {
        start("0")
        val builder = camera.previewRequestBuilder!!
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, builder.get(CaptureRequest.CONTROL_AWB_MODE))
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, builder.get(CaptureRequest.CONTROL_AE_MODE))

        // These values are static on ActiveCamera230, so they stay set for later tests in the same
        // run.
        ActiveCamera230.isoVal = 400
        ActiveCamera230.shutterspeed = 33_333_333L
        vm.camParamFix(true)
        assertEquals(400, builder.get(CaptureRequest.SENSOR_SENSITIVITY))
        assertEquals(33_333_333L, builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        // Fixing applies the stored ISO and exposure time and turns auto exposure off; unfixing
        // returns to auto control with AE on.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, builder.get(CaptureRequest.CONTROL_AE_MODE))
        assertTrue(vm.mCamParamFix.value!!.peekContent())
        vm.camParamFix(false)
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, builder.get(CaptureRequest.CONTROL_MODE))
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, builder.get(CaptureRequest.CONTROL_AE_MODE))
        vm.setFlashActive(false)
        assertEquals(CaptureRequest.FLASH_MODE_OFF, builder.get(CaptureRequest.FLASH_MODE))
        vm.cameraStop()

        // Koin is stopped so that start can build a new view model, this time on the front camera,
        // which is expected to use AE with the flash always on.
        stopKoin()
        start("1")
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
            camera.previewRequestBuilder!!.get(CaptureRequest.CONTROL_AE_MODE))
    }
}
