/*
 * Keeps third-party data in step with the stored aliases. Whenever the aliases or the
 * configuration change, the aliases whose tag is listed in the configuration become a tag-to-name
 * map and are fetched. Each result is published to observers, and only results from the API are
 * passed to the updater to be persisted. Data flows only while the Completable from sync() is
 * subscribed.
 */
package com.welredor.android.thirdparty

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasInfo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

internal class ThirdPartyDataProvider(
    private val configProvider: ConfigProvider,
    private val fetcher: ThirdPartyDataFetcher,
    private val updater: ThirdPartyDataUpdater,
    private val aliasDao: AliasDao,
    private val logger: Logger
) : ThirdPartyRepository {

    /**
     * BehaviorSubject, so late observers get the last fetched map at once.
     */
    private val thirdPartyDataRelay = BehaviorSubject.create<Map<String, List<String>>>()

    /**
     * distinctUntilChanged skips refetching when a config change leaves the filtered alias list
     * equal; switchMap drops a fetch still running when a new map arrives.
     */
    override fun sync(): Completable {
        return Observables
            .combineLatest(
                aliasDao
                    .aliases()
                    .toObservable(),
                configProvider.configuration()
            )
            .map(AliasFilter) // Filter out non third party aliases
            .distinctUntilChanged()
            .map(AliasesToMap)
            .switchMap { fetcher.fetch(it) }
            .doOnNext { (thirdPartyData, source) ->
                thirdPartyDataRelay
                    .onNext(thirdPartyData)

                if (source == ThirdPartyDataFetcher.DataSource.API) {
                    // Only update with data received from API
                    updater.update(thirdPartyData)
                }
            }
            .ignoreElements()
    }

    override fun observeThirdPartyData(): Observable<Map<String, List<String>>> =
        thirdPartyDataRelay
            .hide()

    private object AliasesToMap : Function<List<AliasInfo>, Map<String, String>> {
        // When tags repeat, the last alias name is kept, as toMap does.
        override fun apply(aliases: List<AliasInfo>): Map<String, String> {
            return aliases
                .map { it.tag to it.name }
                .toMap()
        }
    }

    private object AliasFilter :
        Function<Pair<List<AliasInfo>, SdkConfiguration>, List<AliasInfo>> {
        override fun apply(aliasesAndConfig: Pair<List<AliasInfo>, SdkConfiguration>): List<AliasInfo> {
            val (aliases, config) = aliasesAndConfig
            return aliases.filter { config.thirdPartyAliasTags.contains(it.tag) }
        }
    }
}
