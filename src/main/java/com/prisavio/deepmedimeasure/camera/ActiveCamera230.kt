/*
 * Runs one Camera2 camera that streams to an optional on-screen surface and to a 1280x720 YUV
 * ImageReader at a fixed 30 fps, and hands each frame to a listener with a converted timestamp.
 * The camera opens from the view's surface callback: openCamera and then createCaptureSession
 * suspend in turn, and the session starts a repeating request built from a builder that is kept
 * afterwards. The flash, exposure-fix and face-metering methods change that stored builder and
 * issue the request again. A capture callback copies the latest ISO, exposure time and colour
 * gains into companion fields, which the frame listener and the fix methods read later. Frames
 * reach the listener only after selectCameraType has set timeSync, and callbacks run on a
 * background HandlerThread that onPause stops.
 */
package com.prisavio.deepmedimeasure.camera

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ContentValues.TAG
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Rational
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import com.prisavio.deepmedimeasure.utils.TimeSynch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Either view may be null; the preview surface comes from cameraView if present, else from
 * textureView, and with neither only the ImageReader receives frames.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ActiveCamera230(
    private val context: Context,
    private val cameraView: AutoFitSurfaceView?,
    private val textureView: TextureView?
) {

    /**
     * The exposure values below live in the companion, so every instance shares them; they are
     * written from the capture callback on the camera thread.
     */
    companion object {
        const val MAINCAMERA = "0"
        const val FRONTCAMERA = "1"
        const val TYPE_RAW_IMG = 0
        const val TYPE_NORMAL_IMG = 1
        const val fps30 = 30
        /**
         * zeroR and oneR are the entries used to build the identity colour transform in the
         * request setters.
         */
        internal val zeroR = Rational(0, 1)
        internal val oneR = Rational(1, 1)
        /**
         * isoVal and shutterspeed stay 0 until a completed capture reports them; the image
         * listener reports them only once both are non-zero.
         */
        internal var isoVal: Int = 0
        internal var shutterspeed: Long = 0
        /**
         * Starts as unity gains and is replaced by each reported COLOR_CORRECTION_GAINS;
         * cameraPramFixFace sends it back as manual gains.
         */
        internal var rggb: RggbChannelVector? = RggbChannelVector(1.0f, 1.0f, 1.0f, 1.0f)
    }

    private val cameraManager: CameraManager by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    private var camera: CameraDevice? = null
    private var imageReader: ImageReader? = null
    /**
     * session and previewRequestBuilder are set by createCaptureSession; later setters mutate this
     * one builder and rebuild the repeating request from it, so earlier settings carry over.
     */
    internal var session: CameraCaptureSession? = null
    internal var previewRequestBuilder: CaptureRequest.Builder? = null
    private var cameraThread: HandlerThread? = null
    internal var cameraHandler: Handler? = null

    /**
     * Set only by selectCameraType; while null, the image listener forwards nothing.
     */
    internal var timeSync : TimeSynch? = null
    /**
     * Shared toggle for cameraPramFix and cameraPramFixFace; each acts only when the requested
     * value differs from this one.
     */
    private var camFix = false
    /**
     * Each completed result is handled on the camera handler, and a field is overwritten only when
     * its key is present, so missing keys keep the previous values.
     */
    private val captureCallback: CaptureCallback by lazy {
        object : CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult
            ) {
                cameraHandler?.post {
                    val iso: Int? = result.get(CaptureResult.SENSOR_SENSITIVITY)
                    if (iso != null) {
                        isoVal = iso
                    }
                    val ss: Long? = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                    if (ss != null) {
                        shutterspeed = ss
                    }
                    val channelColor = result.get(CaptureResult.COLOR_CORRECTION_GAINS)
                    if (channelColor != null) {
                        // The reported gains are copied into a new vector, not kept as a reference
                        // to the result.
                        rggb = RggbChannelVector(
                            channelColor.red,
                            channelColor.greenOdd,
                            channelColor.greenEven,
                            channelColor.blue
                        )
                    }
                }
            }
        }
    }
    /**
     * acquireLatestImage returns the newest frame and drops older queued ones, so a slow listener
     * skips frames instead of filling the reader's three buffers.
     */
    private val onImageAvailableListener by lazy {
        object : ImageReader.OnImageAvailableListener {
            override fun onImageAvailable(reader: ImageReader?) {
                cameraHandler?.post {
                    val image = reader?.acquireLatestImage()
                    if(image != null) {
                        timeSync?.let {
                            mListener?.also { listener ->
                                listener.getImage(image, TimeUnit.NANOSECONDS.toMicros(it.getTime(image.timestamp)))
                                if(isoVal != 0 && shutterspeed != 0L) listener.getCamParam(isoVal, shutterspeed) }
                            // The image is closed as soon as the listener returns, so a listener
                            // must copy anything it needs from it inside getImage.
                            image.close()
                        }
                    }
                }
            }
        }
    }
    /**
     * Lazy, so the surface is resolved once, at first use in createCaptureSession, and is never
     * looked up again; for a TextureView this happens after onSurfaceTextureAvailable has fired.
     */
    private val surface: Surface? by lazy {
        if (cameraView != null) {
            cameraView.holder?.surface
        } else {
            if (textureView != null) Surface(textureView.surfaceTexture) else null
        }
    }
    /**
     * Starts as the first entry of cameraIdList; selectCameraType and setCamParams replace it.
     */
    private lateinit var cameraId: String

    //Camera settings
    private var arrayRect: Rect? = null
    /**
     * These capability lists stay null until selectCameraType; every setter skips a mode whose
     * list is null or does not contain it.
     */
    private var toneMapList: IntArray? = null
    private var optStbleList: IntArray? = null
    private var vidStableList: IntArray? = null
    private var noiseReductionList: IntArray? = null
    private var colorCorrAberrList: IntArray? = null
    private var shadeMapList: IntArray? = null
    private var edgeList: IntArray? = null

    /**
     * AE compensation index that is written into the builder; changing it alone does not touch a
     * running request.
     */
    private var compensation: Int = 0
    /**
     * Read when createCaptureSession builds the request and changed by setflashMode.
     */
    private var flashMode = false


    /**
     * The background thread starts before any listener is registered, because every camera
     * callback is posted to cameraHandler; the camera itself opens later, from a surface callback.
     */
    init {
        cameraId = cameraManager.cameraIdList[0]
        startBackgroundThread()
        textureView?.let {
            it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {

                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    // The camera is started only after the texture exists, which the lazy surface
                    // relies on.
                    initializeCamera()
                }
            }
        }

        cameraView?.let {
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

                // The buffer is fixed at 1280x720, the size of the ImageReader and of the divisors
                // used in cameraPramFixFace.
                override fun surfaceCreated(holder: SurfaceHolder) {
                    holder.setFixedSize(
                        1280,
                        720
                    )
                    it.setAspectRatio(1280, 720)
                    // Posting to the view delays camera start until this callback has returned.
                    it.post { initializeCamera() }
                }
            })
        }
    }

    //interface includes Image and camera brightness value function
    internal var mListener: ActiveCamera230Listener? = null

    /**
     * getImage is called on the camera thread, and getCamParam follows it for the same frame when
     * exposure values are known.
     */
    interface ActiveCamera230Listener {
        fun getImage(image:Image, timestamp : Long)
        fun getCamParam(iso: Int, shutterSpeed: Long)
    }

    fun setOnActiveCamera230Listener(listener: ActiveCamera230Listener){
        mListener = listener
    }

    /**
     * Runs on the main dispatcher; openCamera suspends until the device opens, then
     * createCaptureSession suspends until the session is configured, and camera is assigned only
     * after both succeed; an exception from either ends the job.
     */
    internal fun initializeCamera(): Job = GlobalScope.launch(Dispatchers.Main) {
        // Open the selected camera, then start a capture session on it
        camera = openCamera(cameraManager, cameraId, cameraHandler).apply {
            session = createCaptureSession(this, cameraHandler)
        }
    }
    /**
     * Needs the CAMERA permission to have been granted already; device callbacks arrive on the
     * given handler.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine{ cont ->
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) = cont.resume(device)

            override fun onDisconnected(device: CameraDevice) {
                // Another app took the camera: it is closed, and an open still pending ends.
                device.close()
                // Cancelling makes the waiting initializeCamera job end with a cancellation, so
                // camera and session are not assigned.
                cont.cancel()
            }

            override fun onError(device: CameraDevice, error: Int) {
                val msg = when (error) {
                    ERROR_CAMERA_IN_USE -> "Camera in use"
                    ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                    ERROR_CAMERA_DISABLED -> "Device policy"
                    ERROR_CAMERA_DEVICE -> "Fatal (device)"
                    ERROR_CAMERA_SERVICE -> "Fatal (service)"
                    else -> "Unknown"
                }
                val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
                Log.e(TAG, exc.message, exc)
                // onError may arrive after onOpened has already resumed the continuation, and a
                // second resume would throw, so it resumes only while still waiting.
                if(cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Each call makes a new ImageReader (1280x720, YUV_420_888, at most three images) and a
     * TEMPLATE_RECORD builder that targets the preview surface, when there is one, and the reader,
     * with AE held to 30-30 fps; the builder is stored before the session exists.
     */
    internal suspend fun createCaptureSession(
        device: CameraDevice,
        handler: Handler?
    ): CameraCaptureSession = suspendCoroutine { cont ->

        imageReader = ImageReader.newInstance(
            1280, 720, getImgFormat(), 3
        )
        imageReader?.setOnImageAvailableListener(onImageAvailableListener, cameraHandler)
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            surface?.let { addTarget(it) }
            if (flashMode) set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_TORCH
            ) else set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            // The reader was created just above, so its surface is present here.
            addTarget(imageReader?.surface!!)

            set(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                Range(fps30, fps30)
            )
            previewRequestBuilder = this
        }

        // The session must be configured with every surface the builder targets, or the repeating
        // request is rejected.
        val surfaceList =
            if(surface == null) listOf(imageReader?.surface) else listOf(surface, imageReader?.surface)
        // Only id "1" gets the automatic settings; every other id gets the manual settings of
        // getRAWImg, while frames stay YUV in both cases.
        val typeImg = if(cameraId == "1") TYPE_NORMAL_IMG
        else TYPE_RAW_IMG

        device.createCaptureSession(surfaceList, object : CameraCaptureSession.StateCallback(){
            override fun onConfigured(session: CameraCaptureSession) {
                // The caller resumes first, and the mode settings and repeating request are still
                // applied in this callback on the handler thread.
                cont.resume(session)

                previewRequestBuilder?.let {

                    // The mode settings go into the stored builder, so later toggles start from
                    // them.
                    if (typeImg == TYPE_RAW_IMG) getRAWImg(it)
                    else if (typeImg == TYPE_NORMAL_IMG) getNormalImg(it)

                    session.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
                }
            }

            // The failure reaches initializeCamera as the exception that ends its job.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                val exc = RuntimeException("Camera ${device.id} session configuration failed")
                cont.resumeWithException(exc)
            }
        }, handler)

    }

    /**
     * Reads characteristics for the given id and builds timeSync from them, but does not reopen
     * the camera; the id takes effect at the next initializeCamera, from a surface callback or
     * setCamParams.
     */
    fun selectCameraType(type: String){
        cameraId = type
        val chars = cameraManager.getCameraCharacteristics(cameraId)
        timeSync = TimeSynch(chars)
        arrayRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        toneMapList =
            chars.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES)
        optStbleList =
            chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
        vidStableList =
            chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
        noiseReductionList = chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)

        colorCorrAberrList =
            chars.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES)
        // Below API 23 the edge and shading lists stay null, so their settings are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            edgeList = chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
            shadeMapList = chars.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES)
        }
    }

    fun setflashMode(flashMode: Boolean) {
        if (this.flashMode != flashMode) {
            this.flashMode = flashMode
            previewRequestBuilder?.let {
                if (flashMode) it.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH
                )
                else it.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                session?.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
            }
        }
    }

    /**
     * AE stays on with the stored compensation while AF and AWB are off; unity gains plus an
     * identity transform leave colour channels unscaled, and stabilisation, aberration correction
     * and the shading map are turned off where the device lists that mode.
     */
    internal fun getRAWImg(builder: CaptureRequest.Builder) {
        builder.set(
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
            compensation
        )
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF) //즉, 화이트밸런스 하지 않는다.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        // With AWB off, TRANSFORM_MATRIX mode makes the device use the gains and transform set in
        // the next two calls.
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(1.0f, 1.0f,1.0f,1.0f))

        builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ColorSpaceTransform(arrayOf(
            //R
                oneR, zeroR, zeroR,
            //G
                zeroR, oneR, zeroR,
            //B
                zeroR, zeroR, oneR
            )))

        optStbleList?.let { if (it.contains(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF))
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
        }

        vidStableList?.let { if (it.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF))
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)}

        colorCorrAberrList?.let { if (it.contains(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)) builder.set(
            CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)}

        // Tonemap and noise-reduction lists are read on every API level, but they are applied here
        // only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toneMapList?.let {
                if (it.contains(CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)) builder.set(
                    CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY
                )
            }

            noiseReductionList?.let {
                if (it.contains(CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)) builder.set(
                    CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG
                )
            }

            shadeMapList?.let {  if (it.contains(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF))
                builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF)}

            edgeList?.let {  if (it.contains(CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG))
                builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG)}

        }
    }

    /**
     * All three automatic loops stay on, with the stored compensation; from API 23 it adds the
     * same tonemap and noise-reduction choices as getRAWImg.
     */
    internal fun getNormalImg(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO) //즉, 화이트밸런스를 하겠다
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toneMapList?.let { if (it.contains(CaptureRequest.TONEMAP_MODE_HIGH_QUALITY))
                builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)
            }

            noiseReductionList?.let {
                if (it.contains(CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG))
                    builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)
            }
        }
    }

    /**
     * On true, the ISO and exposure last recorded by captureCallback become manual values, and AE
     * and the whole control mode are turned off so the sensor holds them; the colour and
     * processing settings repeat those of getRAWImg.
     */
    fun cameraPramFix(camFix : Boolean) {

        if (this.camFix != camFix) {
            this.camFix = camFix
            if(camFix) {
                previewRequestBuilder?.let {
                    // These are the shared companion values, so they reflect the most recent
                    // completed capture before this call.
                    it.set(CaptureRequest.SENSOR_SENSITIVITY, isoVal)
                    it.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterspeed)
                    it.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                    it.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
                    it.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF)
                    it.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF) //즉, 화이트밸런스 하지 않는다.
                    it.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF )
                    it.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)

                    it.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                    it.set(CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(1.0f, 1.0f,1.0f,1.0f))
                    it.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ColorSpaceTransform(arrayOf(
                        //R
                        oneR, zeroR, zeroR,
                        //G
                        zeroR, oneR, zeroR,
                        //B
                        zeroR, zeroR, oneR
                    ))) //normal value -> (1,0,0,   0,1,0,    0,0,1)

                    optStbleList?.let { opt -> if (opt.contains(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF))
                        it.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF)
                    }

                    vidStableList?.let { vid ->
                        if (vid.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF))
                            it.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)}


                    colorCorrAberrList?.let {aber -> if (aber.contains(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF))
                        it.set(
                            CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toneMapList?.let {tone -> if (tone.contains(CaptureRequest.TONEMAP_MODE_HIGH_QUALITY))
                            it.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)
                        }

                        noiseReductionList?.let { noise ->
                            if (noise.contains(CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)) it.set(
                                CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)
                        }

                        shadeMapList?.let {shade -> if (shade.contains(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF))
                            it.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_OFF)}

                        edgeList?.let { edge -> if (edge.contains(CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG))
                            it.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG)}
                    }
                }
            }
            else{
                // Unfixing switches auto control and AE back on; every other value set above stays
                // in the builder.
                previewRequestBuilder?.let {
                    it.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    it.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                }
            }

            // Both branches reissue the request so that the change reaches the running session.
            previewRequestBuilder?.let {
                session?.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
            }
        }
    }
    /**
     * On true, AE and AF are pointed at a face box in 1280x720 frame units, and the delayed block
     * then locks AE and AWB; on false, the locks are released and auto modes return.
     */
    fun cameraPramFixFace(camFix : Boolean, centerLoc : FloatArray?) {
        if (this.camFix != camFix) {
            this.camFix = camFix
            if(camFix) {
                previewRequestBuilder?.let {
                    // centerLoc[2..5] are read as x, y, width and height in frame units and scaled
                    // to the active array; for example x = 640 with an array 4000 wide gives
                    // 640/1280*3999 = 1999.5, truncated to 1999.
                    if(centerLoc != null ) {
                        // Metering area is left empty when the sensor array size is unknown
                        val meterAreas = arrayOfNulls<MeteringRectangle>(1).also { areas ->
                            arrayRect?.let { rect ->
                                areas[0] = MeteringRectangle(
                                    ((centerLoc[2] / 1280) * (rect.width() - 1)).toInt(),
                                    ((centerLoc[3] / 720) * (rect.height() - 1)).toInt(),
                                    ((centerLoc[4] / 1280) * (rect.width() - 1)).toInt(),
                                    ((centerLoc[5] / 720) * (rect.height() - 1)).toInt(),
                                    MeteringRectangle.METERING_WEIGHT_MAX
                                )
                            }
                        }

                        // The same single rectangle drives both focus and exposure metering; a
                        // null entry is sent when arrayRect is unknown.
                        it.set(CaptureRequest.CONTROL_AF_REGIONS, meterAreas)
                        it.set(CaptureRequest.CONTROL_AE_REGIONS, meterAreas)
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toneMapList?.let { tone -> if (tone.contains(CaptureRequest.TONEMAP_MODE_HIGH_QUALITY))
                            it.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)
                        }

                        noiseReductionList?.let { noise -> if (noise.contains(CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG))
                            it.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG)
                        }
                    }
                    // The repeating request reissued below first meters on the face region; after
                    // 1500 ms on the main looper, unless unfixed by then, AE and AWB are locked and
                    // the colour gains last reported by the capture callback are frozen. This block
                    // reissues the request itself because it runs after the method has returned.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // If camFix was cleared during the 1500 ms wait, the lock is not applied.
                        if (!this.camFix) return@postDelayed
                        it.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                        it.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                        it.set(CaptureRequest.CONTROL_AE_LOCK, true)
                        it.set(CaptureRequest.CONTROL_AWB_LOCK, true)

                        // White balance is held by the AWB lock where auto white balance runs, and
                        // where it is off by sending the most recently reported per-channel gains
                        // back as manual gains with an identity transform, so colour stays where
                        // white balance last left it.
                        rggb?.let { color ->
                            it.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF)
                            it.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                            it.set(
                                CaptureRequest.COLOR_CORRECTION_GAINS,
                                color
                            )
                            it.set(
                                CaptureRequest.COLOR_CORRECTION_TRANSFORM,
                                ColorSpaceTransform(
                                    arrayOf(
                                        //R
                                        oneR, zeroR,
                                        zeroR,
                                        //G
                                        zeroR, oneR,
                                        zeroR,
                                        //B
                                        zeroR, zeroR,
                                        oneR
                                    )
                                )
                            )
                        }
                        previewRequestBuilder?.let {
                            session?.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
                        }
                    }, 1500)
                }
            }
            else {
                // Clearing both locks is needed because the delayed block may already have set
                // them on this builder.
                previewRequestBuilder?.let {
                    it.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    it.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    it.set(CaptureRequest.CONTROL_AE_LOCK, false)
                    it.set(CaptureRequest.CONTROL_AWB_LOCK, false)
                }
            }

            // The first request with the new metering or unlock goes out here, before any delayed
            // lock.
            previewRequestBuilder?.let {
                session?.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
            }
        }
    }

    /**
     * Only the sensor ISO and exposure time change; Camera2 applies them while AE is off, as after
     * cameraPramFix(true), and camFix is left untouched.
     */
    fun cameraPramFixMaually(iso : Int, shutterSpeed : Long) {
        previewRequestBuilder?.let {
            it.set(CaptureRequest.SENSOR_SENSITIVITY, iso)
            it.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterSpeed)
        }

        previewRequestBuilder?.let {
            session?.setRepeatingRequest(it.build(), captureCallback, cameraHandler)
        }
    }

    /**
     * sig is read as nanoseconds and turned into 1/n seconds by integer division: 33_333_333 gives
     * 33 ms and then 1000/33 = 30, so 1/30; anything at or below 1_000_000 returns 1/1.
     */
    fun changeSutterSpeedFormat(sig:Long) : Rational{
        if(sig > 1000000) return Rational(1, (1000/(sig/1000000)).toInt())
        else return Rational(1, 1)

    }
    /**
     * Does a full restart: closes the camera and thread, starts a new thread and reopens with the
     * numeric id; timeSync and capability lists remain those from the last selectCameraType.
     */
    fun setCamParams(cameraId : Int, compensation: Int){
        this.cameraId = cameraId.toString()
        this.compensation = compensation
        onPause()
        startBackgroundThread()
        initializeCamera()
    }

    /**
     * Only stored; it takes effect when the next session applies its mode settings or
     * cameraPramFix(true) runs.
     */
    fun setCompensation(compensation: Int) {
        this.compensation = compensation
    }

    /**
     * Used for the ImageReader; YUV_420_888 is the format of every frame handed to the listener.
     */
    fun getImgFormat(): Int = ImageFormat.YUV_420_888

    /**
     * The camera is closed before the thread is stopped; the thread is then joined, so this call
     * blocks until queued camera work has run. The image reader is closed last; the next session
     * makes a new one.
     */
    fun onPause() {
        // Any throw skips the remaining steps and is only logged.
        try {
            camera?.close()
            camera = null
            stopBackgroundThread()
            imageReader?.close()
            imageReader = null
        }catch (exc: Throwable){
            Log.e(TAG, "Error closing camera", exc)
        }
    }


    /**
     * A fresh thread and handler are made on each start; every camera callback and image-listener
     * task runs on this looper.
     */
    private fun startBackgroundThread() {
        cameraThread = HandlerThread("Camera2 Background").also { it.start() }
        cameraHandler = Handler(cameraThread!!.looper)
    }
    private fun stopBackgroundThread() {

            // quitSafely lets messages already due run, join waits for the thread to end, and the
            // null handler makes later cameraHandler?.post calls do nothing.
            cameraThread?.quitSafely()
            cameraThread?.join()
            cameraHandler = null

    }
}
