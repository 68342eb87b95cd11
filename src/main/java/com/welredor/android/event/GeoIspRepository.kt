/*
 * Fetches geo and ISP information once and shares the result for 30 minutes. A new request starts
 * when the shared source is empty, expired or failed.
 */
package com.welredor.android.event

import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GeoIspInformation
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class GeoIspRepository(
    private val eventApi: EventApi
) : GeoIspSource {

    private val cached: AtomicReference<Observable<GeoIspInformation>> = AtomicReference(Observable.empty())

    private fun createGeoInfoObservable(): Observable<GeoIspInformation> =
        eventApi.getGeoInformation()
            .toObservable()
            .replay(GEO_INFO_CACHE_TIME, cacheTimeUnit)
            .autoConnect()

    /**
     * The current source is tried first. An error, or an expired replay that completes without a
     * value, falls through to the deferred step. There compareAndSet lets only one racing caller
     * install a new source, and every caller reads back the winner.
     */
    override fun fetchGeoIspInformation(): Single<GeoIspInformation> =
        cached.get()
            .let { current ->
                Observable.concat(
                    current.onErrorResumeNext(Observable.empty<GeoIspInformation>()),
                    Observable.defer {
                        cached.compareAndSet(current, createGeoInfoObservable())
                        cached.get()
                    }
                )
                    .firstOrError()
                    .subscribeOn(Schedulers.io())
            }

    companion object {
        private const val GEO_INFO_CACHE_TIME = 30L
        private val cacheTimeUnit = TimeUnit.MINUTES
    }
}
