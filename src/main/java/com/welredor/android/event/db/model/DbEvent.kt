package com.welredor.android.event.db.model

import java.util.Date

/**
 * A row of the events table. Unprocessed while [userId] is null; waiting to be sent while
 * [status] is UNPUBLISHED and [userId] is set. [welredorId] is the server's id of a fetched event.
 */
data class DbEvent(
    val id: Long = 0,
    val userId: String?,
    val type: String,
    val eventName: String? = null,
    val time: Date,
    val sessionId: String?,
    val visitId: String?,
    val segments: List<Int>,
    val properties: Map<String, Any>,
    val welredorId: String? = null,
    val status: String? = null
)
