/*
 * Checks the Koin modules and the view model factories. recordModule holds one instance of each
 * camera repository. recordViewModule builds each view model with the application and the
 * repository Koin shares. Each factory creates only its own class. Koin is stopped after every
 * test, since startKoin allows only one running instance.
 */
package com.prisavio.deepmedimeasure

import android.app.Application
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensor
import com.prisavio.deepmedimeasure.viewmodel.Cam30FaceViewModel
import com.prisavio.deepmedimeasure.viewmodel.Cam30ViewModel
import com.prisavio.deepmedimeasure.viewmodel.RecordViewModel
import com.prisavio.deepmedimeasure.viewmodel.SensorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WiringTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun koinSharesEachRepositoryAndBuildsTheViewModelsWithThem() {
        val koin = startKoin { androidContext(app); modules(recordModule, recordViewModule) }.koin
        // get returns the same object twice, so the camera repositories are single instances.
        assertSame(koin.get<RepositoryCam30>(), koin.get<RepositoryCam30>())
        assertSame(koin.get<RepositoryCam30Param>(), koin.get<RepositoryCam30Param>())
        val sensorRepo = koin.get<RepositorySensor>()
        val recordRepo = koin.get<RepositoryRecord>()

        val sensor = koin.get<SensorViewModel>()
        val record = koin.get<RecordViewModel>()
        assertSame(app, sensor.getApplication())
        assertSame(app, record.getApplication())
        // Reflection reads the private repository field to show that the view model received the
        // instance Koin shares.
        assertSame(sensorRepo, ReflectionHelpers.getField(sensor, "repository"))
        assertSame(recordRepo, ReflectionHelpers.getField(record, "repository"))

        // With no camera registered, both camera view models report CAMERA1.
        assertEquals("CAMERA1", koin.get<Cam30ViewModel>().getCameraType())
        assertEquals("CAMERA1", koin.get<Cam30FaceViewModel>().cameraType)
        // A full back camera, plus levCam set to true on the shared parameter repository, makes
        // the view models fetched afterwards report CAMERA2.
        addCamera("0")
        koin.get<RepositoryCam30Param>().levCam = true
        assertEquals("CAMERA2", koin.get<Cam30ViewModel>().getCameraType())
        assertEquals("CAMERA2", koin.get<Cam30FaceViewModel>().cameraType)
    }

    @Test
    fun factoriesBuildOnlyTheirOwnViewModel() {
        // Only recordModule is loaded, so the factories are built by hand with repositories taken
        // from Koin.
        val koin = startKoin { androidContext(app); modules(recordModule) }.koin
        val cam = koin.get<RepositoryCam30>()
        val param = koin.get<RepositoryCam30Param>()
        val record = RecordViewModel.RecordViewModelFactory<Any>(app, koin.get())
        val sensor = SensorViewModel.SensorViewModelFactory<Any>(app, koin.get())
        val cam30 = Cam30ViewModel.Cam30ViewModelFactory<Any>(app, cam, param)
        val face = Cam30FaceViewModel.Cam30FaceViewModelFactory(app, cam, param)

        assertEquals(RecordViewModel::class.java, record.create(RecordViewModel::class.java).javaClass)
        assertEquals(SensorViewModel::class.java, sensor.create(SensorViewModel::class.java).javaClass)
        assertEquals(Cam30ViewModel::class.java, cam30.create(Cam30ViewModel::class.java).javaClass)
        assertEquals(Cam30FaceViewModel::class.java, face.create(Cam30FaceViewModel::class.java).javaClass)
        // Asking a factory for any class other than its own throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { record.create(SensorViewModel::class.java) }
        assertThrows(IllegalArgumentException::class.java) { sensor.create(RecordViewModel::class.java) }
        assertThrows(IllegalArgumentException::class.java) { cam30.create(RecordViewModel::class.java) }
        assertThrows(IllegalArgumentException::class.java) { face.create(Cam30ViewModel::class.java) }
    }
}
