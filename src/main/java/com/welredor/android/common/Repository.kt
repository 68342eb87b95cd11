package com.welredor.android.common

import com.squareup.moshi.JsonAdapter

/**
 * A value per key; setting null removes it.
 */
interface Repository<T> {
    fun get(key: String): T?

    fun set(key: String, value: T?)
}

/**
 * Keeps typed values as JSON text in a string store.
 */
class JsonRepository<T>(
    private val storage: Repository<String>,
    private val adapter: JsonAdapter<T>
) : Repository<T> {
    override fun get(key: String): T? = storage.get(key)?.let { adapter.fromJson(it) }

    override fun set(key: String, value: T?) = storage.set(key, value?.let { adapter.toJson(it) })
}
