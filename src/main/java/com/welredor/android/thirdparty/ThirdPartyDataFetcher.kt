/*
 * Fetches third-party data for given aliases, tagged with its source: API or cache.
 */
package com.welredor.android.thirdparty

import io.reactivex.Observable

internal interface ThirdPartyDataFetcher {

    fun fetch(aliases: Map<String, String>): Observable<Pair<Map<String, List<String>>, DataSource>>

    enum class DataSource { API, CACHE }
}
