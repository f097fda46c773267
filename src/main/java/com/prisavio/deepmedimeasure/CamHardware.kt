/*
 * Finds cameras of the requested facing and decides whether each one uses the camera2 or camera1
 * path, and reads exposure limits from the platform camera service. The constructor fills camList
 * once, and getId and getHardware index into that list, so their index must be below the number of
 * cameras kept. getCompensation, getCamList, getISORange and getSHUTTERSPEEDRange each query
 * CameraManager afresh by system camera id rather than by list index. Only getHardware changes
 * state, through hardwareCheck and hardwareStr.
 */
package com.prisavio.deepmedimeasure

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.prisavio.deepmedimeasure.data.CamInfo
import com.prisavio.deepmedimeasure.data.CameraSpec

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CamHardware(private val context: Context, private val facing : Int) {
    private var camId = "0"
    private var hardwareStr = "camera1"
    /**
     * Starts false and is reassigned only when the device model is not in exceptCam2List, so on a
     * listed model it keeps its earlier value.
     */
    private var hardwareCheck = false
    private val camList: ArrayList<CameraSpec> = arrayListOf()

    companion object {
        // Compared directly with LENS_FACING.
        const val FRONT = CameraCharacteristics.LENS_FACING_FRONT
        const val BACK = CameraCharacteristics.LENS_FACING_BACK
    }

    init {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        manager.cameraIdList.forEach { id ->
            val cameraCharacteristic = manager.getCameraCharacteristics(id)

            val cameraDirection = cameraCharacteristic.get(CameraCharacteristics.LENS_FACING)
            // A camera whose LENS_FACING is null is still kept; only a known, different facing is
            // skipped.
            if (cameraDirection != null && cameraDirection != facing) {
                return@forEach
            }
            val hardwareSupportLevel = cameraCharacteristic.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            // Cameras without a hardware level are left out, so list positions can differ from
            // system ids; getId maps a position back to the id.
            if (hardwareSupportLevel != null) {
                camList.add(CameraSpec(id, hardwareSupportLevel))
            }
        }
    }

    fun getId(index: Int): String {
        return camList[index].camId
    }

    fun getHardware(index: Int): Boolean {
        //지원하지 않는 기기
        if (!exceptCam2List().contains(Build.MODEL)) {
            //하드웨어가 LEVEL_LEGACY 가 아니면 카메라2를 사용한다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Any level other than LEGACY, including FULL, LIMITED or LEVEL_3, selects
                // camera2.
                hardwareCheck = camList[index].camLev != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        }
        hardwareStr = if (hardwareCheck) "camera2" else "camera1"
        return hardwareCheck
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun getCompensation(camInd : Int, valEV: Float): Int {
        var compensation = 0
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // camInd is turned into the system camera id string, not a camList position.
        val cameraCharacteristics = manager.getCameraCharacteristics(camInd.toString())
        val compensationStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        if (compensationStep != null) {
            val den: Float = compensationStep.denominator.toFloat()
            val nom: Float = compensationStep.numerator.toFloat()
            // EV is divided by the step size and truncated toward zero; with a step of 1/2, valEV
            // -1.5 gives -3, and valEV 0.7 gives 1.4, which becomes 1.
            compensation = (valEV / (nom / den)).toInt()
        }
        return compensation
    }

    fun getCamList(context: Context): ArrayList<CamInfo> {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val array = ArrayList<CamInfo>()
        cameraManager.cameraIdList.forEach { id ->
            val intID = Integer.parseInt(id)
            val cameraCharacteristic = cameraManager.getCameraCharacteristics(id)
            val cameraDirection = cameraCharacteristic.get(CameraCharacteristics.LENS_FACING)!!
            array.add(CamInfo(intID, cameraDirection))
        }
        return array
    }

    fun getISORange(id: String): Int? {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cam = cameraManager.getCameraCharacteristics(id)
        val isoRangeInfo = cam.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        // Returns only the highest sensitivity, or null when the camera does not report the range.
        return isoRangeInfo?.upper
    }

    fun getSHUTTERSPEEDRange(id: String): Long? {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cam = cameraManager.getCameraCharacteristics(id)
        val range = cam.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        // Upper exposure time in nanoseconds, or null when not reported.
        return range?.upper
    }

    /**
     * The list is rebuilt on every call.
     */
    private fun exceptCam2List(): ArrayList<String> {
        val except = arrayListOf<String>()
        /***********************************Camera2 API 미지원 목록************************************/
        except.add("SM-A505N")      // 갤럭시 A505N
        return except
    }
}
