package com.prisavio.deepmedimeasure

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.HandlerThread
import android.os.Looper
import android.view.SurfaceView
import com.prisavio.deepmedimeasure.camera.AutoFitSurfaceView
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Registers a camera2 camera with Robolectric's camera manager, as a device would list it. */
fun addCamera(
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

fun yuv(rgb: IntArray): IntArray {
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

/** A YUV_420_888 frame of one colour, its chroma planes interleaved as camera2 often gives them. */
class SolidImage(rgb: IntArray, private val w: Int = 1280, private val h: Int = 720) : Image() {
    private val yuv = yuv(rgb)
    private val planes = arrayOf(plane(yuv[0], w, 1, w * h), plane(yuv[1], w, 2, w * h / 2 - 1), plane(yuv[2], w, 2, w * h / 2 - 1))

    private fun plane(value: Int, rowStride: Int, pixelStride: Int, size: Int) = object : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(size) { value.toByte() })
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

/** Starts Koin as a calling app does and puts a surface view in an activity as the camera view. */
fun startWithCamView(): Pair<Koin, AutoFitSurfaceView> {
    val koin = startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(recordModule, recordViewModule) }.koin
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = AutoFitSurfaceView(activity)
    activity.setContentView(view)
    koin.get<RepositoryCam30>().camView = view
    return koin to view
}

/** The device creates the view's surface; the main looper and the camera thread run what follows. */
fun createSurface(view: SurfaceView, cameraThread: () -> HandlerThread?) {
    val holder = shadowOf(view).fakeSurfaceHolder
    holder.callbacks.forEach { it.surfaceCreated(holder) }
    repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        cameraThread()?.let { shadowOf(it.looper).idle() }
    }
}

/** A GL10 stand-in that records each call with its arguments; the texture it generates is 7. */
class RecordingGL {
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        if (method.name == "glGenTextures") (args[1] as IntArray)[args[2] as Int] = 7
        null
    } as GL10
    val config = object : EGLConfig() {}

    fun args(name: String) = calls.last { it.first == name }.second

    /** The floats of the vertex buffer that the last glVertexPointer call handed over. */
    fun vertices(): List<Float> {
        val buffer = (args("glVertexPointer")[3] as FloatBuffer).duplicate()
        return FloatArray(buffer.remaining()).also { buffer.get(it) }.toList()
    }
}
