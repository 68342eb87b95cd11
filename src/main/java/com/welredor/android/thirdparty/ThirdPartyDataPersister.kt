/*
 * Writes third-party segment data into the event database as unpublished events and tracks the
 * latest query segments per user. update() starts a background insert: it takes the first
 * user/session pair and the configured cache size limit, and waits on querySegmentsRelay for a
 * pair of that user. It then builds one event per data provider and inserts them.
 * monitorQuerySegments() feeds that relay, so an insert goes ahead only once the relay holds a
 * pair for the current user.
 */
package com.welredor.android.thirdparty

import android.annotation.SuppressLint
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ContextProvider
import com.welredor.android.engine.SegmentsProvider
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventStream
import com.welredor.android.event.UserIdAndSessionId
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.DbEvent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.Callable

/**
 * This class persists third party data as events and keeps track of the latest query segments.
 */
internal class ThirdPartyDataPersister(
    private val eventDao: EventDao,
    private val eventStream: EventStream,
    private val contextProvider: ContextProvider,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) : ThirdPartySegmentSender, ThirdPartyDataUpdater {

    /**
     * PublishSubject keeps no value, so only observers already subscribed see an update.
     */
    private val thirdPartyDataRelay = PublishSubject.create<Map<String, List<String>>>()

    private val querySegmentsRelay = BehaviorSubject.create<Pair<String, List<Int>>>()

    /**
     * The insert runs on the io scheduler and errors only reach the error reporter, so callers
     * never learn whether it succeeded.
     */
    @SuppressLint("CheckResult")
    override fun update(thirdPartyData: Map<String, List<String>>) {
        // Insert the third party segments events directly into the event DB
        Observables
            .zip(
                eventStream.observe(),
                configProvider
                    .configuration()
                    .map { it.eventsCacheSizeLimit }
            )
            .firstOrError()
            .flatMap(SegmentEventsMapper(thirdPartyData))
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { errorReporter.report("Cannot persist third party data event", it) },
                onSuccess = { /* no op */ }
            )

        // Emit the third party data
        thirdPartyDataRelay.onNext(thirdPartyData)
    }

    override fun monitorQuerySegments(
        oldQuerySegments: Pair<String, List<Int>>,
        queryStateProvider: SegmentsProvider
    ): Completable {
        // Pushed at call time, before anyone subscribes, so waiting inserts can use the stored
        // segments even if the provider never emits.
        querySegmentsRelay.onNext(oldQuerySegments)
        return queryStateProvider
            .getSegments()
            .doOnNext { newQuerySegments -> querySegmentsRelay.onNext(newQuerySegments) }
            .ignoreElements()
    }

    private inner class SegmentEventsMapper(
        private val map: Map<String, List<String>>
    ) : Function<Pair<UserIdAndSessionId, Int>, Single<List<Long>>> {
        override fun apply(t: Pair<UserIdAndSessionId, Int>): Single<List<Long>> {
            val (userSession, cacheSize) = t
            // BehaviorSubject replays its latest pair, so a match is immediate; otherwise this
            // waits for the next matching pair, and the empty default applies only if the relay
            // completes.
            return querySegmentsRelay
                .filter(UserIdFilter(userSession))
                .map(SegmentsExtractor)
                .first(emptyList())
                .map(EventsMapper(map))
                .flatMap(EventsSingleMapper(cacheSize))
        }
    }

    private object SegmentsExtractor : Function<Pair<String, List<Int>>, List<Int>> {
        override fun apply(t: Pair<String, List<Int>>) = t.second
    }

    private inner class EventsSingleMapper(private val maxEvents: Int) : Function<List<DbEvent>, Single<List<Long>>> {
        override fun apply(events: List<DbEvent>): Single<List<Long>> {
            // fromCallable defers the DAO call until subscription, which update() places on the io
            // scheduler.
            return Single.fromCallable(QueryEventsCallable(events))
        }

        private inner class QueryEventsCallable(private val events: List<DbEvent>) : Callable<List<Long>> {
            override fun call(): List<Long> = eventDao.insertEvents(maxEvents, *events.toTypedArray())
        }
    }

    private inner class EventsMapper(
        private val map: Map<String, List<String>>
    ) : Function<List<Int>, List<DbEvent>> {

        override fun apply(t: List<Int>): List<DbEvent> = toEvents(map)
    }

    private class UserIdFilter(
        private val userSession: UserIdAndSessionId
    ) : Predicate<Pair<String, List<Int>>> {
        /**
         * Matches by user id only; the session id is not compared.
         */
        override fun test(pair: Pair<String, List<Int>>) = pair.first == userSession.userId
    }

    /**
     * One event per provider key, e.g. {a=[x, y], b=[]} gives two events with data_provider a and
     * b; user, session and visit ids are left null.
     */
    private fun toEvents(thirdPartyData: Map<String, List<String>>): List<DbEvent> {
        return thirdPartyData.map {
            DbEvent(
                userId = null,
                type = "ThirdPartySegments",
                time = Date(System.currentTimeMillis()),
                sessionId = null,
                visitId = null,
                segments = emptyList(),
                properties = mapOf(
                    "data_provider" to it.key,
                    "segments" to it.value,
                    "client" to contextProvider.clientInfo()
                ),
                status = "UNPUBLISHED"
            )
        }
    }
}
