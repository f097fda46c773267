/*
 * Feeds fake accelerometer, gyroscope and light events through Robolectric's sensor manager to
 * SensorViewModel and reads what it posts. RepositorySensor.setSensorActive decides which sensors
 * the view model registers for. proxiValue switches both the posture thresholds and the proximity
 * limit. send idles the main looper after each event because results arrive as LiveData Events.
 * Koin is restarted for each test, giving a fresh repository and view model every time.
 */
package com.prisavio.deepmedimeasure

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataGYRO
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensor
import com.prisavio.deepmedimeasure.viewmodel.SensorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@RunWith(RobolectricTestRunner::class)
class SensorViewModelTest {

    private lateinit var koin: Koin
    private lateinit var manager: ShadowSensorManager
    /**
     * Holds one shadow sensor of each type, keyed by type, so each event can name its source.
     */
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT)
        .associateWith { ShadowSensor.newInstance(it) }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        manager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.values.forEach { manager.addSensor(it) }
        koin = startKoin { androidContext(app); modules(recordModule, recordViewModule) }.koin
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The default timestamp is 2,000,000 ns, which appears as 2000 in the samples.
     */
    private fun send(type: Int, vararg values: Float, nanos: Long = 2_000_000L) {
        manager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors.getValue(type)).setValues(values).setTimestamp(nanos).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun motionComesInBatchesOf31AndEverySampleReachesTheDisplay() {
        koin.get<RepositorySensor>().setSensorActive(true, true, false)
        val vm = koin.get<SensorViewModel>()
        val shown = mutableListOf<Any>()
        vm.setOnSensorViewModelListener(object : SensorViewModel.SensorViewModelListener {
            override fun getACCForDisp(dataACC: DataACC) { shown += dataACC }
            override fun getGYROForDisp(dataGYRO: DataGYRO) { shown += dataGYRO }
        })
        assertFalse("light is not active", manager.hasListener(vm, sensors[Sensor.TYPE_LIGHT]))

        // Thirty samples of each kind post nothing. The 31st fills a batch, and every sample is
        // still passed to the listener, giving 31 + 31 = 62 calls.
        repeat(30) { send(Sensor.TYPE_ACCELEROMETER, 0f, 9f, 1f); send(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f) }
        assertNull(vm.mACCSignal.value)
        assertNull(vm.mGYROsignal.value)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 9f, 1f)
        send(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f)
        val acc = vm.mACCSignal.value!!.peekContent()
        assertEquals(31, acc.size)
        // 2,000,000 ns becomes 2000, so sample times are kept in microseconds.
        assertEquals(2000L, acc[0].time)
        val gyro = vm.mGYROsignal.value!!.peekContent()
        assertEquals(31, gyro.size)
        assertEquals(0.3f, gyro[30].z)
        assertFalse("the posture has not held yet", vm.mPosition.value!!.peekContent())
        assertEquals(62, shown.size)

        // A second batch, timed 4,000,000 ns, replaces the posted list. The earlier list keeps its
        // values, so each batch is a new list.
        repeat(31) { send(Sensor.TYPE_ACCELEROMETER, 0f, 9f, 1f, nanos = 4_000_000L); send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f) }
        assertEquals(4000L, vm.mACCSignal.value!!.peekContent()[0].time)
        assertEquals("a delivered batch keeps its samples", 2000L, acc[0].time)
        assertEquals(0.3f, gyro[30].z)

        vm.sensorStop()
        assertFalse(manager.hasListener(vm))
    }

    @Test
    fun clearingTheViewModelUnregistersItsSensors() {
        val repo = koin.get<RepositorySensor>().apply { setSensorActive(true, true, true) }
        val store = ViewModelStore()
        // Built through a ViewModelStore so that clearing the store runs the view model's cleanup,
        // which must unregister it from the manager.
        val vm = ViewModelProvider(store, SensorViewModel.SensorViewModelFactory<Any>(RuntimeEnvironment.getApplication(), repo))
            .get(SensorViewModel::class.java)
        assertTrue(manager.hasListener(vm))
        store.clear()
        assertFalse(manager.hasListener(vm))
    }

    @Test
    fun postureMustHoldOverASecondUnderEitherThresholdSet() {
        val repo = koin.get<RepositorySensor>()
        val vm = koin.get<SensorViewModel>()
        // The same posture must be reported for over a second. The first checks return false, and
        // after 1.1 s of sleep the next one returns true. The waits use wall-clock time, so this
        // test takes over two seconds.
        assertFalse(vm.getPositionCheck(DataACC(0f, 1f, 9f, 0)))
        assertFalse(vm.getPositionCheck(DataACC(0f, 1f, 9f, 0)))
        Thread.sleep(1100)
        assertTrue(vm.getPositionCheck(DataACC(0f, 1f, 9f, 0)))
        // With proxiValue set, flat (z about 9) no longer passes. Upright (y about 9) must then
        // hold for a second.
        repo.proxiValue = 100f
        assertFalse("flat fails the upright set", vm.getPositionCheck(DataACC(0f, 1f, 9f, 0)))
        assertFalse(vm.getPositionCheck(DataACC(0f, 9f, 1f, 0)))
        Thread.sleep(1100)
        assertTrue(vm.getPositionCheck(DataACC(0f, 9f, 1f, 0)))
    }

    @Test
    fun lightIsReportedAndProximityIsHalfOfProxiValue() {
        val repo = koin.get<RepositorySensor>()
        repo.setSensorActive(false, false, true)
        val vm = koin.get<SensorViewModel>()
        send(Sensor.TYPE_LIGHT, 80f)
        // getVal returns the lux value that was sent.
        assertEquals(80f, vm.mLightSignal.value!!.peekContent().getVal())
        assertTrue("always detected without proxiValue", vm.mProximity.value!!.peekContent())
        // With proxiValue 100, a reading of 80 is not near, but 50, exactly half, is.
        repo.proxiValue = 100f
        send(Sensor.TYPE_LIGHT, 80f)
        assertFalse(vm.mProximity.value!!.peekContent())
        send(Sensor.TYPE_LIGHT, 50f)
        assertTrue(vm.mProximity.value!!.peekContent())
    }
}
