package com.welredor.android.common

import android.content.Context

/**
 * The SDK's string store over SharedPreferences, so what it keeps survives a restart.
 */
class Storage(context: Context, name: String = "welredor") : Repository<String> {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = preferences.getString(key, null)

    override fun set(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
