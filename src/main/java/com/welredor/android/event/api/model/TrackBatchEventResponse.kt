/*
 * Models the server's answer for one event of a batch and converts it to and from JSON. The custom
 * adapter reads the code and exactly one of `result` or `error` into an Either. It delegates the
 * inner objects to Moshi's own adapters for the error and result classes. Moshi supplies those
 * adapters as the extra parameters of the annotated methods.
 */
package com.welredor.android.event.api.model

import arrow.core.Either
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.util.Date

/**
 * The server's answer for one event of a batch: its [code] and either an error or a result.
 */
data class TrackBatchEventResponse(
    val code: Int,
    val response: Either<TrackEventError, TrackEventResult>
)

/**
 * Carries the server's message for an event it rejected.
 */
data class TrackEventError(
    val message: String
)

/**
 * [serverTimeEpoch] is the time the server gave the event.
 */
data class TrackEventResult(
    val status: String,
    val serverTimeEpoch: Date
)

/**
 * Moshi's adapter for [TrackBatchEventResponse]:
 * `{"code": 200, "result": {"status": ..., "serverTimeEpoch": ...}}` or
 * `{"code": 400, "error": {"message": ...}}`.
 */
object TrackBatchEventResponseAdapter {
    /**
     * These are the JSON field names the adapter reads and writes.
     */
    private const val CODE = "code"
    private const val RESULT = "result"
    private const val ERROR = "error"

    /**
     * Fields may come in any order, and unknown fields are skipped. For
     * `{"error":{"message":"x"},"code":400}` it gives code 400 with `Left(TrackEventError("x"))`.
     */
    @FromJson
    fun fromJson(
        reader: JsonReader,
        errorAdapter: JsonAdapter<TrackEventError>,
        resultAdapter: JsonAdapter<TrackEventResult>
    ): TrackBatchEventResponse {
        // Both values stay null until their field is seen, so missing fields can be detected after
        // the loop.
        var code: Int? = null
        var response: Either<TrackEventError, TrackEventResult>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                CODE -> code = reader.nextInt()
                RESULT, ERROR -> {
                    // A second `result` or `error` field throws instead of silently overwriting
                    // the first.
                    if (response != null) throw JsonDataException("Both result and error at ${reader.path}")
                    response = if (name == RESULT) {
                        // `nonNull()` makes a JSON `null` here throw instead of producing a null
                        // result.
                        Either.Right(resultAdapter.nonNull().fromJson(reader)!!)
                    } else {
                        Either.Left(errorAdapter.nonNull().fromJson(reader)!!)
                    }
                }
                else -> reader.skipValue()
            }
        }
        // Both checks run after the whole object has been read, so `reader.path` points past it.
        reader.endObject()
        return TrackBatchEventResponse(
            code ?: throw JsonDataException("Missing code at ${reader.path}"),
            response ?: throw JsonDataException("Missing result or error at ${reader.path}")
        )
    }

    /**
     * Writes the code first, then only the side of the Either that is present.
     */
    @ToJson
    fun toJson(
        writer: JsonWriter,
        value: TrackBatchEventResponse,
        errorAdapter: JsonAdapter<TrackEventError>,
        resultAdapter: JsonAdapter<TrackEventResult>
    ) {
        writer.beginObject()
        // `JsonWriter.value` takes a Long, so the Int code is widened.
        writer.name(CODE).value(value.code.toLong())
        when (val response = value.response) {
            is Either.Left -> errorAdapter.toJson(writer.name(ERROR), response.a)
            is Either.Right -> resultAdapter.toJson(writer.name(RESULT), response.b)
        }
        writer.endObject()
    }
}
