package com.welredor.android.common

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

// Each of these logs what passes and lets items and errors through unchanged.

fun <T> Flowable<T>.logErrors(logger: Logger, message: String): Flowable<T> =
    doOnError { logger.e("Error: $message", it) }

fun <T> Single<T>.logErrors(logger: Logger, message: String): Single<T> =
    doOnError { logger.e("Error: $message", it) }

fun <T> Flowable<T>.logDebug(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.log("$message: $it") }

fun <T> Single<T>.logDebugError(logger: Logger, message: String): Single<T> =
    doOnError { logger.log("Error $message: ${it.message}") }

fun <T> Flowable<T>.logVerbose(logger: Logger, message: String): Flowable<T> =
    doOnNext { logger.log(message) }

/**
 * Pairs each value with the one before it; the first value is paired with itself.
 */
fun <T> Observable<T>.pairwise(): Observable<Pair<T, T>> =
    scan(emptyList<T>()) { last, value -> (last.takeLast(1) + value) }
        .skip(1)
        .map { Pair(it.first(), it.last()) }

/**
 * Calls [action] with each value and its position, from 0.
 */
fun <T> Observable<T>.doOnNextWithIndex(action: (T, Long) -> Unit): Observable<T> =
    Observable.defer {
        var index = 0L
        doOnNext { action(it, index++) }
    }
