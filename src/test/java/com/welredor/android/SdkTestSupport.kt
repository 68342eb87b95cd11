package com.welredor.android

import com.welredor.android.event.db.model.DbEvent
import java.net.ServerSocket
import java.util.Date

/** Waits until [condition] holds, failing after [millis]. */
fun await(millis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met in $millis ms" }
        Thread.sleep(50)
    }
}

/** A base URL on this machine where nothing listens. */
fun unreachableUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

fun unsentEvent(userId: String, type: String, properties: Map<String, Any> = emptyMap()) = DbEvent(
    userId = userId, type = type, time = Date(), sessionId = "session", visitId = null,
    segments = emptyList(), properties = properties, status = "UNPUBLISHED"
)
