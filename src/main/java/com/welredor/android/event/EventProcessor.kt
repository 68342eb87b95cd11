/*
 * Feeds stored events into an event engine in batches, tagging each batch with the current user,
 * session and segment ids. When the DAO reports unprocessed rows, they are read and cut down to
 * ids not already claimed in a shared in-flight set. Each batch is then paired with the latest
 * user/session pair, the segments for that user are looked up, and the batch goes to the engine
 * and is written back to the DAO. The in-flight set is created for each process() call, shared by
 * the filter, mapper and consumer, and every access to it locks on the set itself. Nothing runs
 * until the returned Completable is subscribed, and it emits no items, only completion or an
 * error.
 */
package com.welredor.android.event

import arrow.core.Tuple4
import com.welredor.android.common.Logger
import com.welredor.android.common.logErrors
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.EngineConfig
import com.welredor.android.engine.EventEngine
import com.welredor.android.engine.SegmentsProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.DbEvent
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.Metrics
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.Observables

internal class EventProcessor(
    private val eventStream: EventStream,
    private val metrics: Metrics,
    private val eventDao: EventDao,
    private val logger: Logger
) {
    fun process(
        eventEngine: EventEngine,
        config: EngineConfig,
        segmentsStream: SegmentsProvider
    ): Completable {
        // Holds the ids of events claimed by a batch that has not yet been written back, so a
        // second DAO read does not resubmit rows an earlier batch still holds.
        val inFlight = mutableSetOf<Long>()
        val unprocessedEvents: Flowable<List<DbEvent>> =
            eventDao
                .hasUnprocessedEvents()
                .filter { it }
                .flatMapSingle { eventDao.unprocessedEvents() }
                .map(UnprocessedEventsFilter(inFlight))
                .filter { it.isNotEmpty() }

        // Nothing is emitted until both a batch of events and a user/session pair have arrived;
        // after that, a new batch emits with the latest pair, and a new pair emits again only with
        // a batch that is still in flight, that is, not yet processed.
        return Observables.combineLatest(
            unprocessedEvents.logErrors(logger, "Attempting to process events").toObservable(),
            eventStream.observe()
        )
            .filter { (events, _) -> synchronized(inFlight) { events.all { inFlight.contains(it.id) } } }
            .switchMap(FetchSegmentsMapper(segmentsStream, inFlight))
            .doOnNext(BatchConsumer(eventEngine, config, inFlight))
            .ignoreElements()
    }

    class UnprocessedEventsFilter(private val inFlight: MutableSet<Long>) : Function<List<DbEvent>, List<DbEvent>> {
        /**
         * For example, with inFlight {1, 2} and rows [1, 2, 3], this returns [3] and leaves
         * inFlight as {1, 2, 3}; adding ids that are already present has no effect.
         */
        override fun apply(t: List<DbEvent>): List<DbEvent> =
            synchronized(inFlight) {
                // Grab events that are not being processed
                val unprocessedAndNotInFlight = t.filter { !inFlight.contains(it.id) }

                // Add to in flight set - guaranteed unique
                inFlight.addAll(t.map{ it.id })

                unprocessedAndNotInFlight
            }
    }

    class FetchSegmentsMapper(
        private val segmentsStream: SegmentsProvider,
        private val inFlight: MutableSet<Long>
    ) : Function<Pair<List<DbEvent>, UserIdAndSessionId>, Observable<Tuple4<List<DbEvent>, String, String, List<Int>>>> {

        override fun apply(
            t: Pair<List<DbEvent>, UserIdAndSessionId>
        ): Observable<Tuple4<List<DbEvent>, String, String, List<Int>>> {
            val events = t.first
            val userSession = t.second

            return segmentsStream.getSegments()
                .filter(SegmentKeyPredicate(userSession))
                .map(SegmentIdsExtractor)
                .firstOrError()
                .map(SegmentsTupleMapper(events, userSession))
                .toObservable()
                // A batch dropped for a newer one before its segments came leaves the in-flight
                // set, so a later pass picks its events up again; the same batch sent again with a
                // new user/session pair is put back when that is subscribed.
                .doOnSubscribe { synchronized(inFlight) { inFlight.addAll(events.map { it.id }) } }
                .doOnDispose { synchronized(inFlight) { inFlight.removeAll(events.map { it.id }) } }
        }

        class SegmentKeyPredicate(private val userSession: UserIdAndSessionId) : Predicate<Pair<String, List<Int>>>{
            /**
             * Matches on the user id only; the session id in the pair plays no part in choosing
             * segments.
             */
            override fun test(t: Pair<String, List<Int>>): Boolean = t.first == userSession.userId
        }

        object SegmentIdsExtractor : Function<Pair<String, List<Int>>, List<Int>>{
            override fun apply(t: Pair<String, List<Int>>): List<Int> = t.second
        }

        class SegmentsTupleMapper(
            private val events: List<DbEvent>,
            private val userSession: UserIdAndSessionId
        ) : Function<List<Int>, Tuple4<List<DbEvent>, String, String, List<Int>>> {
            override fun apply(t: List<Int>): Tuple4<List<DbEvent>, String, String, List<Int>>  {
                // Bundles the batch, user id, session id and segment ids so that BatchConsumer
                // receives them as one item.
                return Tuple4(events, userSession.userId, userSession.sessionId, t)
            }
        }
    }

    inner class BatchConsumer(
        private val eventEngine: EventEngine,
        private val config: EngineConfig,
        private val inFlight: MutableSet<Long>
    ) : Consumer<Tuple4<List<DbEvent>, String, String, List<Int>>> {

        override fun accept(
            t: Tuple4<List<DbEvent>, String, String, List<Int>>
        ) {
            val events = t.a
            val userId = t.b
            val sessionId = t.c
            val segments = t.d

            // The engine call is scheduled on config.scheduler and not awaited, so the DAO update
            // and the in-flight release below can run before the engine has the events.
            Completable
                .fromAction(
                    ProcessBatchAction(
                        events,
                        sessionId
                    )
                )
                .subscribeOn(config.scheduler)
                .subscribe()

            // Each stored row gets the user id, session id and segment ids this batch was matched
            // with, and keeps its other fields.
            val updatedDbEvents = events.map {
                it.copy(
                    userId = userId,
                    sessionId = sessionId,
                    segments = segments
                )
            }
            eventDao.updateEvents(updatedDbEvents)

            // Remove from in flight
            synchronized(inFlight) {
                // The ids are released only after the update, so a DAO re-read that happens in
                // between still sees them as claimed and skips them.
                inFlight.removeAll(events.map{ it.id })
            }
        }

        inner class ProcessBatchAction(
            private val events: List<DbEvent>,
            private val sessionId: String
        ) : Action {
            override fun run() {
                // The engine call is wrapped in metrics.trackDuration, with
                // Metric.eventProcessingTime as the reporting lambda, and metrics are flushed once
                // per batch after that call returns.
                metrics.trackDuration({
                    eventEngine.addEvents(events.map {
                        buildEvent(
                            it,
                            sessionId
                        )
                    })
                }) { Metric.eventProcessingTime(it) }
                metrics.flush()
            }
        }
    }

    /**
     * The event name comes from the row's type and its time is formatted by DateAdapter; the
     * session id is the batch's current one, not a value read from the row.
     */
    private fun buildEvent(dbEvent: DbEvent, sessionId: String): Event =
        Event(
            name = dbEvent.type,
            time = DateAdapter.toDateString(dbEvent.time),
            properties = dbEvent.properties,
            sessionId = sessionId
        )
}
