/*
 * Wraps one of two camera implementations in a ViewModel, choosing at construction between
 * ActiveCamera130 and ActiveCamera230 from the levCam flag. Frames from the active camera go to
 * one registered listener, as byte arrays through mCamera1Img or as Image objects through
 * mCamera2Img. Only the ActiveCamera230 path publishes ISO and shutter speed to mCamSpec as
 * one-shot Events. Flash, face-coordinate and stop calls go to both camera fields, but at most one
 * is ever non-null.
 */
package com.prisavio.deepmedimeasure.viewmodel

import android.annotation.TargetApi
import android.app.Application
import android.media.Image
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prisavio.deepmedialgorithms.utils.Event
import com.prisavio.deepmedimeasure.camera.ActiveCamera130
import com.prisavio.deepmedimeasure.camera.ActiveCamera230
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Cam30FaceViewModel (
    application: Application,
    repositoryCam30: RepositoryCam30,
    repoiratoryCam30Param: RepositoryCam30Param
) :
        AndroidViewModel(application) {

    /**
     * Filled from the camera callback with postValue, so it can be updated off the main thread;
     * each map holds "iso" and a formatted "shutterSpeed".
     */
    private val _mCamSpec = MutableLiveData<Event<HashMap<String, Any>>>()
    val mCamSpec : LiveData<Event<HashMap<String, Any>>> get() = _mCamSpec

    private var measureCam130: ActiveCamera130? = null
    private var measureCam230: ActiveCamera230? = null
    /**
     * Assigned once in init from levCam; true selects ActiveCamera230 and makes cameraType report
     * "CAMERA2".
     */
    private val hardwareCheck: Boolean
    private var mListener : Cam30FaceViewModelListener? = null
    /**
     * Records the last value passed to setFlashActive; it is never read back from the camera.
     */
    var flashState = false

    interface Cam30FaceViewModelListener {
        fun mCamera1Img(format: Int, timestamp: Long, data: ByteArray)
        fun mCamera2Img(format: Int, timestamp: Long, image: Image)
    }

    val cameraType: String
        get() = if (hardwareCheck) "CAMERA2" else "CAMERA1"

    /**
     * A null coordi makes this a no-op; otherwise z and the coordinates go to whichever camera
     * exists.
     */
    fun camPramFixFace(z: Boolean, coordi: FloatArray?){
        if (coordi != null) {
            if (measureCam130 != null) {measureCam130?.cameraPramFixFace(z, coordi)}
            if (measureCam230 != null) {measureCam230?.cameraPramFixFace(z, coordi)}
        }
    }

    fun setFlashActive(state: Boolean) {
        this.flashState = state
        setflashMode(state)
    }

    /**
     * After both references are cleared, later flash or face calls do nothing until a new
     * ViewModel is built.
     */
    fun cameraStop() {
        measureCam130?.onPause()
        measureCam230?.onPause()
        measureCam130 = null
        measureCam230 = null
        onCleared()
    }

    private fun setflashMode(flashOn: Boolean) {
        measureCam130?.setflashMode(flashOn)
        measureCam230?.setflashMode(flashOn)
    }

    /**
     * Only one listener is held, so a new call replaces the old one; frames that arrive before
     * registration are dropped.
     */
    fun setOnCam30FaceViewModelListener(listener: Cam30FaceViewModelListener) {
        this.mListener = listener
    }

    init {
        val application = getApplication<Application>()
        hardwareCheck = repoiratoryCam30Param.levCam

        // When levCam is false, the camera starts with flash off, focus on, and the selected
        // camera and exposure compensation.
        if (!hardwareCheck) {
            val cam130 = ActiveCamera130(application, repositoryCam30.camView, repositoryCam30.textureView).apply {
                setflashMode(false)
                setFocusState(true)
                selectCameraType(repoiratoryCam30Param.selCam)
                setCompensation(repoiratoryCam30Param.compensation)
                setOnActiveCamera130Listener(object : ActiveCamera130.ActiveCamera130Listener {
                    override fun getImage(data: ByteArray?, timestamp: Long) {
                        // A frame is discarded if no listener is set or the data is null.
                        if (mListener != null && data != null) {
                            mListener!!.mCamera1Img(this@apply.getImgFormat(), timestamp, data)
                        }
                    }
                })
            }
            measureCam130 = cam130
        } else {
            // Set up like the other camera, except that focus is not set.
            val cam230 = ActiveCamera230(application, repositoryCam30.camView, repositoryCam30.textureView).apply {
                setflashMode(false)
                selectCameraType(repoiratoryCam30Param.selCam)
                setCompensation(repoiratoryCam30Param.compensation)
                setOnActiveCamera230Listener(object : ActiveCamera230.ActiveCamera230Listener {
                    override fun getImage(image: Image, timestamp: Long) {
                    if (this@Cam30FaceViewModel.mListener != null) {
                            this@Cam30FaceViewModel.mListener!!.mCamera2Img(this@apply.getImgFormat(), timestamp, image)}
                    }
                    // Publishes the current ISO and formatted shutter speed
                    override fun getCamParam(iso: Int, shutterSpeed: Long) {
                        val map = HashMap<String, Any>()
                        map["iso"] = iso
                        map["shutterSpeed"] = this@apply.changeSutterSpeedFormat(shutterSpeed)
                        _mCamSpec.postValue(Event(map))
                    }
                })
            }
            measureCam230 = cam230
        }
    }
    class Cam30FaceViewModelFactory(
        private val application: Application,
        private val repositoryCam30: RepositoryCam30,
        private val repoiratoryCam30Param: RepositoryCam30Param
    ) : ViewModelProvider.Factory {
        /**
         * Builds a ViewModel for any modelClass that Cam30FaceViewModel can be assigned to; any
         * other class throws IllegalArgumentException.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(Cam30FaceViewModel::class.java)) {
                return Cam30FaceViewModel(application,
                    repositoryCam30, repoiratoryCam30Param
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

}
