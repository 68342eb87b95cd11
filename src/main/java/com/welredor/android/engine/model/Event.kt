/*
 * An event handed to the engine: its name, properties, time text and session.
 */
package com.welredor.android.engine.model

data class Event(
    val name: String,
    val properties: Map<String, Any>,
    val time: String,
    val sessionId: String?
)
