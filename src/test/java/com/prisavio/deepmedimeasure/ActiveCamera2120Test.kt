/*
 * Runs the 120 fps camera path end to end on Robolectric. A shadow of the camera device hands back
 * a fake constrained high-speed session that records every repeating burst, and a TextureView
 * returns a fixed green bitmap as its preview. The test opens the camera and checks the recorder
 * setup, the request settings and the sampled green value. It then records, turns the flash off,
 * ends the recording through the recorder's info listener, pauses and reopens. The main and
 * camera-thread loopers are idled in turns because work passes between them as posted messages.
 */
package com.prisavio.deepmedimeasure

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.prisavio.deepmedimeasure.camera.ActiveCamera2120
import com.prisavio.deepmedimeasure.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The device's constrained high-speed session, which Robolectric's camera device lacks. */
object HighSpeedSession : CameraConstrainedHighSpeedCaptureSession() {
    /**
     * Holds each list given to setRepeatingBurst, in call order. As an object this list lives for
     * the whole JVM, so the test reads only its last entry.
     */
    val bursts = mutableListOf<List<CaptureRequest>>()
    /**
     * Returns just the request it is given, so bursts.last()[0] is the request the camera built.
     */
    override fun createHighSpeedRequestList(request: CaptureRequest) = listOf(request)
    override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int {
        bursts += requests
        // The running count serves as the sequence number that the session API returns.
        return bursts.size
    }
    override fun getDevice() = TODO()
    override fun prepare(surface: Surface) = TODO()
    override fun prepare(maxCount: Int, surface: Surface) = TODO()
    override fun tearDown(surface: Surface) = TODO()
    override fun finalizeOutputConfigurations(outputConfigs: List<OutputConfiguration>) = TODO()
    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = TODO()
    override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = TODO()
    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = TODO()
    override fun stopRepeating() = TODO()
    override fun abortCaptures() = TODO()
    override fun isReprocessable() = false
    override fun getInputSurface() = null
    override fun close() {}
}

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class HighSpeedCameraDevice : ShadowCameraDeviceImpl() {
    /**
     * Replaces the device's high-speed session creation by posting onConfigured to the caller's
     * handler, so the session is ready only once that handler's looper is idled.
     */
    @Implementation
    @Suppress("unused")
    fun createConstrainedHighSpeedCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler) {
        handler.post { callback.onConfigured(HighSpeedSession) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HighSpeedCameraDevice::class])
class ActiveCamera2120Test {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recordsAnMp4AndSamplesThePreviewGreen() {
        // The recording goes into the temporary folder, and the output-path assertion below relies
        // on this.
        SaveUtil.filePath = folder.root
        addCamera("0")
        val context = RuntimeEnvironment.getApplication()
        // A surface-less TextureView gives no bitmap: the preview is a plain green frame here.
        val preview = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(10, 150, 20)) }
        // getBitmap always returns the preview, so every sampled frame has a green value of 150.
        val textureView = object : TextureView(context) {
            override fun getBitmap() = preview
        }
        val texture = SurfaceTexture(0)
        textureView.setSurfaceTexture(texture)
        val signals = LinkedBlockingQueue<Float>()
        val completed = mutableListOf<MediaRecorder>()

        val camera = ActiveCamera2120(context, null, textureView)
        camera.selectCameraType("0")
        camera.setOnMeasureCam2120Listener(object : ActiveCamera2120.OnMeasureCam2120Listener {
            override fun getSignal(greenSig: Float, timestamp: Long) { signals += greenSig }
            override fun videoRecordCompleted(recorder: MediaRecorder) { completed += recorder }
        })
        // Robolectric does not announce the texture, so the listener that the camera installed is
        // called by hand; the !! fails if no listener was installed.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1280, 720)
        val thread = ReflectionHelpers.getField<HandlerThread>(camera, "cameraThread")
        // Four passes over both loopers let the open, configure and first-sample steps run, as
        // they are posted back and forth between the threads.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(thread.looper).idle()
        }

        val recorder = shadowOf(camera.mMediaRecorder)
        assertEquals(File(folder.root, "imsi1111.mp4").toString(), recorder.outputPath)
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.state)
        assertEquals(120, recorder.videoFrameRate)
        val request = HighSpeedSession.bursts.last()[0]
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE))
        assertEquals(20, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        // The queue is blocking because the signal comes from the camera thread. The sampled green
        // must equal the bitmap's 150 within 0.01.
        assertEquals(150f, signals.poll(2, TimeUnit.SECONDS)!!, 0.01f)

        camera.startRecord()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        camera.setflashMode(false)
        assertEquals(CaptureRequest.FLASH_MODE_OFF, HighSpeedSession.bursts.last()[0].get(CaptureRequest.FLASH_MODE))
        // Sending MAX_DURATION_REACHED through the recorder's own info listener must report this
        // recorder as completed.
        recorder.infoListener.onInfo(camera.mMediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertEquals(listOf(camera.mMediaRecorder), completed)
        // Pausing must end the camera thread and release the recorder.
        camera.onPause()
        assertTrue(!thread.isAlive)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)

        // Switching camera after a pause samples again.
        camera.setCamParams("0", 4)
        // Old samples are dropped so that the poll below sees only frames from the reopened
        // camera.
        signals.clear()
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idle()
            // The thread field is read again on each pass, because reopening starts a new camera
            // thread in place of the ended one.
            shadowOf(ReflectionHelpers.getField<HandlerThread>(camera, "cameraThread").looper).idle()
        }
        assertEquals(150f, signals.poll(2, TimeUnit.SECONDS)!!, 0.01f)
    }
}
