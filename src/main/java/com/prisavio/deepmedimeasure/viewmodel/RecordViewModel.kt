/*
 * Runs a recording session one tick at a time, where each recordCheck call checks whether all
 * detection flags hold, publishes the session state as one-shot Events and advances the counters.
 * Callers fill the public sample lists, and the size of the PPG or posture list measures how long
 * has been recorded. A pre-time countdown counts up from a negative tick count while the
 * conditions hold, and any lost condition restarts it through releaseData. Independently,
 * totalCount counts every call to flag when the total time is reached. The save methods hand the
 * lists to SaveUtil, which reports back through _saveComplete.
 */
package com.prisavio.deepmedimeasure.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataGYRO
import com.prisavio.deepmedialgorithms.structure.DataPOS
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedialgorithms.structure.DataRespi
import com.prisavio.deepmedialgorithms.utils.Event
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.utils.SaveUtil
import kotlin.math.max

class RecordViewModel(application: Application, private val repository : RepositoryRecord) : AndroidViewModel(application)
{
    /**
     * Builds a RecordViewModel from the given application and repository, and any other requested
     * class throws IllegalArgumentException.
     */
    class RecordViewModelFactory<T>(private val application: Application, private val repository: RepositoryRecord) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(RecordViewModel::class.java)) {
                return RecordViewModel(application, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Every state is wrapped in an Event and starts as false or 0, so observers see a defined
     * value before the first tick.
     */
    private val _isRecstate = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val isRecstate: LiveData<Event<Boolean>> get() = _isRecstate
    private val _preRecording = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val preRecording: LiveData<Event<Boolean>> get() = _preRecording
    private val _isRecording = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val isRecording: LiveData<Event<Boolean>> get() = _isRecording
    private val _endRecording = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val endRecording: LiveData<Event<Boolean>> get() = _endRecording
    private val _recTimeing = MutableLiveData<Event<Float>>().apply { value = Event(0f)  }
    val recTimeing: LiveData<Event<Float>> get() = _recTimeing
    private val _isTimeOverState = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val isTimeOverState: LiveData<Event<Boolean>> get() = _isTimeOverState
    private val _saveComplete = MutableLiveData<Event<Boolean>>().apply { value = Event(false) }
    val saveComplete: LiveData<Event<Boolean>> get() = _saveComplete
    /**
     * Counts every recordCheck call whether or not the conditions hold, and only releaseTotalCount
     * resets it.
     */
    private var totalCount : Int = 0

    private var freq = repository.freqRate

    /**
     * preCount counts up from minus the pre-time in ticks, and preTime keeps that start for
     * resets, e.g. a pre-time of 3 at freq 30 gives -90.
     */
    private var preCount = -1 * (repository.preTime * freq)
    private var preTime = -1 * (repository.preTime * freq)

    val saveUtil = SaveUtil()

    val accList = ArrayList<DataACC>()
    val gyroList = ArrayList<DataGYRO>()
    val ppgList = ArrayList<DataPPG>()
    val posList = ArrayList<DataPOS>()
    val respiList = ArrayList<DataRespi>()

    /**
     * Runs one tick: it works out recState, publishes the states, then moves the countdown and
     * total counters.
     */
    fun recordCheck(isRecord: Boolean, fingerDetect: Boolean, postureDetect: Boolean, proxiDetect: Boolean) {
        var recState = false
        // All four flags must hold, and any missing flag, or isRecord false, leaves recState
        // false.
        if(isRecord && fingerDetect && proxiDetect && postureDetect) recState = true //잴조건
        else if(isRecord && (!fingerDetect || !proxiDetect || !postureDetect )) recState = false //측정중 중간에 정지

        // The longer of the PPG and posture lists is the recorded length in samples.
        val mSize = max(
            ppgList.size,
            posList.size
        )

        _isRecstate.value = Event(recState)

        // Tested before the increment, so with a start of -90 and freq 30 this matches -60, on the
        // call after 30 counted ticks.
        _preRecording.value = Event((preCount == preTime+freq)) // 프리타임 시작 1초 후

        if (recState) {
            preCount++ //프리 타임부터 오름
            _isRecording.value = Event(preCount>0) //프리타임이 증가후 0보다 큰값임. 0이면 false임

            // Equality, so endRecording fires only on the tick where the size is exactly
            // recordTime*freq, e.g. 900 samples for 30 at freq 30.
            if(mSize == (repository.recordTime*freq)) { //기록 시간 도달
                _endRecording.value = Event(true)
            }
        } else {
            // Losing any condition sends the countdown back to its start and empties all lists.
            _isRecording.value = Event(false)
            releaseData()//데이터 초기화 후 다시 시작
        }

        // True only on the single tick where totalCount equals totalTime*freq, and a null
        // totalTime keeps it false.
        if(repository.totalTime!=null && totalCount == repository.totalTime!! * freq)
            _isTimeOverState.value = Event(true)
        else if (repository.totalTime==null || totalCount != repository.totalTime!! * freq)
            _isTimeOverState.value = Event(false)

        // Incremented after the comparison, so the first call compares 0.
        totalCount++

        _recTimeing.value = Event(mSize.toFloat() / freq)
    }

    fun releaseTotalCount() {
        totalCount = 0
    }
    /**
     * Clears samples and the total count, then invokes onCleared directly.
     */
    fun release() {
        releaseData()
        releaseTotalCount()
        this.onCleared()
    }

    /**
     * Resets the countdown and every sample list, but leaves totalCount and the published states
     * as they are.
     */
    fun releaseData() {
        preCount = preTime
        accList.clear()
        gyroList.clear()
        ppgList.clear()
        posList.clear()
        respiList.clear()
    }


    /**
     * postValue queues these updates for the main thread, so observers get them after this call
     * returns.
     */
    fun reStartRecord() {
        releaseData()
        _isRecording.postValue(Event(false))
        _endRecording.postValue(Event(false))
    }

    /**
     * The lists go to SaveUtil as they are, without being copied here.
     */
    fun saveGuideData() {
        saveUtil.saveGuidePPGFile(ppgList, _saveComplete)
    }
    fun saveData() {
        saveUtil.saveDataSet(ppgList, accList, gyroList, _saveComplete)
    }

}
