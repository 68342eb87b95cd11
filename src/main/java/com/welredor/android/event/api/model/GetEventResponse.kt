package com.welredor.android.event.api.model

import java.util.Date

/**
 * An event kept by the server; [id] is the id the server gave it and [name] its event type.
 */
data class GetEventResponse(
    val id: String,
    val userId: String,
    val name: String,
    val time: Date,
    val sessionId: String?,
    val visitId: String?,
    val segments: List<Int>?,
    val properties: Map<String, Any>?
)
