package com.welredor.android.network

import com.welredor.android.common.Logger
import io.reactivex.CompletableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.schedulers.Schedulers

class DispatcherProvider(private val logger: Logger) {
    /** Runs the Single on the io scheduler. */
    fun <T> singleTransformer(): SingleTransformer<T, T> =
        SingleTransformer { upstream -> upstream.subscribeOn(Schedulers.io()) }

    /** Logs an error and passes it on. */
    fun errorLoggingTransformer(message: () -> String): CompletableTransformer =
        CompletableTransformer { upstream -> upstream.doOnError { logger.e(message(), it) } }
}
