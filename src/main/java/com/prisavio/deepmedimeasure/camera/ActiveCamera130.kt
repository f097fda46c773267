/*
 * Runs a Camera1 preview at 1280x720 and 30 fps and passes each frame, with a microsecond
 * timestamp, to a registered listener on a background HandlerThread. Construction starts that
 * thread and waits for either the TextureView or the SurfaceView surface; the first one available
 * calls startPreview, which opens the camera, sets its format and size, and allocates three shared
 * frame buffers. The main looper then starts the preview and, 500 ms later, applies focus, torch,
 * metering and exposure compensation. Frames cycle through the three buffers: the camera fills
 * one, the background thread hands it to the listener, and then it is queued again.
 */
package com.prisavio.deepmedimeasure.camera

import android.annotation.TargetApi
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.TextureView
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

/** Camera1-based preview that delivers frames to an [ActiveCamera130Listener]. */
class ActiveCamera130(
    private val context: Context,
    private val cameraView: AutoFitSurfaceView?,
    private val textureView: TextureView?
) {

    /**
     * Set only inside startPreview and cleared in onDestroy; every other method does nothing while
     * it is null.
     */
    private var mCamera: Camera? = null
    /**
     * Stays null until startPreview runs, so getImgFormat throws before the first preview.
     */
    private var mPreviewFormat: Int? = null
    /**
     * Exposure compensation in the camera's steps; it is applied in the delayed step of
     * startPreview and in both cameraPramFix methods.
     */
    private var mCompensation = 0
    /**
     * Camera1 index passed to Camera.open; selectCameraType and setCamParams only change it for
     * the next startPreview.
     */
    private var cameraType = 0
    /**
     * Last value applied by a cameraPramFix method, so that repeating the same value sends nothing
     * to the camera.
     */
    private var camFix = false
    /**
     * False asks for FOCUS_MODE_FIXED and true for FOCUS_MODE_AUTO, each only where the camera
     * lists it.
     */
    private var focusState = false

    /**
     * Runs the listener callbacks, so frame work stays off the main thread.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null


    /**
     * Camera1 area coordinates span -1000..1000, so this is a centred square covering 600 of the
     * 2000 units on each axis, with the maximum weight of 1000.
     */
    private val meterArea: ArrayList<Camera.Area> by lazy {
        val area = ArrayList<Camera.Area>()
        val size = 300
        val rect = Rect(-size, -size, size, size)
        area.add(Camera.Area(rect, 1000))
        return@lazy area
    }

    /**
     * True means torch on; it is read again in the delayed step of each startPreview.
     */
    private var flashMode: Boolean = true


    /**
     * Acts only on a change: it reads a parameters copy, sets torch or off where flash modes
     * exist, and writes the copy back, because edits to the copy do not reach the camera until
     * then.
     */
    fun setflashMode(flashMode: Boolean) {
        if (this.flashMode != flashMode) {
            this.flashMode = flashMode
            mCamera?.parameters?.let {
                if (it.supportedFlashModes != null) {
                    it.flashMode = if (this.flashMode) Camera.Parameters.FLASH_MODE_TORCH else
                        Camera.Parameters.FLASH_MODE_OFF
                }
                mCamera?.parameters = it
            }
        }
    }

    /**
     * Either argument may be null; the holder wins if given, otherwise the texture is used.
     */
    internal fun startPreview(
        surfaceTexture: SurfaceTexture?,
        surfaceHolder: SurfaceHolder?
    ) {
        // cameraType is the Camera1 camera index, for example 0 or 1. A camera still held from an
        // earlier preview is released first, since it cannot be opened twice.
        mCamera?.release()
        val camera = Camera.open(cameraType)

        // The parameters are set in one batch, and the preview surface is attached only
        // afterwards.
        camera!!.parameters.also { parameters ->
            // Emulators get YV12, real devices NV21
            when {
                // These checks only choose the pixel format; any emulator that none of them
                // matches gets NV21.
                Build.FINGERPRINT.startsWith("generic") ||
                        Build.FINGERPRINT.startsWith("unknown") ||
                        Build.MODEL.contains("google_sdk") ||
                        Build.MODEL.contains("Emulator") ||
                        Build.MODEL.contains("Android SDK built for x86") ||
                        Build.MANUFACTURER.contains("Genymotion") ||
                        (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                        "google_sdk" == Build.PRODUCT -> {
                    parameters.previewFormat = ImageFormat.YV12
                }
                else -> {
                    parameters.previewFormat = ImageFormat.NV21
                }
            }
            // The requested format is read back here and becomes the value that getImgFormat
            // returns.
            mPreviewFormat = parameters.previewFormat
            parameters.setRecordingHint(true)
            // Camera1 scales fps by 1000, so 30000..30000 fixes the rate at 30 fps.
            parameters.setPreviewFpsRange(30 * 1000, 30 * 1000)
            parameters.setPreviewSize(1280, 720)
            // Both formats use 12 bits per pixel, so 1280*720*(12/8.0) = 1,382,400 bytes per
            // frame.
            dataBuffer =
                (1280 * 720 * (ImageFormat.getBitsPerPixel(parameters.previewFormat) / 8.0)).toInt()
            // Three buffers let the camera fill one while up to two others wait for the background
            // thread.
            dataBuffer0 = ByteArray(dataBuffer)
            dataBuffer1 = ByteArray(dataBuffer)
            dataBuffer2 = ByteArray(dataBuffer)
            camera.parameters = parameters
            // Because also returns the non-null holder, the texture branch runs only when the
            // holder is null.
            surfaceHolder?.also {
                camera.setPreviewDisplay(it)
            } ?: camera.setPreviewTexture(surfaceTexture)
            mCamera = camera
            //Preview 시작
            //카메라 회전 90도
            Handler(Looper.getMainLooper()).post(object : Runnable {
                // This runs on the main looper after mCamera is assigned, and it skips everything
                // if onDestroy has cleared the camera by then.
                override fun run() {
                    mCamera?.also {
                        it.setDisplayOrientation(90)
                        it.addCallbackBuffer(dataBuffer0)
                        it.addCallbackBuffer(dataBuffer1)
                        it.addCallbackBuffer(dataBuffer2)
                        // With a buffered callback, frames arrive only while queued buffers
                        // remain, so each buffer must come back through addCallbackBuffer.
                        it.setPreviewCallbackWithBuffer(object : Camera.PreviewCallback {
                            override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
                                // When cameraHandler is null, nothing is posted, so the listener
                                // is not called and this buffer is not queued again.
                                cameraHandler?.post(object : Runnable {
                                    override fun run() {
                                        // The timestamp is taken when the background thread runs,
                                        // not when the frame was captured.
                                        mListener?.getImage(
                                            data,
                                            TimeUnit.NANOSECONDS.toMicros(SystemClock.elapsedRealtimeNanos())
                                        )
                                        // Queued again only after the listener returns, so the
                                        // listener may read data only during getImage.
                                        camera.addCallbackBuffer(data)
                                    }
                                })
                            }
                        })
                        // It starts only after the buffers and callback are set up, so the first
                        // frames already have buffers to land in.
                        it.startPreview()
                    }

                    // The focus, torch and exposure settings are applied 500 ms after the preview
                    // starts instead of together with the format and size.
                    Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                        override fun run() {
                            mCamera?.also {
                                it.parameters?.let { params ->
                                    val supportedFocusModes =
                                        params.supportedFocusModes
                                    if (supportedFocusModes != null) {
                                        // focusState is read when this step runs, so a
                                        // setFocusState call made in the 500 ms wait still takes
                                        // effect.
                                        if (!focusState) {
                                            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                                                params.focusMode =
                                                    Camera.Parameters.FOCUS_MODE_FIXED
                                            }
                                        } else {
                                            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                                params.focusMode =
                                                    Camera.Parameters.FOCUS_MODE_AUTO
                                            }
                                        }
                                    }
                                    val supportedFlashModes = params.supportedFlashModes
                                    if (supportedFlashModes != null) {
                                        // Where the torch is supported, it follows flashMode.
                                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                            params.flashMode = if (flashMode) Camera.Parameters.FLASH_MODE_TORCH else
                                                Camera.Parameters.FLASH_MODE_OFF
                                        }
                                    }
                                    // The locks are released on every new preview, whatever camFix
                                    // last applied.
                                    params.setAutoWhiteBalanceLock(false)
                                    params.setAutoExposureLock(false)
                                    // The shared centred area and the current mCompensation are
                                    // applied on each start, so later setCompensation calls wait
                                    // for the next startPreview or a cameraPramFix call.
                                    params.meteringAreas = meterArea
                                    params.exposureCompensation = mCompensation
                                    it.parameters = params
                                }
                            }
                        }
                    }, 500)
                }
            })

        }

    }

    /**
     * Only the constructor calls this; the callbacks below start a preview each time their surface
     * is created or becomes available.
     */
    private fun openCamera() {
        startBackgroundThread()

        textureView?.surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    startPreview(surface, null)
                }
            }
        // When a SurfaceView is given, the preview is shown in a buffer of fixed 1280x720 size.
        cameraView?.also {
            it.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int
                ) {
                }

                // The buffer size is fixed before the preview starts, so it matches the requested
                // preview size.
                override fun surfaceCreated(holder: SurfaceHolder) {
                    holder.setFixedSize(1280, 720)
                    it.setAspectRatio(1280, 720)
                    // Posting to the view's queue delays startPreview until the current surface
                    // callback has returned.
                    it.post(object : Runnable {
                        override fun run() {

                            startPreview(null, holder)
                        }
                    })
                }
            })
        }

    }


    /**
     * It locks or unlocks auto white balance and exposure together and applies the centred
     * metering area and the current compensation again; with no camera or no change it does
     * nothing.
     */
    fun cameraPramFix(camFix: Boolean) {
        if (mCamera != null && this.camFix != camFix) {
            this.camFix = camFix
            mCamera?.let {
                val params = it.parameters
                params?.let {
                    it.setAutoWhiteBalanceLock(camFix)
                    it.setAutoExposureLock(camFix)
                    it.meteringAreas = meterArea
                    it.exposureCompensation = mCompensation
                }
                it.parameters = params
            }
        }

    }

    /**
     * It applies the same locks, metering area and compensation as cameraPramFix, under the same
     * rules for no camera and no change.
     */
    fun cameraPramFixFace(camFix: Boolean, centerLoc: FloatArray?) {
        if (mCamera != null && this.camFix != camFix) {
            this.camFix = camFix
            mCamera?.let {
                val params = it.parameters
                params?.let {
                    it.setAutoWhiteBalanceLock(camFix)
                    it.setAutoExposureLock(camFix)
                    it.meteringAreas = meterArea
                    it.exposureCompensation = mCompensation
                }
                it.parameters = params
            }
        }
    }


    /**
     * type must be numeric text such as MAINCAMERA or FRONTCAMERA; anything else makes toInt throw
     * NumberFormatException.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun selectCameraType(type: String) {

        cameraType = type.toInt()
    }


    /**
     * It is only stored; the camera gets the value in the next delayed step or cameraPramFix call.
     */
    fun setCompensation(compensation: Int) {
        mCompensation = compensation
    }

    /**
     * It is only stored; the camera reads it in the delayed step of startPreview.
     */
    fun setFocusState(state: Boolean) {
        focusState = state
    }


    /**
     * Stops the current preview and its background thread, starts a new thread, then starts a
     * preview with the new type and compensation.
     */
    fun setCamParams(type: Int, compensation: Int) {
        cameraType = type
        mCompensation = compensation
        //stop
        onPause()
        stopBackgroundThread()
        startBackgroundThread()

        startPreview(
            textureView?.surfaceTexture,
            cameraView?.holder
        )
    }

    /**
     * It throws NullPointerException if no preview has started yet.
     */
    fun getImgFormat(): Int {
        return mPreviewFormat!!
    }

    /**
     * It stops frame delivery but keeps the camera open, so startPreview or onDestroy must follow.
     */
    fun onPause() {
        mCamera?.stopPreview()

    }

    fun onDestroy() {
        // Frames already queued finish first, while their buffers can still go back to the camera.
        stopBackgroundThread()
        mCamera?.also {
            it.setPreviewCallbackWithBuffer(null)
            it.release()
        }
        mCamera = null
    }

    private fun startBackgroundThread() {
        // A new thread and handler replace the old references, so a stop is needed first to avoid
        // leaving the old thread running.
        cameraThread = HandlerThread("Camera1 Background")
            .also { it.start() }
        cameraHandler = cameraThread?.looper?.let { Handler(it) }
    }

    /** Stops the background thread and its [Handler].  */
    private fun stopBackgroundThread() {
        // quitSafely still runs messages already queued, and join blocks the caller until the
        // thread ends.
        cameraThread?.let {
            it.quitSafely()
            it.join()
        }
        cameraHandler = null
    }


    /**
     * getImage runs on the background thread and receives the buffer that the camera will reuse.
     */
    interface ActiveCamera130Listener {
        fun getImage(
            data: ByteArray?,
            timestamp: Long
        )

    }

    fun setOnActiveCamera130Listener(listener: ActiveCamera130Listener) {
        mListener = listener
    }


    private var mListener: ActiveCamera130Listener? = null

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every field above
     * already has its value when openCamera runs.
     */
    init {
        openCamera()
    }


    /**
     * These two constants are the strings that selectCameraType accepts.
     */
    companion object {
        const val MAINCAMERA = "0"
        const val FRONTCAMERA = "1"

        /**
         * Living in the companion, these buffers are shared by every instance, and each
         * startPreview reallocates them.
         */
        private var dataBuffer by Delegates.notNull<Int>()
        private var dataBuffer0 by Delegates.notNull<ByteArray>()
        private var dataBuffer1 by Delegates.notNull<ByteArray>()
        private var dataBuffer2 by Delegates.notNull<ByteArray>()

    }


}
