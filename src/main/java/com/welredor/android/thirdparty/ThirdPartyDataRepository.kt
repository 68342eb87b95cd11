/*
 * Serves string lists per alias, first from the API and then again whenever the event stream
 * emits, and falls back to cached data when a request fails. Each successful API result is saved
 * under one cache key together with the aliases it was fetched for. A cache read returns data only
 * when those saved aliases equal the requested ones. Every emitted result is tagged with whether
 * it came from the API or the cache.
 */
package com.welredor.android.thirdparty

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.Repository
import com.welredor.android.event.EventStream
import com.welredor.android.network.DispatcherProvider
import com.welredor.android.thirdparty.ThirdPartyDataFetcher.DataSource
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataBody
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class ThirdPartyDataRepository(
    private val api: ThirdPartyDataApi,
    private val eventStream: EventStream,
    private val cache: Repository<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val dispatcher: DispatcherProvider
) : ThirdPartyDataFetcher {

    private fun getDataAndPersist(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, DataSource>> {
        // Empty aliases skip both the request and the cache write, and the empty map is reported
        // as CACHE.
        return if (aliases.isEmpty())
            Single.just(emptyMap<String, List<String>>() to DataSource.CACHE)
        else {
            // defer builds the request only on subscription, so every resubscription sends a fresh
            // call.
            Single.defer {
                api.getData(ThirdPartyDataBody(aliases))
            }
                .doOnSuccess { cache.set(KEY, aliases to it) }
                .map { it to DataSource.API }
        }
    }

    /**
     *  If there are no values in the cache or the present values are for different aliases we return an empty map
     */
    private fun getFromCache(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, DataSource>> {
        // fromCallable reads the cache anew on each subscription, so a later write is seen.
        // Example: saved aliases {"a":"1"} against requested {"a":"2"} give an empty map.
        return Single.fromCallable {
            cache
                .get(KEY)
                .toOption()
                .filter { (saved, _) -> saved == aliases }
                .map { (_, data) -> data }
                .getOrElse { emptyMap() }
        }.map { it to DataSource.CACHE }
    }

    /**
     * Fetches data from API and falls back to cache if API fails
     */
    private fun getDataWithCacheFallback(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, DataSource>> {
        // Any error from the request or from the cache write is replaced by the cache read, so
        // this Single fails only if that read throws.
        return getDataAndPersist(aliases)
            .onErrorResumeNext { _: Throwable ->
                getFromCache(aliases)
            }
    }

    /**
     * Fetches data from API through DispatcherProvider.singleTransformer() and falls back to cache if API fails
     */
    private fun getDataOnDispatcherWithFallback(
        aliases: Map<String, String>
    ): Single<Pair<Map<String, List<String>>, DataSource>> {
        // The fallback comes after the transformer, so errors it passes through also end in a
        // cache read, and that read runs outside the transformer.
        return getDataAndPersist(aliases)
            .compose(dispatcher.singleTransformer())
            .onErrorResumeNext { _: Throwable ->
                getFromCache(aliases)
            }
    }

    override fun fetch(
        aliases: Map<String, String>
    ): Observable<Pair<Map<String, List<String>>, DataSource>> {
        // The first fetch is deferred, so nothing is requested until fetch's result is subscribed.
        return Single.defer { getDataWithCacheFallback(aliases) }
            .toObservable()
            // Then, after 100ms, fetch again whenever the event stream emits
            .concatWith(
                Single.timer(100, TimeUnit.MILLISECONDS).flatMapObservable {

                    // switchMapSingle drops an unfinished refresh when a newer event arrives, so
                    // only the latest event's result is emitted.
                    eventStream
                        .observe()
                        // Skip the first emission
                        .skip(1)
                        .switchMapSingle {
                            getDataOnDispatcherWithFallback(aliases)
                        }
                }
            )
            .subscribeOn(Schedulers.io())
    }

    companion object {
        private const val KEY = "thirdPartyData"
    }
}
