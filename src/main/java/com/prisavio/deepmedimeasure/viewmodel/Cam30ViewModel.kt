/*
 * Runs a phone camera for finger-on-lens PPG measurement and republishes each frame's results as
 * LiveData wrapped in Event. The init block builds exactly one camera wrapper, ActiveCamera130 or
 * ActiveCamera230 as chosen by the param repository's levCam flag, and installs a frame listener
 * on it. Frames are ignored until measureStart opens the gate. After that, each frame goes to
 * ImgUtils, then finger detection is debounced through fingerBuffer, an RGB sample is posted to
 * the main thread, and optional bitmaps and bytes are posted. The bufferCount and flashState
 * fields are shared between the frame path and the motion-sensor path in deviceMovingDetect.
 */
package com.prisavio.deepmedimeasure.viewmodel

import android.annotation.TargetApi
import android.app.Application
import android.graphics.Bitmap
import android.media.Image
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prisavio.deepmedialgorithms.structure.DataMatImg
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedialgorithms.utils.Event
import com.prisavio.deepmedialgorithms.utils.ImgDataUtils
import com.prisavio.deepmedialgorithms.utils.ImgUtils
import com.prisavio.deepmedimeasure.camera.ActiveCamera130
import com.prisavio.deepmedimeasure.camera.ActiveCamera230
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param

/**
 * The constructor arguments are used only inside init and are not kept as fields. Later methods
 * reach the camera only through measureCam130 or measureCam230.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Cam30ViewModel (application: Application,
                      repositoryCam30: RepositoryCam30,
                      repoiratoryCam30Param : RepositoryCam30Param
) : AndroidViewModel(application) {

    /**
     * These are read-only views of the private or internal MutableLiveData fields below. Observers
     * can read them but cannot post to them.
     */
    val mMainCamBitmap: LiveData<Event<Bitmap>>	// 01. cam main bitmap
        get() = _mMainCamBitmap
    val mMainCamByteArray : LiveData<Event<ByteArray>> //02.  cam main ByteArray
        get() = _mMainCamByteArray
    val mColorBitmap : LiveData<Event<Bitmap>>	// 02.  cam color bitmap
        get() = _mColorBitmap
    val mEdgeBitmap : LiveData<Event<Bitmap>> // 03.  cam id edge bitmap
        get() = _mEdgeBitmap
    val mFingerDetect : LiveData<Event<Boolean>> // 05.  cam finger detect
        get() = _mFingerDetect
    val mPPGsignal : LiveData<Event<DataPPG>> // 06.  ppg signal value
        get() = _mPPGsignal
    val mMatsignal : LiveData<Event<DataMatImg>> // 06.  cam Mat signal
        get() = _mMatsignal
    val mCamParamFix : LiveData<Event<Boolean>> // 07.  cam param fix
        get() = _mCamParamFix

    /**
     * This flag decides which of the two wrappers is created. Until cameraStop runs, exactly one
     * of measureCam130 and measureCam230 is non-null.
     */
    private val hardwareCheck : Boolean // true: use CAMERA2, false: use CAMERA1
    private var measureCam130  : ActiveCamera130? = null
    private var measureCam230  : ActiveCamera230? = null
    /**
     * Counts consecutive frames in which a finger was detected. deviceMovingDetect also resets it
     * to zero when zz is negative.
     */
    private var bufferCount   : Int = 0
    /**
     * Mirrors the last flash command sent through setflashMode.
     */
    var flashState            : Boolean = false // 플래시 상태 확인 변수
    /**
     * Gates the frame listeners. Frames that arrive while it is false are dropped before any
     * processing, including finger detection.
     */
    private var measureTrigger        : Boolean = false
    /**
     * Counts deviceMovingDetect calls with a non-negative zz. Only every 50th such call
     * re-evaluates the flash, and nothing resets this counter.
     */
    private var detectingDy   : Int = 0
    /**
     * Lets the frame callbacks assign LiveData values with setValue on the main thread instead of
     * using postValue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    internal val _mMainCamBitmap    = MutableLiveData<Event<Bitmap>>()
    internal val _mMainCamByteArray = MutableLiveData<Event<ByteArray>>()
    internal val _mColorBitmap      = MutableLiveData<Event<Bitmap>>()
    internal val _mEdgeBitmap       = MutableLiveData<Event<Bitmap>>()
    internal val _mFingerDetect     = MutableLiveData<Event<Boolean>>()
    internal val _mPPGsignal        = MutableLiveData<Event<DataPPG>>()
    private val  _mMatsignal        = MutableLiveData<Event<DataMatImg>>()
    private val _mCamParamFix       = MutableLiveData<Event<Boolean>>()


    init {
        // A true levCam selects the ActiveCamera230 path. getCameraType reports that path as
        // "CAMERA2".
        hardwareCheck = repoiratoryCam30Param.levCam
        if (!hardwareCheck){
            val activeCamera = ActiveCamera130(
                getApplication(),
                repositoryCam30.camView,
                repositoryCam30.textureView
            )
            // The flash, camera type and exposure compensation are configured before the listener
            // is attached.
            activeCamera.setflashMode(true)
            activeCamera.selectCameraType(repoiratoryCam30Param.selCam)
            activeCamera.setCompensation(repoiratoryCam30Param.compensation)

            activeCamera.setOnActiveCamera130Listener(object : ActiveCamera130.ActiveCamera130Listener{
                override fun getImage(data: ByteArray?, timestamp: Long) {
                    if (measureTrigger){
                        // The frame is handed to ImgUtils first. Every ImgUtils and ImgDataUtils
                        // getter below is read only after this call.
                        ImgUtils.getImgFromByteArray(
                            activeCamera.getImgFormat(),
                            data,
                            repositoryCam30.mainCamBitmapView
                        )

                        // postValue allows posting off the main thread. If several posts land
                        // before the main thread dispatches, observers see only the last one, so
                        // each PPG sample is set in its own main-thread message instead.
                        _mFingerDetect.postValue(Event(
                            fingerBuffer(
                                ImgUtils.getFingerDetect(
                                    repositoryCam30.fingerView
                                ),45
                            ))
                        )
                        // The DataPPG sample is built here on the callback thread, so the RGB
                        // value and timestamp belong to this frame. The posted lambda only assigns
                        // it.
                        val ppg = Event(
                            DataPPG(
                                ImgUtils.getRGB(),
                                timestamp)
                        )
                        mainHandler.post { _mPPGsignal.value = ppg }

                        // Each of these three optional outputs is produced only when its
                        // repository flag is set. The byte array uses the repository's
                        // byteArraySize.
                        if (repositoryCam30.mainCamBitmapView){
                            _mMainCamBitmap.postValue(Event(ImgDataUtils.getImgBitmap()))
                        }
                        if (repositoryCam30.byteArrayMatState) {
                            _mMainCamByteArray.postValue(Event(ImgUtils.getByteArray(
                                repositoryCam30.byteArraySize)))
                        }
                        if (repositoryCam30.fingerView){
                            _mEdgeBitmap.postValue(Event(ImgDataUtils.getColorRBitmap()))
                            _mColorBitmap.postValue(Event(ImgDataUtils.getColorBBitmap()))
                        }
                    }
                }
            })
            measureCam130 = activeCamera
        }else{
            val activeCamera = ActiveCamera230(
                getApplication(),
                repositoryCam30.camView,
                repositoryCam30.textureView
            )
            activeCamera.setflashMode(true)
            activeCamera.selectCameraType(repoiratoryCam30Param.selCam)
            activeCamera.setCompensation(repoiratoryCam30Param.compensation)

            activeCamera.setOnActiveCamera230Listener(object : ActiveCamera230.ActiveCamera230Listener{
                override fun getImage(image: Image, timestamp: Long) {
                    if (measureTrigger) {
                        // Same sequence as the ActiveCamera130 listener, but it takes an Image
                        // instead of a byte array.
                        ImgUtils.getImgFromImage(
                            activeCamera.getImgFormat(),
                            image,
                            repositoryCam30.mainCamBitmapView
                        )

                        _mFingerDetect.postValue(Event(
                            fingerBuffer(
                                ImgUtils.getFingerDetect(
                                    repositoryCam30.fingerView
                                ),45
                            ))
                        )
                        val ppg = Event(
                            DataPPG(
                                ImgUtils.getRGB(),
                                timestamp)
                            )
                        mainHandler.post { _mPPGsignal.value = ppg }
                        if (repositoryCam30.mainCamBitmapView){
                            _mMainCamBitmap.postValue(Event(ImgDataUtils.getImgBitmap()))
                        }
                        if (repositoryCam30.byteArrayMatState) {
                            _mMainCamByteArray.postValue(Event(ImgUtils.getByteArray(
                                repositoryCam30.byteArraySize)))
                        }
                        if (repositoryCam30.fingerView){
                            _mEdgeBitmap.postValue(Event(ImgDataUtils.getColorRBitmap()))
                            _mColorBitmap.postValue(Event(ImgDataUtils.getColorBBitmap()))
                        }

                    }
                }

                // This body is empty, so ISO and shutter-speed reports from ActiveCamera230 are
                // not used.
                override fun getCamParam(iso: Int, shutterSpeed: Long) {
                }
            })
            measureCam230 = activeCamera
        }
        // Matches the setflashMode(true) call made on whichever wrapper was built.
        flashState = true
    }


    /**
     * Only flips the gate. The camera keeps delivering frames either way.
     */
    fun measureStart() {
        measureTrigger = true
    }
    fun measureStop() {
        measureTrigger = false
    }

    /**
     * Forwards to whichever wrapper exists. The result is published with setValue, so this method
     * must be called on the main thread.
     */
    fun camParamFix(fix : Boolean){
        measureCam130?.cameraPramFix(fix)
        measureCam230?.cameraPramFix(fix)
        _mCamParamFix.value = Event(fix)
    }

    /**
     * Stores the requested state, then sends it to the active camera.
     */
    fun setFlashActive(flashState : Boolean){
        this.flashState = flashState
        setflashMode(flashState)
    }
    /**
     * A negative zz turns the flash off at once and resets bufferCount, so a finger must be seen
     * again for 46 consecutive frames before detection reports true. Otherwise the flash is
     * decided only on every 50th call. For example, xx=3 and zz=9.8 turns it on, while xx=7, or zz
     * exactly 0, turns it off.
     */
    fun deviceMovingDetect (xx : Float, zz : Float){

        if (zz < 0) {
            bufferCount = 0
            setflashMode(false)
            flashState = false
        }else {
            detectingDy += 1
            if (detectingDy % 50 == 0) {
                // x 값이 -5 ~ 5 사이인 경우 수평 모드로 판별 수행
                if ((xx > -5 && xx < 5) && zz > 0) {
                    setflashMode(true)
                    flashState = true
                } else {
                    setflashMode(false)
                    flashState = false
                }
            }
        }
    }
    /**
     * The result depends only on levCam, so it stays the same even after cameraStop.
     */
    fun getCameraType():String{
        return if (hardwareCheck) "CAMERA2" else "CAMERA1"
    }

    /**
     * Pauses and releases the wrapper. After this, setflashMode and camParamFix reach no camera,
     * because both references are null.
     */
    fun cameraStop(){
        measureCam130?.onPause()
        measureCam230?.onPause()
        measureCam130 = null
        measureCam230 = null
        this.onCleared()
    }


    /**
     * Safe calls mean only the wrapper that exists receives the command.
     */
    private fun setflashMode(active : Boolean) {
        measureCam130 ?.setflashMode(active)
        measureCam230 ?.setflashMode(active)
    }

    /**
     * Debounces detection. With threhold 45, the 46th consecutive true frame is the first to
     * return true, and a single false frame resets the count to zero.
     */
    internal fun fingerBuffer(detect: Boolean,
                              threhold : Int) : Boolean{
        if(detect){
            bufferCount += 1
        } else {
            bufferCount = 0
        }

        return threhold < bufferCount
    }

    class Cam30ViewModelFactory<T> (private val application: Application,
                                    private val repositoryCam30: RepositoryCam30,
                                    private val repoiratoryCam30Param: RepositoryCam30Param
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a supertype such as ViewModel, and a Cam30ViewModel is
            // returned for it too.
            if (modelClass.isAssignableFrom(Cam30ViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return Cam30ViewModel(application, repositoryCam30, repoiratoryCam30Param) as T
            }
            // Any other requested class is rejected.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

}
