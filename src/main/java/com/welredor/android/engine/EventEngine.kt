package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import io.reactivex.Observable
import io.reactivex.Scheduler

/**
 * The segment engine: it is handed a user's events and tells which segment queries they meet.
 */
interface EventEngine {
    fun addEvents(events: List<Event>)

    fun updateUser(
        userId: String,
        sessionId: String,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        segments: Set<String>,
        lookalikes: Map<String, Double>,
        maxCachedEvents: Int
    )

    fun updateSession(userId: String, sessionId: String)

    /** The current user and the state of each query, keyed by segment number. */
    fun queryStatesObservable(): Observable<Pair<String, Map<String, QueryState>>>
}

interface SegmentsProvider {
    /** The current user and the numbers of the segments it is in. */
    fun getSegments(): Observable<Pair<String, List<Int>>>
}

interface EngineConfig {
    /** Where the engine's work runs. */
    val scheduler: Scheduler
}
