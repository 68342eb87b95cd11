/*
 * Loads a user's events from a local database and a remote API, and feeds them into an event
 * engine whenever the session stream emits. processSessionUpdates drives the flow. On a user
 * change it uses getEventsFromApi for all fetched events; otherwise getEventsForUser merges
 * fetched events with cached ones. Both go through fetchEventsWithConfig, which throttles requests
 * with a shared fetch-time cache and turns every failure into an empty list. A successful request
 * records the clock time that gates the next fetch, while the newest event time is stored
 * separately and passed to the API on later requests.
 */
package com.welredor.android.event

import arrow.core.Tuple7
import com.welredor.android.common.Repository
import com.welredor.android.common.Logger
import com.welredor.android.common.logErrors
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.pairwise
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.EngineConfig
import com.welredor.android.engine.EventEngine
import com.welredor.android.engine.model.Event
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.GetEventResponse
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.DbEvent
import com.welredor.android.lookalike.LookalikeProvider
import com.welredor.android.metrics.Metrics
import com.welredor.android.metrics.MetricsPeriod
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkChecker
import com.welredor.android.thirdparty.ThirdPartyRepository
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Date

/**
 * clock supplies the millisecond timestamps that are both written to and compared against
 * fetchTimeCache, so all throttling arithmetic depends on it.
 */
internal class EventRepository(
    private val sessionIdProvider: EventStream,
    private val eventDao: EventDao,
    private val eventApi: EventApi,
    private val fetchTimeCache: Repository<Pair<String, Long>>,
    private val lastFetchTimeStore: DateStore,
    private val configProvider: ConfigProvider,
    private val lookalikeProvider: LookalikeProvider,
    private val thirdPartyDataProcessor: ThirdPartyRepository,
    private val userIdStateStore: EngineUserIdStateStore,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkStatusProvider: NetworkChecker,
    private val metrics: Metrics,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val clock: () -> Long
) {

    /**
     * Retrieves previously cached events for a user, as well as fetching any unfetched events.
     */
    fun getEventsForUser(userId: String, forceFetch: Boolean): Single<UserEvents> {
        // The cached list is read first, and the fetch starts only after that read succeeds. The
        // pair is built as (fetched responses, cached db events), which is the shape
        // getMergeEventsTransformer expects.
        return eventDao.processedEvents(userId)
            .flatMap { cachedEventResponse ->
                fetchEventsWithConfig(userId, forceFetch)
                    .map { it to cachedEventResponse }
            } // fetch events from server,  zipped with previously cached events
            .subscribeOn(Schedulers.io())
            .flatMap {
                // Example: cached ids {a, b} and fetched ids {b, c} give unprocessed [c].
                // latestFetchedEventTime is still taken over every fetched response, including b,
                // and is null when nothing was fetched.
                Single.just(it)
                    .compose(getMergeEventsTransformer())
                    .map { unfetchedEvents ->
                        UserEvents(
                            cached = it.second,
                            unprocessed = unfetchedEvents.toList(),
                            latestFetchedEventTime = getLatestFetchedEventTime(it.first),
                            persistCachedEvents = false
                        )
                    }
            }
    }

    /**
     * Retrieves all events from the API and returns them as the cached events, with no unprocessed events.
     */
    fun getEventsFromApi(userId: String, forceFetch: Boolean): Single<UserEvents> {
        // defer builds the fetch chain only when the Single is subscribed, not when this method is
        // called.
        return Single.defer { fetchEventsWithConfig(userId, forceFetch) }
            .map { list -> list.map { it.toDbEvent() } }
            .map {
                // Every fetched event counts as cached here, so the latest time is read from the
                // converted list. A throttled or failed fetch gives an empty cache and a null
                // time.
                UserEvents(
                    cached = it,
                    unprocessed = emptyList(),
                    latestFetchedEventTime = getLatestCachedEventTime(it),
                    persistCachedEvents = true
                )
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Nothing runs until the Completable is subscribed, and every engine and store call in
     * doOnNext runs on schedulerProvider.scheduler.
     */
    fun processSessionUpdates(
        engine: EventEngine,
        schedulerProvider: EngineConfig
    ): Completable {
        // Consecutive updates are compared by userId only, so a new sessionId with the same userId
        // takes the session branch.
        return sessionIdProvider.observe()
            .pairwise()
            .map { (previous, current) -> current to (current.userId != previous.userId) }
            .switchMapSingle { (update, newUser) ->

                // a new user gets all of its events from the API, otherwise cached events are
                // merged with newly fetched ones
                val events = if (newUser) {
                    // forceFetch true makes fetchEventsWithConfig wait for connectivity after an
                    // offline IOException instead of giving up, but isFetchDue throttling still
                    // applies.
                    getEventsFromApi(update.userId, true)
                } else {
                    getEventsForUser(update.userId, true)
                }

                // Each source contributes only its first value. switchMapSingle drops an earlier
                // update's result if a newer update arrives before these sources complete.
                Singles.zip(
                    events,
                    thirdPartyDataProcessor.observeThirdPartyData().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.observeNetworkConnectivity().firstOrError()
                        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED },
                    configProvider.configuration().firstOrError().map { it.eventsCacheSizeLimit }
                ) { userEvents, thirdPartyData, lookalikes, isOnline, maxCachedEvents -> Tuple7(update, newUser, userEvents, thirdPartyData, lookalikes, isOnline, maxCachedEvents) }
            }
            .distinctUntilChanged()
            .observeOn(schedulerProvider.scheduler)
            .doOnNext { (
                            update,
                            newUser,
                            userEvents,
                            thirdPartyData,
                            lookalikes,
                            isOnline,
                            maxCachedEvents
                        ) ->
                val cachedEvents = userEvents.cached
                // For a new user this list is always empty, because getEventsFromApi builds
                // UserEvents that way.
                val unprocessedEvents = userEvents.unprocessed

                if (newUser) {

                    // The whole fetched set is saved for the new user before the engine sees it.
                    userIdStateStore.saveEvents(update.userId, cachedEvents.asSequence())

                    val events = cachedEvents.asSequence()
                        .map { it.toEvent() }
                        .toList()

                    logger.log("EngineUserIdStateManager - update user (total cached events - ${events.size})")

                    // trackTime wraps only the segment lookup and engine update, and reports the
                    // duration through MetricsPeriod.updateUserTime.
                    metrics.trackTime({
                        // Stored segments are tagged with one user id. When that id belongs to
                        // another user, an empty set is passed instead. blockingFirst blocks the
                        // engine scheduler until segments are available.
                        val segments = userIdStateStore.observeSegments().blockingFirst()
                            .let { if (update.userId == it.first) it.second else emptySet() }

                        engine.updateUser(
                            update.userId,
                            update.sessionId,
                            events,
                            thirdPartyData,
                            segments,
                            lookalikes,
                            maxCachedEvents
                        )
                    }) { MetricsPeriod.updateUserTime(it) }

                    metrics.snapshot()

                    metrics.trackMetric(MetricsPeriod.updateUser(isOnline))

                    // maxCachedEvents is handed to the database as the cache size limit alongside
                    // the events.
                    eventDao.insertEvents(
                        maxCachedEvents,
                        *unprocessedEvents.toTypedArray()
                    )

                    // store the time of the latest fetched event for the user
                    lastFetchTimeStore.setDate(update.userId, userEvents.latestFetchedEventTime)

                } else {
                    logger.log("EngineUserIdStateManager - update session")
                    // Only events not yet cached are saved on a session update, and the engine
                    // gets no events here, just the new session id.
                    userIdStateStore.saveEvents(
                        update.userId,
                        unprocessedEvents.asSequence()
                    )
                    engine.updateSession(update.userId, update.sessionId)
                }
            }
            .ignoreElements()
    }

    /**
     * Turns fetched events into db events, leaving out those already in the cache.
     */
    private fun getMergeEventsTransformer():
            SingleTransformer<Pair<List<GetEventResponse>, List<DbEvent>>, Sequence<DbEvent>> {
        // Each fetched event is checked against every cached one, so the cost grows with fetched
        // times cached, and matching uses the server id alone.
        return SingleTransformer { upstream ->
            upstream.map { (events, cachedEvents) ->
                events.asSequence()
                    .filter { newEvent -> cachedEvents.none { it.welredorId == newEvent.id } }
                    .map { it.toDbEvent() }
            }
        }
    }

    /**
     * Returns null for an empty list.
     */
    private fun getLatestCachedEventTime(events: List<DbEvent>): Date? = events.map { it.time }.maxOrNull()

    private fun getLatestFetchedEventTime(response: List<GetEventResponse>): Date? = response.map { it.time }.maxOrNull()

    /**
     * Fetches events from the network when a fetch is due; otherwise, or on error, returns an empty list.
     */
    private fun fetchEventsWithConfig(
        userId: String,
        forceFetch: Boolean
    ): Single<List<GetEventResponse>> {

        // Example: eventsFetchTimeoutInSeconds of 300 gives a 300000 ms throttling window. Any
        // error, including a failed config read, ends in onErrorReturn.
        return configProvider.configuration().firstOrError()
            .map { it.eventsFetchTimeoutInSeconds }
            .subscribeOn(Schedulers.io())
            .flatMap { eventsFetchTimeout ->
                if (isFetchDue(userId, eventsFetchTimeout * 1000L)) {
                    // Each retry resubscribes getEvents, which reads the last fetch date again.
                    getEvents(userId)
                        .retryWhen { errors ->
                            if (forceFetch) {
                                // on network errors, retry once a connection is available
                                errors.flatMap {
                                    // The first status is the current one: an IOException while
                                    // connected is not the network's and ends the retries like any
                                    // other error, with an empty list. Offline, the request is sent
                                    // again once, on the first status other than NOT_CONNECTED.
                                    when (it) {
                                        is IOException -> networkConnectivityProvider.observeNetworkConnectivity()
                                            .toFlowable(BackpressureStrategy.ERROR)
                                            .take(1)
                                            .concatMap { current ->
                                                if (current != NetworkConnectivityProvider.Status.NOT_CONNECTED) Flowable.error<Any>(it)
                                                else networkConnectivityProvider.observeNetworkConnectivity()
                                                    .toFlowable(BackpressureStrategy.ERROR)
                                                    .filter { status -> status != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                                                    .take(1)
                                                    .map<Any> { status -> status }
                                            }
                                        else -> Flowable.error<Any>(it)
                                    }
                                }
                            } else {
                                // Without forceFetch every error is rethrown unchanged, so the
                                // first failure ends in onErrorReturn with an empty list.
                                errors.flatMap { Flowable.error<Any>(it) }
                            }
                        }
                } else {
                    // When no fetch is due, no request is made and callers see an empty list, just
                    // as after a failed fetch.
                    Single.just(emptyList<GetEventResponse>())
                }
            }
            .onErrorReturn { emptyList() }
    }

    // a fetch is due unless the last fetch for this user happened within the timeout
    private fun isFetchDue(userId: String, eventsFetchTimeoutInMillis: Long): Boolean {

        // The cache holds a single pair under one fixed key, so only the most recently fetched
        // user is throttled; another user, or no entry, makes a fetch due. Example: last fetch at
        // 1,000,000 ms with a 300,000 ms window and clock at 1,200,000 gives 1,300,000 <
        // 1,200,000, false, so no fetch. Even at exactly 1,300,000 the strict comparison still
        // skips it.
        return fetchTimeCache.get("userIdToLastEventFetchMillis")
            ?.takeIf { it.first == userId }
            ?.let { it.second + eventsFetchTimeoutInMillis < clock() }
            ?: true
    }

    private fun getEvents(userId: String): Single<List<GetEventResponse>> {
        val lastFetchDate: Date? = lastFetchTimeStore.getDate(userId)
        // A missing date is passed to the API as a null string.
        val lastFetchDateString = lastFetchDate?.let { DateAdapter.toDateString(it) }

        val request = eventApi.getEvents(userId, lastFetchDateString)
            .compose(networkStatusProvider.handleErrors { "Error retrieving events for user $userId" })

        // The fetch time is recorded only after a successful response, so a failed request does
        // not start a throttling window.
        return request.logErrors(logger, "fetching events")
            .doOnSuccess { persistLastFetchTime(userId) }
    }

    /**
     * persistCachedEvents is true only for results built by getEventsFromApi.
     */
    data class UserEvents(
        val persistCachedEvents: Boolean,
        val cached: List<DbEvent>,
        val unprocessed: List<DbEvent>,
        val latestFetchedEventTime: Date?
    )

    private fun persistLastFetchTime(userId: String) {
        /**
         * This runs inside doOnSuccess. An escaping exception would turn the successful fetch into
         * an error, which onErrorReturn would replace with an empty list.
         */
        try {
            // Stores the request time from clock, not any event's time, under the same key
            // isFetchDue reads.
            fetchTimeCache.set("userIdToLastEventFetchMillis", userId to clock())
        } catch (e: Exception) {
            errorReporter.report(
                "Unable to persist last event fetch time",
                e
            )
        }
    }

    /**
     * The Date is turned into the DateAdapter string form that Event takes.
     */
    private fun DbEvent.toEvent(): Event =
        Event(
            type,
            properties,
            DateAdapter.toDateString(time),
            sessionId
        )

    /**
     * welredorId keeps the server id that getMergeEventsTransformer uses to skip duplicates, and
     * null segments or properties become empty collections.
     */
    private fun GetEventResponse.toDbEvent(): DbEvent =
        DbEvent(
            userId = userId,
            type = name,
            time = time,
            sessionId = sessionId,
            visitId = visitId,
            segments = segments.orEmpty(),
            properties = properties.orEmpty(),
            welredorId = id
        )
}
