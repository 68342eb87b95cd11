package com.welredor.android.config

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable

/**
 * Emits the configuration the SDK was started with.
 */
class ConfigProvider(private val configuration: SdkConfiguration) {
    fun configuration(): Observable<SdkConfiguration> = Observable.just(configuration)
}
