package com.prisavio.deepmedimeasure.example

import android.app.Activity
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.os.HandlerThread
import android.os.Looper
import com.prisavio.deepmedimeasure.CamHardware
import com.prisavio.deepmedimeasure.addCamera
import com.prisavio.deepmedimeasure.camera.ActiveCamera130
import com.prisavio.deepmedimeasure.camera.AutoFitSurfaceView
import com.prisavio.deepmedimeasure.createSurface
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.nv21
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.utils.SaveUtil
import com.prisavio.deepmedimeasure.viewmodel.Cam30ViewModel
import com.prisavio.deepmedimeasure.viewmodel.RecordViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.math.sin

/**
 * A calling app's part, with Robolectric as the Android host: run it with
 * `mvn test -Dtest=MeasureExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MeasureExample {

    @Test
    fun measure() {
        // 1. Koin with both modules, and the folder the recording is saved in.
        val app = RuntimeEnvironment.getApplication()
        val koin = startKoin { androidContext(app); modules(recordModule, recordViewModule) }.koin
        SaveUtil.filePath = File(app.filesDir, "measure").apply { mkdirs() }

        // 2. The device has one back camera at the LEGACY level; CamHardware picks the camera API.
        addDeviceCamera()
        val hardware = CamHardware(app, CamHardware.BACK)
        koin.get<RepositoryCam30Param>().apply {
            levCam = hardware.getHardware(0)
            selCam = hardware.getId(0)
        }
        println("camera ${hardware.getId(0)}, camera2: ${hardware.getHardware(0)}")

        // 3. The preview view, then the view models; measuring starts.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val camView = AutoFitSurfaceView(activity)
        activity.setContentView(camView)
        koin.get<RepositoryCam30>().camView = camView
        koin.get<RepositoryRecord>().recordTime = 3
        val camera = koin.get<Cam30ViewModel>()
        val record = koin.get<RecordViewModel>()
        camera.measureStart()

        // 4. Each sample goes to the recording, with the finger state, until the recording ends.
        var finger = false
        var ended = false
        camera.mFingerDetect.observeForever { finger = it.peekContent() }
        camera.mPPGsignal.observeForever { event ->
            event.getContentIfNotHandled()?.let {
                record.ppgList.add(it)
                record.recordCheck(true, finger, true, true)
            }
        }
        record.endRecording.observeForever { if (it.peekContent()) ended = true }
        val frames = deliverPulse(camera, camView) { ended }
        println("recording ended after $frames frames: ${record.ppgList.size} samples, ${record.recTimeing.value?.peekContent()} s")

        // 5. Save, and show what was written.
        record.saveData()
        shadowOf(Looper.getMainLooper()).idle()
        println("saved: ${record.saveComplete.value?.peekContent()}")
        SaveUtil.filePath.listFiles()!!.sortedBy { it.name }.forEach {
            println("${it.name}: ${it.useLines { lines -> lines.firstOrNull() } ?: "(empty)"}")
        }
    }

    /** The device's part: a camera that Robolectric's camera manager and camera both list. */
    private fun addDeviceCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    /**
     * The device's part: the surface is created, then a fingertip over the torch gives red NV21
     * frames at 30 fps whose brightness beats at 72 per minute.
     */
    private fun deliverPulse(vm: Cam30ViewModel, view: AutoFitSurfaceView, done: () -> Boolean): Int {
        createSurface(view) { null }
        val active = ReflectionHelpers.getField<ActiveCamera130>(vm, "measureCam130")
        val device = ReflectionHelpers.getField<Camera>(active, "mCamera")
        val thread = ReflectionHelpers.getField<HandlerThread>(active, "cameraThread")
        var frame = 0
        while (!done() && frame < 600) {
            val red = 180 + 20 * sin(2 * Math.PI * 1.2 * frame / 30)
            shadowOf(device).invokePreviewCallback(nv21(intArrayOf(red.toInt(), 30, 20)))
            shadowOf(thread.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
            frame++
        }
        return frame
    }
}
