/*
 * Stores snapshots of non-empty query payloads in the database as usage records. persistUsages
 * pairs each query-state emission with the latest configuration and compacts it. It drops
 * consecutive duplicates and inserts each record of up to 50 KiB, passing the configuration's
 * usage limit. Oversized records and insert failures are reported and skipped, so the returned
 * Completable does not fail on them.
 */
package com.welredor.android.thirdparty

import arrow.core.Tuple3
import com.welredor.android.common.Logger
import com.welredor.android.common.room.converters.convertToString
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.thirdparty.db.ThirdPartyUsageDao
import com.welredor.android.thirdparty.db.model.ThirdPartyUsage
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import java.util.Date

internal class ThirdPartyUsagePersister(
    private val queryStates: Observable<Pair<String, Map<String, QueryState>>>,
    private val config: ConfigProvider,
    private val errorReporter: ErrorReporter,
    private val dao: ThirdPartyUsageDao,
    private val logger: Logger,
    private val clock: () -> Date
) {

    fun persistUsages(): Completable {
        return queryStates
            .withLatestFrom(config.configuration())
            .map { (queryState, configuration) ->
                val (key, states) = queryState
                // Compacting comes before distinctUntilChanged, so emissions that differ only in
                // empty payloads count as duplicates. A changed configuration alone still makes a
                // new tuple.
                Tuple3(key, compactStates(states), configuration)
            }
            .distinctUntilChanged()
            .flatMapCompletable { (key, payload, configuration) ->

                val size = estimateSize(payload)

                // Size is the character length of the payload's string form, checked against
                // 51,200 (1024 × 50).
                val insert = if (size <= MAX_RECORD_SIZE) {
                    Single.fromCallable { dao.insert(configuration.usageLimit(), ThirdPartyUsage(name = key, date = clock(), data = payload)) }
                } else {
                    // The oversized case becomes an error, so it takes the same reporting and
                    // swallowing path as a failed insert.
                    Single.error<List<Long>>(UsageTooLargeException(size, MAX_RECORD_SIZE))
                }

                // The DAO call runs on the io scheduler. The final onErrorResumeNext completes, so
                // one failure does not end persistUsages.
                insert
                    .subscribeOn(Schedulers.io())
                    .doOnError { errorReporter.report("Cannot persist tpd usage: $payload", it) }
                    .doOnSuccess { logger.log("Persisted tpd usage - $payload ($it)") }
                    .ignoreElement()
                    .onErrorResumeNext { Completable.complete() }
            }
    }

    companion object {

        private const val MAX_RECORD_SIZE = 1024 * 50 // 50 KiB

        /**
         * Keeps only states with a non-empty payload. For example, {"a": empty, "b": {"x":["y"]}}
         * becomes {"b": {"x":["y"]}}.
         */
        private fun compactStates(states: Map<String, QueryState>): Map<String, Map<String, List<String>>> {
            return states
                .filterValues { !it.payload.isEmpty() }
                .mapValues { it.value.payload }
        }

        private fun estimateSize(payload: Map<String, Any>) =
            payload
                .convertToString()
                .length
    }
}
