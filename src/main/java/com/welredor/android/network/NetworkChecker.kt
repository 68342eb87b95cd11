package com.welredor.android.network

import com.welredor.android.common.Logger
import io.reactivex.SingleTransformer

/**
 * Logs a network call's error with its message and passes the error on unchanged.
 */
class NetworkChecker(private val logger: Logger) {
    fun <T> handleErrors(message: () -> String): SingleTransformer<T, T> =
        SingleTransformer { upstream -> upstream.doOnError { logger.e(message(), it) } }
}
