/*
 * Runs one camera at a steady 120 frames per second in a constrained high-speed session that feeds
 * an on-screen preview and a MediaRecorder, and samples the preview to report a mean green value.
 * The constructor starts a handler thread and waits for the TextureView or SurfaceView surface.
 * When the surface is ready, initializeCamera opens the device and builds the session on the main
 * dispatcher. createCaptureSession prepares a new recorder, starts a sampling task on thrPool, and
 * on configuration applies getNormalImg's fixed exposure and colour settings before starting the
 * repeating burst. onPause tears down the camera, recorder, pool and thread, and setCamParams runs
 * that teardown before reopening.
 */
package com.prisavio.deepmedimeasure.camera

import android.annotation.SuppressLint
import android.content.ContentValues.TAG
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Rational
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

import androidx.annotation.RequiresApi

import com.prisavio.deepmedimeasure.utils.SaveUtil
import com.prisavio.deepmedimeasure.utils.TimeSynch

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Needs API 23, where constrained high-speed sessions exist. If both views are non-null, the
 * preview surface comes from cameraView, while pixel sampling reads only textureView.
 */
@RequiresApi(Build.VERSION_CODES.M)
class ActiveCamera2120(
    private val context: Context,
    private val cameraView: AutoFitSurfaceView?,
    internal val textureView: TextureView?
) {

    /**
     * Counted in CONTROL_AE_COMPENSATION_STEP units. getNormalImg reads it only while a session is
     * being configured, so a value from setCompensation reaches the camera at the next session.
     */
    private var compensation: Int = 20
    /**
     * Shared by createCaptureSession, getNormalImg and setflashMode. Every repeating burst is
     * built from it, so a change here reaches the camera only when a burst is rebuilt.
     */
    internal var previewRequestBuilder: CaptureRequest.Builder? = null

    // camera Characteristics
    private var camera: CameraDevice? = null
    /**
     * Set only by selectCameraType. setCamParams changes cameraId but leaves this and arrayRect as
     * they were.
     */
    private var characteristics: CameraCharacteristics? = null
    /**
     * Sensor active array, used by getNormalImg to place the metering region. While it is null, no
     * AF or AE regions are set.
     */
    private var arrayRect: Rect? = null
    /**
     * Set after createCaptureSession returns. setflashMode replaces the burst on this session.
     */
    private var captureSession: CameraConstrainedHighSpeedCaptureSession? = null
    private var cameraThread: HandlerThread? = null
    /**
     * Delivers camera, session and capture callbacks. It is null between stopBackgroundThread and
     * the next startBackgroundThread.
     */
    internal var cameraHandler: Handler? = null
    private var timeSynch: TimeSynch? = null
    var mMediaRecorder: MediaRecorder? = null
    /**
     * Runs the preview sampling task. onPause shuts it down, and createCaptureSession replaces a
     * shut-down pool.
     */
    private var thrPool = Executors.newScheduledThreadPool(2)

    /**
     * Red, green and blue sums over the sample grid, reset each tick. Each sum is at most 1600 ×
     * 255 = 408000, well within Int.
     */
    internal var dataBuffer: IntArray? = intArrayOf(0, 0, 0)
    /**
     * 1280 / 60 is 21 in integer division, so entry i is 21 × i, from 0 to 1239. The sampler uses
     * indices 10 to 49, giving x = 210 to 1029.
     */
    internal val initWidth = IntArray(60).apply {
        for (i in indices) this[i] = 1280 / size * i
    }
    /**
     * 720 / 60 is 12, so entry i is 12 × i, from 0 to 708. Indices 10 to 49 give y = 120 to 588,
     * which with initWidth makes a 40 × 40 grid of 1600 points.
     */
    internal val initHeight: IntArray = IntArray(60).apply {
        for (i in indices) this[i] = 720 / size * i
    }

    private val cameraManager: CameraManager by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Posts to cameraHandler, so the companion fields are written on the camera thread. The !!
     * throws if a result lacks sensitivity or exposure time.
     */
    internal val captureCallback: CameraCaptureSession.CaptureCallback by lazy {
        object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult
            ) {
                cameraHandler?.post {
                    isoVal = result[CaptureResult.SENSOR_SENSITIVITY]!!
                    sutterspeed = result[CaptureResult.SENSOR_EXPOSURE_TIME]!!
                }
            }
        }
    }

    /**
     * Resolved on first use in createCaptureSession and reused by every later session. For a
     * TextureView the SurfaceTexture must exist by then; its buffer is sized 1280 × 720 to match
     * the recorder.
     */
    private val surface by lazy {
        when {
            cameraView != null -> cameraView.holder?.surface
            textureView != null -> Surface(textureView.surfaceTexture?.apply {
                setDefaultBufferSize(1280, 720)
            })
            else -> null
        }
    }

    // must be init
    private lateinit var cameraId: String
    /**
     * init sets this to true, so the first session starts with the torch on unless
     * setflashMode(false) runs before it.
     */
    private var flashMode = false
    companion object {
        const val fps120 = 120
        private val zeroR = Rational(0, 1)
        private val oneR = Rational(1, 1)
        /**
         * Shared by every instance. They hold the last completed capture's ISO and its exposure
         * time in nanoseconds.
         */
        internal var isoVal: Int = 0
        internal var sutterspeed: Long = 0L
    }

    /**
     * cameraId is lateinit, so selectCameraType must run before a surface becomes ready, or
     * initializeCamera throws.
     */
    init {
        flashMode = true
        startBackgroundThread()
        textureView?.let {
            it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {}

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    initializeCamera()
                }
            }
        }
        cameraView?.let { afView ->
            afView.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceDestroyed(holder: SurfaceHolder) {}
                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int
                ) {
                }

                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Fixes the buffer at 1280 × 720 to match the recorder. Posting
                    // initializeCamera lets it run after this callback returns.
                    holder.setFixedSize(1280, 720)
                    afView.setAspectRatio(1280, 720)
                    afView.post {
                        initializeCamera()
                    }
                }
            })
        }
    }

    /**
     * Starts on the main dispatcher and suspends until cameraHandler delivers the camera
     * callbacks. If openCamera is cancelled or fails, the job ends there and no session is
     * created.
     */
    internal fun initializeCamera() = GlobalScope.launch(Dispatchers.Main) {
        camera = openCamera(cameraManager, cameraId, cameraHandler)
        captureSession = createCaptureSession(camera!!, cameraHandler)
    }

    // open camera using manager, camera id, and handler.
    @SuppressLint("MissingPermission")
    internal suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) = cont.resume(device)
            override fun onDisconnected(device: CameraDevice) {
                // Another app took the camera: it is closed, and an open still pending ends.
                device.close()
                cont.cancel()
            }
            // Turns the error code into a readable message for the exception.
            override fun onError(device: CameraDevice, error: Int) {
                val msg = when (error) {
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                    else -> "Unknown"
                }
                val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
                Log.e(TAG, exc.message, exc)
                // Resumes only while still active, so an error after onOpened or after a
                // disconnect does not resume a second time.
                if (cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    // create capture session
    // add surfaces.
    internal suspend fun createCaptureSession(
        device: CameraDevice,
        handler: Handler?
    ): CameraConstrainedHighSpeedCaptureSession {
        // The limit is 10000 ms. When it is reached, the recorder's info listener fires. A recorder
        // from an earlier session is released before it is replaced.
        mMediaRecorder?.release()
        mMediaRecorder = getMediaRecoderCam120(10000)
        // The surface exists only after prepare in getMediaRecoderCam120, and !! throws if it is
        // missing.
        val recordSurface = mMediaRecorder?.surface!!

        return suspendCoroutine { cont ->
            // contract for setting camera device request, session
            previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL).apply {
                surface?.let {
                    addTarget(it)
                }
                if (flashMode) {
                    this.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                } else {
                    this.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                }
                addTarget(recordSurface)
                // A fixed range of 120 to 120 matches the recorder's frame rate.
                this.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps120, fps120))
            }

            // Holds the preview first when there is one, otherwise only the recorder.
            val surfaces = surface?.let { arrayListOf(it, recordSurface) }
                ?: listOf(recordSurface)

            // sample a grid of preview pixels and report the summed green channel
            var dispState = true
            var greenSig = 0f
            // Sampling starts after 100 ms and repeats every 33 ms, about 30 times a second. onPause
            // shuts the pool down, so a session after it samples on a new pool.
            if (thrPool.isShutdown) thrPool = Executors.newScheduledThreadPool(2)
            thrPool.scheduleAtFixedRate({
                if (dispState) {
                    dispState = false
                    // The bitmap is read on a pool thread, not the main thread.
                    textureView?.bitmap?.let { bitmap ->
                        dataBuffer?.let {
                            it[0] = 0
                            it[1] = 0
                            it[2] = 0
                            for (i in 10 until initWidth.size - 10)
                                for (j in 10 until initHeight.size - 10) {
                                    val color = bitmap.getPixel(initWidth[i], initHeight[j])
                                    it[0] += Color.red(color)
                                    it[1] += Color.green(color)
                                    it[2] += Color.blue(color)
                                }
                            // Mean green over the 1600 points, from 0 to 255. For example, a sum
                            // of 240000 gives 150.0.
                            greenSig = it[1] / 1600.0f
                            dispState = true
                        }
                    }
                    // The timestamp is elapsedRealtime in microseconds, a boot-based clock rather
                    // than wall time.
                    mListener?.getSignal(greenSig, TimeUnit.NANOSECONDS.toMicros(SystemClock.elapsedRealtimeNanos()))
                }
            }, 100, 33, TimeUnit.MILLISECONDS)

            // block and wait until the camera session will be created.
            device.createConstrainedHighSpeedCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // getNormalImg must change the builder before build(), so that every
                        // request in the burst carries its settings.
                        cont.resume(session as CameraConstrainedHighSpeedCaptureSession)

                        // put the setting values into the CameraView
                        previewRequestBuilder?.let { getNormalImg(it) }
                        // repeat continuously
                        session.setRepeatingBurst(
                            session.createHighSpeedRequestList(previewRequestBuilder?.build()!!),
                            captureCallback,
                            cameraHandler
                        )
                    }

                    // The exception reaches createCaptureSession's caller, and captureSession is
                    // not assigned.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        val exc =
                            RuntimeException("Camera ${device.id} session configuration failed")
                        cont.resumeWithException(exc)
                    }
                },
                handler
            )
        }
    }

    /**
     * Reads the characteristics once for the chosen id. The active array from here places the
     * metering region.
     */
    fun selectCameraType(type: String) {
        cameraId = type
        characteristics = cameraManager.getCameraCharacteristics(cameraId)
        arrayRect = characteristics?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        timeSynch = TimeSynch(characteristics)
    }

    fun setflashMode(flashMode: Boolean) {
        // Repeating the current value does nothing, so no burst is rebuilt.
        if (this.flashMode == flashMode)
            return

        this.flashMode = flashMode

        if (flashMode) {
            previewRequestBuilder?.set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_TORCH
            )
        } else {
            previewRequestBuilder?.set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_OFF
            )
        }

        // The burst is replaced only on a live session. Otherwise, the next createCaptureSession
        // builds its request from flashMode.
        captureSession?.let {
            val requestList =
                it.createHighSpeedRequestList(previewRequestBuilder?.build()!!)
            it.setRepeatingBurst(requestList, captureCallback, cameraHandler)
        }
    }

    /**
     * Centres a metering box a fifth of the array in each dimension. For a 4000 × 3000 array the
     * box starts at (1600, 1200) and is 800 × 600.
     */
    internal fun getNormalImg(builder: CaptureRequest.Builder) {
        arrayRect?.let {
            // set the ROI (the specific region of image) to auto focus and auto exposure
            val meterAreas = arrayOf(
                MeteringRectangle(
                    it.centerX() - it.width() / 10,
                    it.centerY() - it.height() / 10,
                    it.width() / 5,
                    it.height() / 5,
                    MeteringRectangle.METERING_WEIGHT_MAX
                )
            )
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, meterAreas)
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, meterAreas)
        }

        // 20 unless setCompensation or setCamParams gave another value. The unit is
        // CONTROL_AE_COMPENSATION_STEP.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
        // CONTROL_MODE_AUTO lets the separate AE, AF and AWB modes below take effect.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

        // enable the auto exposure
        builder.set(
            CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON
        ) // 0: turn off, 1: turn on

        // disable the auto focus
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_OFF
        )

        // disable the auto white balance
        builder.set(
            CaptureRequest.CONTROL_AWB_MODE,
            CaptureRequest.CONTROL_AWB_MODE_OFF
        ) // 0: turn off, 1: turn on
        // With AWB off, these unit gains leave every channel unscaled, and the identity matrix
        // maps each channel to itself.
        builder.set(
            CaptureRequest.COLOR_CORRECTION_GAINS,
            RggbChannelVector(
                1.0f,
                1.0f,
                1.0f,
                1.0f
            )
        )
        builder.set(
            CaptureRequest.COLOR_CORRECTION_TRANSFORM,
            ColorSpaceTransform(
                arrayOf(
                    oneR,
                    zeroR,
                    zeroR,
                    zeroR,
                    oneR,
                    zeroR,
                    zeroR,
                    zeroR,
                    oneR
                )
            )
        ) // turn off color correction
    }

    /**
     * Changes the camera and compensation together and rebuilds everything. onPause comes first,
     * and the new thread supplies the cameraHandler that initializeCamera uses.
     */
    fun setCamParams(cameraId: String, compensation: Int) {
        this.cameraId = cameraId
        this.compensation = compensation

        onPause()
        startBackgroundThread()

        initializeCamera()
    }

    private fun getMediaRecoderCam120(recordTime : Int): MediaRecorder {
        return MediaRecorder().apply {
            // MediaRecorder needs its setters in this order: source before format, format before
            // encoder, size and rate, and prepare last.
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // Each session writes to the same file name, overwriting the one before.
            setOutputFile(File(SaveUtil.filePath, "imsi1111.mp4").toString())
            setVideoEncodingBitRate(1000000)
            setVideoFrameRate(fps120)
            setVideoSize(1280, 720)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setMaxDuration(recordTime)
            // Fires for any recorder info event, including the limit set by setMaxDuration being
            // reached.
            setOnInfoListener { mr, _, _ ->
                mListener?.videoRecordCompleted(mr)
            }
            prepare()
        }
    }

    /**
     * The recorder must already be prepared by createCaptureSession. If there is none, nothing
     * starts.
     */
    fun startRecord() {
        Handler(Looper.getMainLooper()).post {
            mMediaRecorder?.start()
        }
    }

    fun setCompensation(compensation: Int) {
        this.compensation = compensation
    }

    fun getImgFormat() = ImageFormat.YUV_420_888

    /**
     * Any failure during teardown is logged and the steps after it are skipped.
     */
    fun onPause() {
        try {
            camera?.close()
            camera = null
            // The next session prepares a new recorder.
            mMediaRecorder?.release()
            mMediaRecorder = null
            thrPool.shutdown()
            stopBackgroundThread()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }
    }

    // handler thread related
    private fun startBackgroundThread() {
        cameraThread = HandlerThread("Camera2 Background").also { it.start() }
        cameraHandler = cameraThread?.looper?.let { Handler(it) }
    }

    private fun stopBackgroundThread() {
        // join blocks the caller until the thread's looper has finished its queued messages.
        cameraThread?.quitSafely()
        cameraThread?.join()
        cameraHandler = null
    }

    /**
     * getSignal runs on a thrPool thread about every 33 ms. videoRecordCompleted receives the
     * recorder that raised the info event.
     */
    interface OnMeasureCam2120Listener {
        fun getSignal(greenSig: Float, timestamp: Long)
        fun videoRecordCompleted(recorder: MediaRecorder)
    }

    private var mListener: OnMeasureCam2120Listener? = null

    fun setOnMeasureCam2120Listener(listener: OnMeasureCam2120Listener) {
        mListener = listener
    }
}
