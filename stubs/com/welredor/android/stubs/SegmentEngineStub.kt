/*
 * Stand-in for the segment engine. The real engine's query evaluation is not part of this project
 * and would outgrow all its callers, so this plain replacement puts a user in a segment when the
 * user has an event of the segment rule's type. Written for this project.
 */
package com.welredor.android.stubs

import com.welredor.android.engine.EngineConfig
import com.welredor.android.engine.EventEngine
import com.welredor.android.engine.SegmentsProvider
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.toSegments
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/** A segment (number and id) that a user enters with an event of [eventType]. */
data class SegmentRule(val number: Int, val id: String, val eventType: String)

/**
 * Keeps the current user's events and emits, for that user, each rule's query state (its payload
 * is the third-party data, `data_provider` -> `segments`, of the events that matched) and the
 * numbers of the segments entered. New subscribers get the latest state.
 */
class SegmentEngineStub(private val rules: List<SegmentRule>) : EventEngine, SegmentsProvider, EngineConfig {
    private var userId: String? = null
    private var events: List<Event> = emptyList()
    private var maxEvents = Int.MAX_VALUE
    private val states = BehaviorSubject.create<Pair<String, Map<String, QueryState>>>()

    override val scheduler: Scheduler = Schedulers.single()

    @Synchronized
    override fun addEvents(events: List<Event>) {
        this.events = (this.events + events).takeLast(maxEvents)
        evaluate()
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        segments: Set<String>,
        lookalikes: Map<String, Double>,
        maxCachedEvents: Int
    ) {
        this.userId = userId
        maxEvents = maxCachedEvents
        this.events = events.takeLast(maxCachedEvents)
        evaluate()
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String) {
        if (userId != this.userId) {
            this.userId = userId
            events = emptyList()
        }
        evaluate()
    }

    override fun queryStatesObservable(): Observable<Pair<String, Map<String, QueryState>>> = states.hide()

    override fun getSegments(): Observable<Pair<String, List<Int>>> =
        states.map { (user, queries) -> user to queries.toSegments().map { it.first } }

    private fun evaluate() {
        val user = userId ?: return
        states.onNext(user to rules.associate { rule ->
            val matching = events.filter { it.name == rule.eventType }
            rule.number.toString() to QueryState(rule.id, payloadOf(matching), matching.isNotEmpty())
        })
    }

    private fun payloadOf(events: List<Event>): Map<String, List<String>> =
        events.mapNotNull { event ->
            val provider = event.properties["data_provider"] as? String ?: return@mapNotNull null
            provider to (event.properties["segments"] as? List<*>).orEmpty().map(Any?::toString)
        }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, lists) -> lists.flatten().distinct() }
}
