package com.welredor.android.engine.model

/**
 * One segment query's state: whether the user meets it, and the data of the events that matched.
 */
data class QueryState(
    val segmentId: String,
    val payload: Map<String, List<String>>,
    val matched: Boolean
)

/** The segments whose query is met, as (segment number, segment id); keys are segment numbers. */
fun Map<String, QueryState>.toSegments(): Set<Pair<Int, String>> =
    filterValues { it.matched }
        .map { (number, state) -> number.toInt() to state.segmentId }
        .toSet()
