/*
 * Uploads stored usage records to the API while the device has a connection. start reduces
 * connectivity status to connected or not and ignores repeats. It switches between idling and
 * publishing, so a disconnect cancels any publishing in progress. Each record is sent on its own
 * and deleted after success or a client-error response. Other failures are logged and the record
 * stays in the database.
 */
package com.welredor.android.thirdparty

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.Logger
import com.welredor.android.common.isClientError
import com.welredor.android.common.logVerbose
import com.welredor.android.network.DispatcherProvider
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import com.welredor.android.thirdparty.db.ThirdPartyUsageDao
import com.welredor.android.thirdparty.db.model.ThirdPartyUsage
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.HttpException

internal class ThirdPartyUsageReporter(
    private val api: ThirdPartyDataApi,
    private val dao: ThirdPartyUsageDao,
    private val networkConnectivity: NetworkConnectivityProvider,
    private val dispatcher: DispatcherProvider,
    private val logger: Logger
) {
    companion object {
        private fun createBody(usage: ThirdPartyUsage): ThirdPartyDataUsageBody {
            // The cast is unchecked: the generic key and value types are not verified at runtime.
            @Suppress("UNCHECKED_CAST")
            return ThirdPartyDataUsageBody(usage.name, usage.date, usage.data as Map<String, Map<String, List<String>>>)
        }
    }

    /**
     * When reading fails with SQLiteBlobTooBigException, all usages are cleared and this stream
     * ends without error. Other read errors reach start. Records within one list are published
     * concurrently through flatMapCompletable.
     */
    private fun publishUsages(): Completable =
        dao.getUsages()
            .doOnError { if (it is SQLiteBlobTooBigException) dao.clear() }
            .onErrorResumeNext { error: Throwable ->
                // Swallow SQLiteBlobTooBigException once the usages have been cleared above
                if (error is SQLiteBlobTooBigException) Flowable.empty() else Flowable.error(error)
            }
            .filter { it.isNotEmpty() }
            .logVerbose(logger, "Attempting to publish usages")
            .flatMapCompletable { usages ->
                Observable
                    .fromIterable(usages)
                    .flatMapCompletable { usage -> publishUsage(usage) }
            }

    /**
     * toSingleDefault turns completion into a value, so the Single-based dispatcher transformer
     * can be applied.
     */
    private fun publishUsage(usage: ThirdPartyUsage): Completable {
        return Single
            .fromCallable { createBody(usage) }
            .flatMapCompletable { body -> api.reportUsage(body) }
            .toSingleDefault(true)
            .compose(dispatcher.singleTransformer())
            .ignoreElement()
            .doOnError { error ->
                if (error is HttpException && error.code().isClientError()) {
                    // A client-error response deletes the record, so a request the server rejected
                    // is not sent again.
                    dao.delete(usage)
                }
            }
            .doOnComplete { dao.delete(usage) }
            .compose(
                dispatcher.errorLoggingTransformer {
                    "Error publishing tpd usage: $usage"
                }
            ).onErrorComplete()
    }

    fun start(): Completable {
        return networkConnectivity
            .observeNetworkConnectivity()
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable { connected ->
                when (connected) {
                    // never keeps the switch idle until the next status change, which replaces it.
                    false -> Completable.never()
                    true -> publishUsages()
                }
            }
    }
}
