package com.welredor.android.common

import android.util.Log

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
class Logger(private val tag: String = "Welredor") {
    fun log(message: String) {
        Log.d(tag, message)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
