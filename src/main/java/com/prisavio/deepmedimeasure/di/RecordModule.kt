/*
 * Registers a Koin module that binds four repository interfaces to their implementations, each as
 * one shared instance built when first requested.
 */
package com.prisavio.deepmedimeasure.di

import android.os.Build
import androidx.annotation.RequiresApi
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Impl
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30Param
import com.prisavio.deepmedimeasure.repository.cam30.RepositoryCam30ParamImpl
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecord
import com.prisavio.deepmedimeasure.repository.record.RepositoryRecordImpl
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensor
import com.prisavio.deepmedimeasure.repository.sensor.RepositorySensorImpl
import org.koin.dsl.module

/**
 * This is a lint-only marker: callers must be on API 21 or higher, and nothing checks this at
 * runtime.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
val recordModule = module {
    // Every request for the interface type returns this same implementation object.
    single <RepositoryCam30>  { RepositoryCam30Impl() }
    single <RepositoryCam30Param>  { RepositoryCam30ParamImpl() }
    single <RepositorySensor>  { RepositorySensorImpl() }
    single <RepositoryRecord>  { RepositoryRecordImpl() }
}
