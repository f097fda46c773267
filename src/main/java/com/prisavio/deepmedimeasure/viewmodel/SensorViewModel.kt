/*
 * Reads the accelerometer, gyroscope and light sensors and turns their callbacks into LiveData
 * streams plus per-sample display callbacks. Sensors are registered in init according to the
 * repository flags, and this class is itself the listener. Accelerometer and gyroscope samples
 * collect in buffers, and once a buffer holds more than bufferCount samples, a copy is posted as
 * one batch and the buffer is emptied. Each accelerometer batch also triggers a posture check that
 * must hold for over a second, measured from postureDamp. Light readings are posted as they arrive
 * and compared against repository.proxiValue to publish a proximity flag. sensorStop or onCleared
 * unregisters the listener.
 */
package com.prisavio.deepmedimeasure.viewmodel

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataGYRO
import com.prisavio.deepmedialgorithms.structure.DataPROXI
import com.prisavio.deepmedialgorithms.utils.Event
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensor
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SensorViewModel(application: Application, private val repository : RepositorySensor)
    : AndroidViewModel(application), SensorEventListener {
    /**
     * Builds a SensorViewModel from the given application and repository, and any other requested
     * class throws IllegalArgumentException.
     */
    class SensorViewModelFactory<T>(private val application: Application, private val repository: RepositorySensor) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(SensorViewModel::class.java)) {
                return SensorViewModel(application, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Receives each accelerometer and gyroscope sample as it arrives, unlike the LiveData streams,
     * which carry batches.
     */
    interface SensorViewModelListener {
        fun getACCForDisp(dataACC: DataACC)
        fun getGYROForDisp(dataGYRO: DataGYRO)
    }

    /**
     * Batches of raw samples, each posted when its buffer grows past bufferCount.
     */
    private val _mACCSignal = MutableLiveData<Event<ArrayList<DataACC>>>()
    val mACCSignal: LiveData<Event<ArrayList<DataACC>>>get() = _mACCSignal
    private val _mGYROsignal = MutableLiveData<Event<ArrayList<DataGYRO>>>()
    val mGYROsignal: LiveData<Event<ArrayList<DataGYRO>>>get() = _mGYROsignal
    private val _mLightSignal = MutableLiveData<Event<DataPROXI>>()
    val mLightSignal: LiveData<Event<DataPROXI>>get() = _mLightSignal
    /**
     * Posture and proximity flags derived from the accelerometer and light readings.
     */
    private val _mPosition = MutableLiveData<Event<Boolean>>()
    val mPosition : LiveData<Event<Boolean>>get() = _mPosition
    private val _mProximity = MutableLiveData<Event<Boolean>>()
    val mProximity : LiveData<Event<Boolean>> get() = _mProximity

    private var mSensorManager: SensorManager? = null
    private var mAccelSensor: Sensor? = null
    private var mGyrolSensor: Sensor? = null
    private var mProxiSensor: Sensor? = null
    /**
     * Wall-clock milliseconds of the last posture failure or first check, and null until
     * getPositionCheck first runs.
     */
    private var postureDamp: Long? = null

    //Buffer Massive point list
    private val accList = ArrayList<DataACC>()
    private val gyroList = ArrayList<DataGYRO>()

    //Buffer Massive point list
    private val mAccList = ArrayList<DataACC>()
    private val mGyroList = ArrayList<DataGYRO>()

    //Data buffer condition variable
    private val bufferCount = 30

    //Sensor display listener
    private var mListener: SensorViewModelListener? = null

    /**
     * The sensors are registered as soon as the view model is built, so callbacks can start before
     * any observer attaches.
     */
    init{
        mSensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mAccelSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mGyrolSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        mProxiSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)

        if(repository.accActive)
           mSensorManager?.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_FASTEST)

        if(repository.gyroActive)
            mSensorManager?.registerListener(this, mGyrolSensor, SensorManager.SENSOR_DELAY_FASTEST)

        if(repository.lightActive)
            mSensorManager?.registerListener(this, mProxiSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int)
    {/*Nothing*/}

    override fun onSensorChanged(event: SensorEvent?)
    {
        //get Accelerometer data
        if( event?.sensor?.type == Sensor.TYPE_ACCELEROMETER)
        {
            // event.timestamp is in nanoseconds, and the conversion truncates to whole
            // microseconds, e.g. 1,234,567 ns becomes 1,234.
            val dataACC = DataACC(event.values[0],event.values[1],event.values[2],
                TimeUnit.MICROSECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS))

            accList.add(dataACC)

            //Buffrt 결과값 Call Back
            if(accList.size> bufferCount) {
                // With bufferCount 30 the post happens on the 31st sample, so each batch holds 31
                // samples.
                mAccList.clear()
                mAccList.addAll(accList)
                // A new ArrayList copy is posted, so clearing the buffers afterwards does not
                // empty what observers receive when postValue delivers.
                _mACCSignal.postValue(Event(ArrayList(mAccList)))
                accList.clear()

                // Posture is judged once per batch, from its last sample only.
                _mPosition.postValue(Event(getPositionCheck(dataACC)))
            }

            // Called for every sample, including the one that closed a batch.
            mListener?.getACCForDisp(dataACC)
        }

        //get Gyroscrope data
        if( event?.sensor?.type == Sensor.TYPE_GYROSCOPE)
        {
            val dataGYRO = DataGYRO(event.values[0],event.values[1],event.values[2],
                TimeUnit.MICROSECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS))
            gyroList.add(dataGYRO)

            //Buffrt 결과값 Call Back
            if(gyroList.size> bufferCount) {
                mGyroList.clear()
                mGyroList.addAll(gyroList)
                // Same batching as the accelerometer: 31 samples per post, copied before the
                // buffer is cleared.
                _mGYROsignal.postValue(Event(ArrayList(mGyroList)))
                gyroList.clear()
            }

            mListener?.getGYROForDisp(dataGYRO)
        }

        if( event?.sensor?.type == Sensor.TYPE_LIGHT)
        {
            // Only the first value of the light event is kept.
            val dataPROXI = DataPROXI(event.values[0],
                TimeUnit.MICROSECONDS.convert(event.timestamp, TimeUnit.NANOSECONDS))

            _mLightSignal.postValue(Event(dataPROXI))
            // Proximity is evaluated on each light event, not per batch.
            getProxiDetect(dataPROXI) //Proxi
        }
    }

    /**
     * Returns true only after the posture has held for more than 1000 ms, so the first call only
     * starts the timer and returns false.
     */
    fun getPositionCheck(dataACC: DataACC): Boolean {
        var posCheck = false

        if (postureDamp == null)
        {
            postureDamp = System.currentTimeMillis()    //init
        }
        else if (repository.proxiValue != null && (dataACC.y > 5 && dataACC.z < 5)) {
            // Qualifying samples leave postureDamp unchanged, e.g. a timer set at 10,000 ms makes
            // a qualifying check at 11,200 ms return true.
            posCheck = (System.currentTimeMillis() - postureDamp!!) > 1000
        }
        else if (repository.proxiValue == null && dataACC.y > 0 && dataACC.z > 3) {
            posCheck = (System.currentTimeMillis() - postureDamp!!) > 1000
        }
        else
        {
            // Any non-qualifying sample restarts the one-second wait.
            postureDamp = System.currentTimeMillis()
        }

        return posCheck
    }

    fun getProxiDetect(dataPROXI: DataPROXI) {
        if(repository.proxiValue != null) {
            // Near when the reading is at most half of proxiValue, e.g. a proxiValue of 100 gives
            // true for readings up to 50. Unlike the postValue calls, this sets the value at once,
            // which LiveData allows only on the main thread.
            _mProximity.value = Event(dataPROXI.getVal() <= repository.proxiValue!! / 2.0f)
        }
        else
        {
            // Without a proxiValue, proximity is always reported as met.
            _mProximity.value = Event(true)
        }
    }

    //Unregister sensors and release
    fun sensorStop() {
        // Unregisters this listener from every sensor it was registered for.
        if(mSensorManager != null) {
            mSensorManager?.unregisterListener(this)
        }

        //init
        mSensorManager = null
        mAccelSensor = null
        mGyrolSensor = null
        mProxiSensor = null
        // The manager is already null here, so onCleared does not unregister a second time.
        this.onCleared()
    }

    // A view model cleared without sensorStop still unregisters its sensors.
    override fun onCleared() {
        mSensorManager?.unregisterListener(this)
        super.onCleared()
    }

    //Event Call back Interface callback function
    fun setOnSensorViewModelListener(listener: SensorViewModelListener){
        // Only one listener is kept, and a later call replaces the earlier one.
        mListener = listener
    }

}
