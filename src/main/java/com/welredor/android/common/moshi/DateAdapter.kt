package com.welredor.android.common.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The one date text format of the SDK (ISO 8601 in UTC, with milliseconds), also Moshi's Date adapter.
 */
object DateAdapter {
    private const val FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    private fun format() = SimpleDateFormat(FORMAT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @JvmStatic
    @ToJson
    fun toDateString(date: Date): String = format().format(date)

    @JvmStatic
    @FromJson
    fun fromDateString(text: String): Date = format().parse(text)!!
}
