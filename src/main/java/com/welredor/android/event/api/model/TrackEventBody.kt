package com.welredor.android.event.api.model

import java.util.Date

/**
 * One event as sent to the server; [eventType] is the event's name for segmentation.
 */
data class TrackEventBody(
    val userId: String,
    val eventName: String?,
    val properties: Map<String, Any>,
    val timeEpochMs: Date,
    val sessionId: String,
    val eventType: String,
    val segmentEntryHashes: List<Int>
)
