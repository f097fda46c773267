/*
 * Steps RecordViewModel through a recording with recordCheck, one call per sample.
 * RepositoryRecord is set to recordTime 2, preTime 1, freqRate 3 and totalTime 4, so the limits
 * fall at 3, 6 and 12 calls. Each state is read from its LiveData Event with peekContent, which
 * leaves the event unhandled and fails if nothing was posted. Koin is started and stopped around
 * each test, so every test gets fresh singletons.
 */
package com.prisavio.deepmedimeasure

import android.os.Looper
import androidx.lifecycle.LiveData
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedialgorithms.utils.Event
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.viewmodel.RecordViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordViewModelTest {

    private lateinit var vm: RecordViewModel

    @Before
    fun setUp() {
        val koin = startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(recordModule, recordViewModule) }.koin
        // These values go on the shared repository before the view model is fetched, so the view
        // model sees them.
        koin.get<RepositoryRecord>().apply { recordTime = 2; preTime = 1; freqRate = 3; totalTime = 4 }
        vm = koin.get()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun <T> now(data: LiveData<Event<T>>): T = data.value!!.peekContent()

    private fun sample() {
        // Each sample adds one PPG entry, timed by the current list size, and then counts as one
        // call.
        vm.ppgList += DataPPG(floatArrayOf(200f, 30f, 20f), vm.ppgList.size.toLong())
        vm.recordCheck(true, true, true, true)
    }

    @Test
    fun preTimeThenRecordingThenEndAndTimeOver() {
        repeat(3) { vm.recordCheck(true, true, true, true) }
        assertTrue(now(vm.isRecstate))
        assertFalse(now(vm.preRecording))
        assertFalse("still in the pre-time", now(vm.isRecording))
        // The fourth call, after preTime * freqRate = 3 calls, starts recording.
        vm.recordCheck(true, true, true, true)
        assertTrue("one second into the pre-time", now(vm.preRecording))
        assertTrue(now(vm.isRecording))

        repeat(5) { sample() }
        assertFalse(now(vm.endRecording))
        sample()
        assertTrue("recordTime * freqRate samples", now(vm.endRecording))
        assertEquals(2f, now(vm.recTimeing))

        // Twelve calls have been made at this point. Only the thirteenth reports time over, and
        // the next call clears it again.
        repeat(2) { vm.recordCheck(true, true, true, true) }
        assertFalse(now(vm.isTimeOverState))
        vm.recordCheck(true, true, true, true)
        assertTrue("the call at totalTime * freqRate", now(vm.isTimeOverState))
        vm.recordCheck(true, true, true, true)
        assertFalse(now(vm.isTimeOverState))
    }

    @Test
    fun aFailedConditionClearsTheListsAndRestartsThePreTime() {
        repeat(4) { sample() }
        assertTrue(now(vm.isRecording))
        vm.accList += DataACC(0f, 0f, 0f, 0)
        // A false third condition ends the recording state and empties both the PPG and the ACC
        // lists.
        vm.recordCheck(true, true, false, true)
        assertFalse(now(vm.isRecstate))
        assertFalse(now(vm.isRecording))
        assertTrue(vm.ppgList.isEmpty() && vm.accList.isEmpty())
        repeat(3) { vm.recordCheck(true, true, true, true) }
        assertFalse("the pre-time starts over", now(vm.isRecording))

        repeat(7) { sample() }
        assertTrue(now(vm.endRecording))
        vm.reStartRecord()
        // The effect of reStartRecord shows only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(now(vm.endRecording))
        assertTrue(vm.ppgList.isEmpty())

        vm.release()
        // Calls with the first condition false still count toward the total.
        repeat(12) { vm.recordCheck(false, true, true, true) }
        assertFalse(now(vm.isTimeOverState))
        vm.recordCheck(false, true, true, true)
        assertTrue("release restarts the total count", now(vm.isTimeOverState))
    }
}
