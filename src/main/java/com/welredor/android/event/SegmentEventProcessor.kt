/*
 * Tracks which segments the current user belongs to and turns changes in engine query states into
 * segment entry and exit events. trackEngineUpdate joins the user session, the engine's per-user
 * query states and the cache size limit. It diffs the new segments against the held set, replays
 * the resulting events through saveEvents to update that set, and then writes them to the event
 * store. saveQueryStates replaces the set outright. currentUserId and segments are guarded by the
 * instance lock, and each new set is pushed to observeSegments subscribers as segment numbers.
 */
package com.welredor.android.event

import com.welredor.android.common.Logger
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientInfo
import com.welredor.android.engine.EventEngine
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.toSegments
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.DbEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

internal class SegmentEventProcessor(
    private val eventDatabase: EventDao,
    private val userStateProvider: EventStream,
    private val clientInfo: ClientInfo,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) : EngineUserIdStateStore {
    /**
     * Null until the first setSegmentState call, so the first saveEvents always starts from an
     * empty set, since no non-null userId equals it.
     */
    private var currentUserId: String? = null
    /**
     * Held segments as (segment number, segment id) pairs, replaced only through setSegmentState.
     */
    private var segments: Set<Pair<Int, SegmentId>> = emptySet()

    /**
     * Replays the latest (userId, segment numbers) to each new subscriber, and emits nothing
     * before the first setSegmentState.
     */
    private val segmentStateRelay = BehaviorSubject.create<Pair<UserId, Set<String>>>()

    // -- Events repository --

    @Synchronized
    override fun saveEvents(userId: String, events: Sequence<DbEvent>) {
        // The sequence is traversed here and again by each derived sequence below, so callers must
        // pass one that can be iterated more than once.
        d { "SegmentEventProcessor::processEvents($userId) - ${events.toList().size}" }

        // Stays lazy, so the sort and parsing rerun for each log line and for applySegmentChanges.
        // Sorting by time lets a later exit undo an earlier entry of the same segment. Events with
        // equal time keep their input order because the sort is stable. Other event types and
        // unparseable properties drop out here.
        val allSegmentChanges = events
            .sortedBy { it.time }
            .mapNotNull { segmentChange(it) }

        // entries and exits feed only the debug log.
        val entries = allSegmentChanges
            .filter { it.second }
            .map { (id, _) -> id.first }

        d { "SegmentEventProcessor::processEvents - entries: ${entries.toList()}" }

        val exits = allSegmentChanges
            .filterNot { it.second }
            .map { (id, _) -> id.first }

        d { "SegmentEventProcessor::processEvents - exits: ${exits.toList()}" }

        // A different user starts from an empty segment set
        val segments = if (userId != currentUserId) emptySet() else this.segments
        // For the same user, segments the events don't mention carry over unchanged.
        setSegmentState(userId, applySegmentChanges(segments, allSegmentChanges))
    }

    /**
     * hide() stops subscribers from casting back to the subject and pushing values.
     */
    override fun observeSegments(): Observable<Pair<UserId, Set<String>>> = segmentStateRelay.hide()

    // -- User change --

    @Synchronized
    override fun saveQueryStates(userId: String, states: Map<SegmentId, QueryState>) {
        d { "SegmentEventProcessor::initialiseWithUser($userId)" }
        // Replaces rather than merges, so segments absent from states are dropped for this user.
        setSegmentState(userId, states.toSegmentSet())
    }

    override fun trackEngineUpdate(engine: EventEngine): Completable {
        // combineLatest emits nothing until all three sources have emitted, then re-emits on any
        // change with the latest of the others. The returned Completable ends only when this
        // stream completes or fails.
        return Observables.combineLatest(
            userStateProvider.observe(),
            engine.queryStatesObservable(),
            configProvider.configuration().map(SdkConfiguration::eventsCacheSizeLimit)
        )
            .filter { (userSession, queryState, _) -> userSession.userId == queryState.first }
            .map { (userSession, queryState, eventsLimit) -> Triple(userSession, queryState.second, eventsLimit) }
            .subscribeOn(Schedulers.computation())
            .timestamp()
            .doOnNext { timed ->
                val (userSession, newSegments, eventsLimit) = timed.value()
                // The diff is taken against segments before saveEvents replaces them, so these two
                // calls must stay in this order, under the lock that saveQueryStates takes too.
                val events: Sequence<DbEvent>
                synchronized(this) {
                    events = mapToEventEntities(newSegments, timed.time())
                    saveEvents(userSession.userId, events)
                }

                // Iterating again builds fresh DbEvent objects from the lazy sequence, and the
                // database write runs outside the lock.
                val eventsArray = events.toList()
                if (eventsArray.isNotEmpty()) {
                    eventDatabase.insertEvents(eventsLimit, *eventsArray.toTypedArray())
                }
            }
            .ignoreElements()
    }

    // -- Helpers --

    private fun mapToEventEntities(
        newSegments: Map<String, QueryState>,
        timestamp: Long
    ): Sequence<DbEvent> {
        val asDate = Date(timestamp)
        val incomingSegments = newSegments.toSegmentSet()
        // Only held segments whose number is a key of the new map take part, so a segment missing
        // from the map gets no exit and stays held. Example: held {(1,"a"),(2,"b"),(5,"e")}, keys
        // "1","2","3", incoming {(1,"a"),(3,"c")}. Current is {(1,"a"),(2,"b")}, which gives an
        // exit for 2 and an entry for 3 and leaves 5 untouched.
        val currentSegments = segments.filter { newSegments.containsKey(it.first.toString()) }

        val newEntries = incomingSegments
            .toMutableSet()
            .apply { removeAll(currentSegments) }
            .map { "SegmentEntry" to it.first }

        val newExits = currentSegments
            .toMutableSet()
            .apply { removeAll(incomingSegments) }
            .map { "SegmentExit" to it.first }

        // Every generated event carries all incoming segment numbers, not only the one it changes.
        val allSegmentIds = incomingSegments.map { it.first }

        d { "SegmentEventProcessor::mapToEventEntities - current segments: ${currentSegments.map { it.first }}" }
        d { "SegmentEventProcessor::mapToEventEntities - new entries: ${newEntries.map { it.second }.toList()}" }
        d { "SegmentEventProcessor::mapToEventEntities - new exits: ${newExits.map { it.second }.toList()}" }

        // Exits come before entries and all events share one time, so the stable sort in
        // saveEvents keeps this order.
        return sequenceOf(newExits.asSequence(), newEntries.asSequence())
            .flatten()
            .map { (eventType, segmentNumber) ->
                val segment = newSegments[segmentNumber.toString()]

                // segment_id is written only when the map has an entry for the number. Without it
                // buildSegmentChange returns null and saveEvents skips the event.
                val properties = if (segment == null) {
                    mapOf(
                        "segment_number" to segmentNumber,
                        "client" to clientInfo.client
                    )
                } else {
                    mapOf(
                        "segment_number" to segmentNumber,
                        "segment_id" to segment.segmentId,
                        "client" to clientInfo.client
                    )
                }

                DbEvent(
                    userId = null,
                    type = eventType,
                    time = asDate,
                    visitId = null,
                    sessionId = clientInfo.sessionId,
                    segments = allSegmentIds,
                    properties = properties,
                    status = "UNPUBLISHED"
                )
            }
    }

    /**
     * Only the two segment event types count; any other type gives null.
     */
    private fun segmentChange(it: DbEvent): SegmentChange? = EventSegmentExtractor(it).run {
        when (it.type) {
            "SegmentEntry" -> buildSegmentChange(true)
            "SegmentExit" -> buildSegmentChange(false)
            else -> null
        }
    }

    private fun applySegmentChanges(
        segmentSet: Set<Pair<Int, String>>,
        changes: Sequence<SegmentChange>
    ): Set<Pair<Int, String>> = segmentSet
        .toMutableSet()
        .apply {
            changes.forEach { change ->
                val (id, isEntry) = change
                // Entries and exits match on the whole pair, so an exit carrying a different
                // segment id leaves the held pair in place.
                if (isEntry) add(id) else remove(id)
            }
        }
        .toSet()

    private fun setSegmentState(userId: String, segmentSet: Set<Pair<Int, SegmentId>>) {
        currentUserId = userId
        d { "SegmentEventProcessor::setSegmentState($userId) - old size: ${segments.size}, new size: ${segmentSet.size}" }
        d { "SegmentEventProcessor::setSegmentState - old segments: ${segments.map { it.first }}" }
        d { "SegmentEventProcessor::setSegmentState - new segments: ${segmentSet.map { it.first }}" }
        segments = segmentSet
        // Only numbers are emitted, so two pairs with the same number and different ids collapse
        // into one string.
        segmentStateRelay.onNext(userId to segmentSet.map { it.first.toString() }.toSet())
    }

    /**
     * The message lambda runs on every call, before logger.log receives the result.
     */
    private fun d(m: () -> String) = logger.log(m())

    private fun Map<String, QueryState>.toSegmentSet(): Set<Segment> = toSegments()


    /**
     * Turns a stored event's untyped properties into a change, or into null if either property has
     * the wrong type.
     */
    private class EventSegmentExtractor(private val event: DbEvent) {

        fun buildSegmentChange(entered: Boolean): SegmentChange? {
            val segmentNumber = SegmentNumberParser.parse(event.properties["segment_number"])
                ?: return null
            val segmentId = SegmentIdFactory(segmentNumber)
                .create(event.properties["segment_id"])
                ?: return null
            return SegmentChangeFlagMapper(entered).map(segmentId)
        }

        private object SegmentNumberParser {
            /**
             * Doubles are truncated, so 3.0 and 3.9 both become 3. Other numeric types such as
             * Long give null.
             */
            fun parse(segmentNumberValue: Any?): SegmentNumber? = when (segmentNumberValue) {
                is Double -> segmentNumberValue.toInt()
                is Int -> segmentNumberValue
                else -> null
            }
        }

        private class SegmentIdFactory(private val segmentNumber: SegmentNumber) {
            fun create(segmentIdValue: Any?): SegmentIdentity? = when (segmentIdValue) {
                is String -> segmentNumber to segmentIdValue
                else -> null
            }
        }

        private class SegmentChangeFlagMapper(private val entered: Boolean) {
            fun map(value: SegmentIdentity): SegmentChange = value to entered
        }
    }
}
