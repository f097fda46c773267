/*
 * Tests Cam30ViewModel on the camera1 path with a shadow camera. Each test builds the view model
 * through Koin, creates the surface, then feeds NV21 or YV12 frames through the camera's preview
 * callback. Frames are processed on the camera thread and results are posted to the main thread,
 * so deliver idles both loopers in that order. The tests cover the colour signal and finger
 * detection, the optional image outputs, the emulator's frame format, flash and parameter locking,
 * and the order in which a camera is released.
 */
package com.prisavio.deepmedimeasure

import android.hardware.Camera
import android.os.HandlerThread
import com.prisavio.deepmedimeasure.camera.ActiveCamera130
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.viewmodel.Cam30ViewModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Cam30ViewModelCamera1Test {

    /**
     * These fields are set by start(), which each test calls first. The camera and its thread come
     * from private fields and must be read again after the camera reopens.
     */
    private lateinit var koin: Koin
    private lateinit var vm: Cam30ViewModel
    private lateinit var active: ActiveCamera130
    private lateinit var camera: Camera
    private lateinit var cameraThread: HandlerThread
    /**
     * Solid frame colours as RGB, which nv21 or yv12 turn into frames.
     */
    private val red = intArrayOf(200, 30, 20)
    private val dark = intArrayOf(20, 20, 20)

    @Before
    fun setUp() {
        // Camera 0 is listed as back-facing before any test opens it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Builds the view model from Koin on a surface view in an activity, then creates the surface. */
    private fun start() {
        val (koin, view) = startWithCamView()
        this.koin = koin
        vm = koin.get()
        active = ReflectionHelpers.getField(vm, "measureCam130")
        createSurface(view) { null }
        camera = ReflectionHelpers.getField(active, "mCamera")
        cameraThread = ReflectionHelpers.getField(active, "cameraThread")
    }

    private fun deliver(frame: ByteArray) {
        shadowOf(camera).invokePreviewCallback(frame)
        // Idles the camera thread first, where the frame is measured, then the main looper, where
        // the results are posted.
        shadowOf(cameraThread.looper).idle()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun assertColour(rgb: IntArray) {
        val sig = vm.mPPGsignal.value!!.peekContent().sig
        // Each of the three signal channels may differ by up to 2 from the frame's colour.
        for (i in 0..2) assertEquals(rgb[i].toFloat(), sig[i], 2f)
    }

    @Test
    fun measuringPostsTheFrameColourAndDetectsTheFingerOnThe46thRedFrame() {
        start()
        assertEquals(ActiveCamera130.MAINCAMERA.toInt(), ShadowCamera.getLastOpenedCameraId())
        deliver(nv21(red))
        // Frames that arrive before measureStart are ignored.
        assertNull("nothing is posted before measureStart", vm.mPPGsignal.value)

        vm.measureStart()
        deliver(nv21(red))
        assertColour(red)
        // Together with the first, this makes 45 red frames, which still leave the finger
        // undetected; the next one, the 46th, sets detection on.
        for (i in 2..45) deliver(nv21(red))
        assertFalse(vm.mFingerDetect.value!!.peekContent())
        deliver(nv21(red))
        assertTrue(vm.mFingerDetect.value!!.peekContent())

        // One dark frame clears detection and restarts the count, so the single red frame after it
        // is not enough.
        deliver(nv21(dark))
        assertColour(dark)
        assertFalse(vm.mFingerDetect.value!!.peekContent())
        deliver(nv21(red))
        assertFalse("a dark frame restarts the run", vm.mFingerDetect.value!!.peekContent())

        val samples = mutableListOf<Any>()
        vm.mPPGsignal.observeForever { samples += it }
        // observeForever hands over the current value at once, so the list is cleared before
        // counting.
        samples.clear()
        shadowOf(camera).invokePreviewCallback(nv21(red))
        shadowOf(camera).invokePreviewCallback(nv21(dark))
        deliver(nv21(red))
        // Two frames are queued without idling and a third is delivered; all three samples arrive,
        // one per frame.
        assertEquals("no sample is lost before the main thread runs", 3, samples.size)

        vm.measureStop()
        val last = vm.mPPGsignal.value
        deliver(nv21(dark))
        // After measureStop, a new frame leaves the posted signal unchanged.
        assertEquals(last, vm.mPPGsignal.value)
    }

    @Test
    fun imagesArePostedOnlyWhenTheirFlagsAreSet() {
        start()
        vm.measureStart()
        deliver(nv21(red))
        assertNull(vm.mMainCamBitmap.value)
        assertNull(vm.mMainCamByteArray.value)
        assertNull(vm.mEdgeBitmap.value)
        assertNull(vm.mColorBitmap.value)

        val repo = koin.get<RepositoryCam30>()
        repo.mainCamBitmapView = true
        repo.fingerView = true
        // With 4 the byte array holds 16 values, all equal to the frame's luma. For red this is
        // round(0.299*200 + 0.587*30 + 0.114*20) = round(79.69) = 80.
        repo.setByteArrayMat(true, 4)
        deliver(nv21(red))
        val bitmap = vm.mMainCamBitmap.value!!.peekContent()
        assertEquals(1280, bitmap.width)
        assertEquals(720, bitmap.height)
        val luma = Math.round(0.299 * red[0] + 0.587 * red[1] + 0.114 * red[2]).toByte()
        assertArrayEquals(ByteArray(16) { luma }, vm.mMainCamByteArray.value!!.peekContent())
        // The edge bitmap keeps only the red channel and the colour bitmap only the blue channel,
        // checked at the centre pixel.
        val redChannel = vm.mEdgeBitmap.value!!.peekContent().getPixel(640, 360)
        val blueChannel = vm.mColorBitmap.value!!.peekContent().getPixel(640, 360)
        assertEquals(0, redChannel and 0xFFFF)
        assertEquals(red[0].toFloat(), (redChannel shr 16 and 0xFF).toFloat(), 2f)
        assertEquals(0, blueChannel and 0xFFFF00)
        assertEquals(red[2].toFloat(), (blueChannel and 0xFF).toFloat(), 2f)
    }

    @Test
    fun anEmulatorGetsYv12FramesOfTheSameColour() {
        // An emulator fingerprint gives YV12 frames, which must measure as the same colour.
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator")
        start()
        vm.measureStart()
        deliver(yv12(red))
        assertColour(red)
    }

    @Test
    fun flashAndParameterFixReachTheCamera() {
        start()
        vm.setFlashActive(false)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        vm.setFlashActive(true)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)

        // A single call with these values turns the flash off at once.
        vm.deviceMovingDetect(0f, -1f)
        assertFalse(vm.flashState)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        // It takes 50 calls with these values to turn the flash state back on, and 50 more with
        // the tilted values to turn it off again.
        repeat(50) { vm.deviceMovingDetect(0f, 9f) }
        assertTrue("level and face up on the 50th call", vm.flashState)
        repeat(50) { vm.deviceMovingDetect(8f, 9f) }
        assertFalse("tilted on the 100th call", vm.flashState)

        // Fixing locks both auto exposure and auto white balance and posts true.
        vm.camParamFix(true)
        assertTrue(camera.parameters.autoExposureLock)
        assertTrue(camera.parameters.autoWhiteBalanceLock)
        assertTrue(vm.mCamParamFix.value!!.peekContent())

        vm.cameraStop()
        assertFalse(shadowOf(camera).isPreviewing)
    }

    @Test
    fun aCameraIsReleasedBeforeItOpensAgainAndAfterItsQueuedFrames() {
        start()
        // Reopening releases the held camera at once. The new camera is open within 600 ms of
        // main-looper time, so the fields are read again.
        active.setCamParams(0, 0)
        assertTrue("the held camera is released first", shadowOf(camera).isReleased)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        camera = ReflectionHelpers.getField(active, "mCamera")
        cameraThread = ReflectionHelpers.getField(active, "cameraThread")

        val releasedWhenHandled = mutableListOf<Boolean>()
        active.setOnActiveCamera130Listener(object : ActiveCamera130.ActiveCamera130Listener {
            override fun getImage(data: ByteArray?, timestamp: Long) {
                // Each queued frame takes 100 ms to handle and records whether the camera was
                // already released at that point.
                Thread.sleep(100)
                releasedWhenHandled += shadowOf(camera).isReleased
            }
        })
        repeat(2) { shadowOf(camera).invokePreviewCallback(nv21(red)) }
        active.onDestroy()
        // Both frames saw an open camera, so onDestroy lets the queued frames finish before it
        // releases the camera.
        assertEquals(listOf(false, false), releasedWhenHandled)
        assertTrue(shadowOf(camera).isReleased)
        val flash = camera.parameters.flashMode
        // Once the camera is released, flash changes must not reach its parameters.
        vm.setFlashActive(false)
        assertEquals("a released camera is left alone", flash, camera.parameters.flashMode)
    }
}
