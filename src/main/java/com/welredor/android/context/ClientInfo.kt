/*
 * The app's client text and an optional session id, held together.
 */
package com.welredor.android.context

data class ClientInfo(
    val client: String,
    val sessionId: String?
)
