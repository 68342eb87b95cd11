/*
 * Classifies HTTP status codes by the range they fall in.
 */
package com.welredor.android.common

fun Int.isSuccess(): Boolean = this in 200..299

fun Int.isBadRequest(): Boolean = this == 400

/**
 * 400 counts both as a bad request and as a client error.
 */
fun Int.isClientError(): Boolean = this in 400..499
