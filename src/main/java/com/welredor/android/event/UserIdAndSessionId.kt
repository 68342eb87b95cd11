/*
 * Pairs a user id with its session id; equality drives deduplication.
 */
package com.welredor.android.event

data class UserIdAndSessionId(
    val userId: String,
    val sessionId: String
)
