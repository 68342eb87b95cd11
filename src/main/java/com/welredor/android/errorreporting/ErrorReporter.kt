/*
 * Reports an error by passing its message and throwable to the logger's `e` method.
 */
package com.welredor.android.errorreporting

import com.welredor.android.common.Logger

class ErrorReporter(private val logger: Logger) {
    fun report(message: String, throwable: Throwable) {
        logger.e(message, throwable)
    }
}
