/*
 * Registers four view model factories with Koin; each one resolves the Application and its
 * repositories from the container when the view model is requested, so those types must be
 * declared in a loaded module or creation fails at runtime.
 */
package com.prisavio.deepmedimeasure.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensor
import com.prisavio.deepmedimeasure.viewmodel.Cam30FaceViewModel
import com.prisavio.deepmedimeasure.viewmodel.Cam30ViewModel
import com.prisavio.deepmedimeasure.viewmodel.RecordViewModel
import com.prisavio.deepmedimeasure.viewmodel.SensorViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Lint flags any use of this module from code that may run below Lollipop.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
val recordViewModule = module {
    viewModel {
        Cam30ViewModel(
            application = get(), repositoryCam30 = get<RepositoryCam30>(), repoiratoryCam30Param = get<RepositoryCam30Param>()
        )
    }

    // Asks for the same two repository types as Cam30ViewModel above.
    viewModel {
        Cam30FaceViewModel(
            application = get(), repositoryCam30 = get<RepositoryCam30>(), repoiratoryCam30Param = get<RepositoryCam30Param>()
        )
    }

    viewModel {
        SensorViewModel(
            application = get(), repository = get<RepositorySensor>()
        )
    }

    viewModel {
        RecordViewModel(
            application = get(), repository = get<RepositoryRecord>()
        )
    }


}
