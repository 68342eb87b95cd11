/*
 * Holds the SDK's single Moshi instance. Lookups go through the registered adapters in the order
 * they were added. Dates go to DateAdapter, batch responses to their own adapter, and any `Pair<A,
 * B>` to a two-item JSON array. Every other Kotlin class falls back to reflection.
 */
package com.welredor.android.common.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.event.api.model.TrackBatchEventResponseAdapter
import java.lang.reflect.ParameterizedType

/**
 * The SDK's one Moshi instance: its date format, Pairs (as two-item arrays) and Kotlin classes.
 */
val moshi: Moshi = Moshi.Builder()
    .add(DateAdapter)
    .add(TrackBatchEventResponseAdapter)
    .add(JsonAdapter.Factory { type, _, moshi ->
        if (type !is ParameterizedType || Types.getRawType(type) != Pair::class.java) return@Factory null
        // Pair always has two type arguments, so this destructuring gets one adapter each for the
        // first and second item. Each is looked up from the built Moshi, so nested Pairs and Dates
        // also work.
        val (first, second) = type.actualTypeArguments.map { moshi.adapter<Any>(it) }
        // This factory is added before KotlinJsonAdapterFactory, so Pairs use this adapter rather
        // than reflection.
        PairAdapter(first, second)
    })
    .add(KotlinJsonAdapterFactory())
    .build()

/**
 * Writes a Pair as `[first, second]`, so `"a" to 1` becomes `["a",1]`.
 */
private class PairAdapter(
    private val first: JsonAdapter<Any>,
    private val second: JsonAdapter<Any>
) : JsonAdapter<Pair<Any?, Any?>>() {
    // Reads exactly two items from the array; an array of any other length fails to parse.
    override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
        reader.beginArray()
        val pair = first.fromJson(reader) to second.fromJson(reader)
        reader.endArray()
        return pair
    }

    // Expects a non-null pair; the `!!` throws on null.
    override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
        writer.beginArray()
        first.toJson(writer, value!!.first)
        second.toJson(writer, value.second)
        writer.endArray()
    }
}
