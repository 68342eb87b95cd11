/*
 * Sends events stored in the database to the tracking API and writes each event's outcome back
 * through the DAO. A trigger stream built from the unpublished count and the current configuration
 * decides when to fetch a batch. Each batch has events already in flight removed, is split into
 * chunks, and is sent one chunk at a time, with per-event results written back. One set of
 * in-flight ids is shared by overlapping fetches of the same subscription, and each chunk releases
 * its ids once its attempt ends.
 */
package com.welredor.android.event

import arrow.core.Either
import com.welredor.android.common.Logger
import com.welredor.android.common.isBadRequest
import com.welredor.android.common.isSuccess
import com.welredor.android.common.logDebug
import com.welredor.android.common.logDebugError
import com.welredor.android.config.ConfigProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.DbEvent
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.Metrics
import com.welredor.android.network.NetworkChecker
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.combineLatest
import java.io.IOException
import java.util.concurrent.TimeUnit
import retrofit2.HttpException

/**
 * This publishes unsent [DbEvent]s through the [EventApi].
 */
internal class EventPublisher(
    private val api: EventApi,
    private val dao: EventDao,
    private val networkChecker: NetworkChecker,
    private val metrics: Metrics,
    private val logger: Logger,
    private val configProvider: ConfigProvider
) {
    /**
     * Nothing runs until the returned Completable is subscribed. Each call makes its own in-flight
     * set, so only fetches started by the same returned stream see each other's ids. A failed
     * request is swallowed per chunk, so the stream keeps running after it.
     */
    fun publishUnsentEvents(): Completable {

        // ids of the events that are currently being sent
        val sendingIds: MutableSet<Long> = mutableSetOf()

        // A new (count, configuration) pair restarts the debounce timer, and an identical repeat
        // is ignored. flatMapCompletable lets a new fetch start while an earlier one is still
        // sending, which is why in-flight ids are tracked. Example with maxBatchSize 50 and
        // backOffTimeSeconds 30: a count of 60 fires at once, and a count of 10 fires only if no
        // other pair arrives within 30 seconds. A count of 0 is dropped by the filter.
        return dao.countUnpublishedEvents()
            .combineLatest(configProvider.configuration().toFlowable(BackpressureStrategy.LATEST))
            .distinctUntilChanged()
            // no wait once a full batch is waiting, otherwise wait for the back off time
            .debounce { (count, config) ->
                Flowable.timer(
                    if (count >= config.maxBatchSize) 0L else config.backOffTimeSeconds,
                    TimeUnit.SECONDS
                )
            }
            .filter { countAndConfig ->
                countAndConfig.first > 0
            }
            .flatMapCompletable { (_, configuration) ->
                dao.getEventBatch()
                    .map { events ->
                        synchronized(sendingIds) {
                            // filter any events that are currently being sent
                            val filteredEvents = events.filter { !sendingIds.contains(it.id) }

                            // store these ids so they are not sent again until this attempt is completed
                            sendingIds.addAll(events.map { it.id })
                            // If every fetched event is already in flight, this list is empty.
                            // Chunking it then yields no chunks, and the fetch ends without a
                            // request.
                            filteredEvents
                        }
                    }
                    // The read and the filter above run under the lock that the release takes, so
                    // an event sent and released meanwhile is never read as unsent.
                    .let { batch -> Single.fromCallable { synchronized(sendingIds) { batch.blockingGet() } } }
                    .map { events -> events to configuration }
                    .flatMapCompletable { (unsentEvents, config) ->

                        val splitIntoBatches = unsentEvents.chunked(config.maxBatchSize)
                        // Chunks keep the fetched order, and concatMap sends them one after
                        // another. For example, 120 events with maxBatchSize 50 become requests of
                        // 50, 50 and 20. maxBatchSize must be positive, because chunked throws
                        // otherwise.
                        Flowable.fromIterable(splitIntoBatches)
                            .filter { it.isNotEmpty() }
                            .logDebug(logger, "Attempting to publish events")
                            .concatMap { events ->
                                // Deferred, so a body that can't be built fails this request and
                                // is handled below rather than ending the stream.
                                Single.defer { api.trackEvents(false, events.toTrackEventBodies()) }
                                    .doOnEvent { _, _ ->
                                        metrics.report(Metric.eventsAttempted(events.size))
                                    }
                                    .compose(networkChecker.handleErrors { "Error tracking events" })
                                    .logDebugError(logger, "publishing events")
                                    .doOnError {
                                        // The bad-request check comes first, so only other HTTP
                                        // errors reach the second branch. Errors that are neither
                                        // HTTP nor IO, such as the null-id failure from
                                        // toTrackEventBodies, reach the last branch. The error is
                                        // then dropped below, so the chunk yields no responses.
                                        when {
                                            // mark events causing a bad request as invalid
                                            it is HttpException && it.code().isBadRequest() -> {
                                                // The whole chunk is marked INVALID with its
                                                // original time, even if only some of its events
                                                // were at fault. No failure metric is reported in
                                                // this branch.
                                                events.forEach { event ->
                                                    dao.insertOrUpdateEvent(
                                                        event.id,
                                                        event.time,
                                                        "INVALID"
                                                    )
                                                }
                                            }

                                            // leave events alone for server or network issue
                                            it is IOException || it is HttpException -> {
                                                // Statuses are left untouched here, so a later
                                                // trigger may fetch these events again.
                                                metrics.report(Metric.eventsFailed(events.size))
                                            }

                                            // For unexpected error mark events as invalid
                                            else -> {
                                                events.forEach { event ->
                                                    dao.insertOrUpdateEvent(
                                                        event.id,
                                                        event.time,
                                                        "INVALID"
                                                    )
                                                }
                                                metrics.report(Metric.eventsFailed(events.size))
                                            }
                                        }
                                    }
                                    .toMaybe()
                                    .onErrorResumeNext { _: Throwable ->
                                        Maybe.empty<List<TrackBatchEventResponse>>()
                                    }
                                    .flatMapObservable {
                                        // Events and responses are paired by position, so the
                                        // response list is taken to follow the order of the sent
                                        // bodies. zip stops at the shorter list, which leaves any
                                        // event without a response unwritten.
                                        Observables.zip(
                                            Observable.fromIterable(events),
                                            Observable.fromIterable(it)
                                        )
                                            .doOnNext { (event, response) ->
                                                handlePublishResult(event, response)
                                            }
                                    }
                                    .toFlowable(BackpressureStrategy.ERROR)
                                    .doFinally {
                                        synchronized(sendingIds) {
                                            // Runs once the attempt is over, after the statuses are
                                            // written, whatever the outcome, so a later fetch may
                                            // pick up only the events still unsent.
                                            sendingIds.removeAll(events.map { it.id })
                                        }
                                    }
                            }
                            .ignoreElements()
                    }
            }
    }

    /**
     * Builds one body per event in the same order, which the positional pairing of responses
     * depends on. A null userId or sessionId throws IllegalStateException, and that fails the
     * deferred request for the whole chunk.
     */
    private fun List<DbEvent>.toTrackEventBodies() = mutableListOf<TrackEventBody>().also { list ->
        forEach { event ->
            list.add(
                TrackEventBody(
                    userId = checkNotNull(event.userId) { "userId is null" },
                    eventName = event.eventName,
                    properties = event.properties,
                    timeEpochMs = event.time,
                    sessionId = checkNotNull(event.sessionId) { "sessionId is null" },
                    eventType = event.type,
                    segmentEntryHashes = event.segments
                )
            )
        }
    }

    /**
     * Writes one event's outcome to the database. A Right response stores the server's time with a
     * status picked from the response code. A Left logs the error and marks the event INVALID with
     * its original time.
     */
    private fun handlePublishResult(
        dbEvent: DbEvent,
        trackEventResponse: TrackBatchEventResponse
    ) {
        when (val response = trackEventResponse.response) {
            is Either.Right -> {
                val writeStatus =
                    when {
                        // A success code stores whatever status the server returned. A non-success
                        // code that is not a bad request stores UNPUBLISHED, so the event can be
                        // sent again. A bad request stores INVALID. All three cases keep the
                        // server time.
                        trackEventResponse.code.isSuccess() -> response.b.status
                        !trackEventResponse.code.isBadRequest() -> "UNPUBLISHED"
                        else -> "INVALID"
                    }

                dao.insertOrUpdateEvent(
                    id = dbEvent.id,
                    time = response
                        .b
                        .serverTimeEpoch,
                    writeStatus = writeStatus
                )
            }
            is Either.Left -> {
                val error = response.a
                logger.e("Error publishing event:\n${error.message}")
                dao.insertOrUpdateEvent(
                    id = dbEvent.id,
                    time = dbEvent.time,
                    writeStatus = "INVALID"
                )
            }
        }
    }
}
