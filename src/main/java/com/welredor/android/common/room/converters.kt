/*
 * Turns maps and Int lists into JSON text through the shared moshi instance, and turns that text
 * back, for storing in text columns.
 */
package com.welredor.android.common.room.converters

import com.squareup.moshi.Types
import com.welredor.android.common.moshi.moshi

/**
 * Built once from the full generic type, so nested values keep their JSON shape.
 */
private val mapAdapter = moshi.adapter<Map<String, Any>>(
    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
)

/**
 * `Integer::class.java` is used because a list element type must be a boxed class.
 */
private val intListAdapter = moshi.adapter<List<Int>>(
    Types.newParameterizedType(List::class.java, Integer::class.java)
)

/** A map as JSON text; numbers read back as Double. */
fun Map<String, Any>.convertToString(): String = mapAdapter.toJson(this)

/**
 * Gives an empty map when the text is the JSON literal `null`.
 */
fun String.convertToMap(): Map<String, Any> = mapAdapter.fromJson(this) ?: emptyMap()

fun List<Int>.convertToString(): String = intListAdapter.toJson(this)

/**
 * Gives an empty list when the text is `null`; a non-integer number fails to parse.
 */
fun String.convertToIntList(): List<Int> = intListAdapter.fromJson(this) ?: emptyList()
