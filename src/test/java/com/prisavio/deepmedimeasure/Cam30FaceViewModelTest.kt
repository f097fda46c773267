/*
 * Tests the face view model on both camera paths. With camera1 it checks that preview frames reach
 * the listener only once one is set, that fixing on a face box locks exposure, and that the flash
 * can be lit. With camera2 it calls the camera's own listener directly and checks that images and
 * the ISO and shutter spec reach the caller. It also checks that the face box becomes an exposure
 * metering region on a 4000 by 3000 sensor, followed by the AE and AWB locks.
 */
package com.prisavio.deepmedimeasure

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.os.HandlerThread
import android.os.Looper
import android.util.Rational
import com.prisavio.deepmedimeasure.camera.ActiveCamera130
import com.prisavio.deepmedimeasure.camera.ActiveCamera230
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.viewmodel.Cam30FaceViewModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Cam30FaceViewModelTest {

    /**
     * Records every frame the view model passes on, as format, timestamp and either the byte array
     * or the Image.
     */
    private val frames = mutableListOf<Triple<Int, Long, Any>>()
    private val listener = object : Cam30FaceViewModel.Cam30FaceViewModelListener {
        override fun mCamera1Img(format: Int, timestamp: Long, data: ByteArray) { frames += Triple(format, timestamp, data) }
        override fun mCamera2Img(format: Int, timestamp: Long, image: Image) { frames += Triple(format, timestamp, image) }
    }

    @After
    fun tearDown() {
        // Each test starts Koin through startWithCamView, so Koin must be stopped before the next
        // test starts it again.
        stopKoin()
    }

    @Test
    fun camera1FramesReachTheListenerAndTheFaceFixLocksExposure() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val (koin, view) = startWithCamView()
        val vm = koin.get<Cam30FaceViewModel>()
        val active = ReflectionHelpers.getField<ActiveCamera130>(vm, "measureCam130")
        // For camera1 the lambda gives no thread, while the camera2 test passes the camera thread
        // instead.
        createSurface(view) { null }
        val camera = ReflectionHelpers.getField<Camera>(active, "mCamera")
        val thread = ReflectionHelpers.getField<HandlerThread>(active, "cameraThread")
        val frame = nv21(intArrayOf(90, 120, 150))

        // The frame is handled on the camera thread, so that looper is idled before the list is
        // checked.
        shadowOf(camera).invokePreviewCallback(frame)
        shadowOf(thread.looper).idle()
        assertTrue("dropped until a listener is set", frames.isEmpty())
        vm.setOnCam30FaceViewModelListener(listener)
        shadowOf(camera).invokePreviewCallback(frame)
        shadowOf(thread.looper).idle()
        assertEquals(ImageFormat.NV21, frames.single().first)
        // assertSame shows that the preview byte array is passed on as the same instance.
        assertSame(frame, frames.single().third)

        vm.camPramFixFace(true, floatArrayOf(0f, 0f, 640f, 360f, 128f, 72f))
        assertTrue(camera.parameters.autoExposureLock)
        vm.setFlashActive(true)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
    }

    @Test
    fun camera2FramesAndSpecReachTheCallerAndTheFaceBoxSetsTheMeteringRegion() {
        shadowOf(addCamera("0")).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        val (koin, view) = startWithCamView()
        // Setting levCam to true selects the camera2 path, whose camera is read from
        // measureCam230.
        koin.get<RepositoryCam30Param>().levCam = true
        val vm = koin.get<Cam30FaceViewModel>()
        val camera = ReflectionHelpers.getField<ActiveCamera230>(vm, "measureCam230")
        createSurface(view) { ReflectionHelpers.getField<HandlerThread>(camera, "cameraThread") }
        vm.setOnCam30FaceViewModelListener(listener)

        val image = SolidImage(intArrayOf(90, 120, 150))
        // The camera's listener is called directly, and the frame reaches the list without any
        // looper being idled.
        camera.mListener!!.getImage(image, 2000L)
        assertEquals(Triple(ImageFormat.YUV_420_888, 2000L, image as Any), frames.single())
        camera.mListener!!.getCamParam(400, 33_333_333L)
        shadowOf(Looper.getMainLooper()).idle()
        val spec = vm.mCamSpec.value!!.peekContent()
        assertEquals(400, spec["iso"])
        // An exposure time of 33,333,333 ns appears as the shutter speed 1/30.
        assertEquals(Rational(1, 30), spec["shutterSpeed"])

        vm.camPramFixFace(true, floatArrayOf(0f, 0f, 640f, 360f, 128f, 72f))
        // The expected region starts at about the centre of the 4000 by 3000 active array, is 399
        // by 299 in size and has the highest weight.
        val region = MeteringRectangle(1999, 1499, 399, 299, MeteringRectangle.METERING_WEIGHT_MAX)
        assertArrayEquals(arrayOf(region), camera.previewRequestBuilder!!.get(CaptureRequest.CONTROL_AE_REGIONS))
        // The locks are checked only after 1.5 s of main-looper time has passed, so any delayed
        // step of up to that length has already run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
        assertEquals(true, camera.previewRequestBuilder!!.get(CaptureRequest.CONTROL_AE_LOCK))
        assertEquals(true, camera.previewRequestBuilder!!.get(CaptureRequest.CONTROL_AWB_LOCK))
    }
}
