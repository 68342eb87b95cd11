/*
 * Keeps a session id per user and renews it when the user changes, when the stored activity time
 * is older than the configured timeout, and on each timer tick after that. The id and the last
 * activity time are persisted and read back here, so a session survives restarts until it times
 * out. flush() records activity and pokes refreshSubject, which restarts the timer through the
 * switchMaps; observe() shares one cached stream of pairs.
 */
package com.welredor.android.event

import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.Logger
import com.welredor.android.common.Storage
import com.welredor.android.common.doOnNextWithIndex
import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class SessionManagerImpl(
    private val storage: Storage,
    userIdProvider: UserIdProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val sessionIdProvider: () -> String,
    private val timeProvider: () -> Long
) : EventStream, EventFlusher {

    /**
     * A missing value falls back to 0, which makes the first remaining time negative and forces a
     * new session at start.
     */
    private var lastActivityTime: Long = storage
        .get(LS_LAST_ACTIVITY_TIMESTAMP)
        .toOption()
        .map(LongParser)
        .getOrElse(ZeroLongSupplier)

    private var sessionId: String = storage.get(LS_SESSION_ID).toOption().getOrElse(EmptyStringSupplier)

    private val refreshSubject = PublishSubject.create<Any>()


    private val userSessionObservable = userIdProvider
        .userIdObservable()
        .doOnNextWithIndex { _, index ->
            // The first user id is the initial one, later ones are a user change
            if (index > 0) {
                logger.info("SESSION: Refresh session id - user change")
                refreshSession()
            }
        }
        .switchMap { id -> refreshSubject.startWith(true).map { id to lastActivityTime } }
        .switchMap { (id, time) ->
            configProvider
                .configuration()
                .map { it.sessionTimeoutInSeconds * 1000L }
                .distinctUntilChanged()
                .map { Triple(id, time, it) }
        }
        .switchMap { (id, time, timeout) ->
            var timeoutMillis = time + timeout - timeProvider()

            // Remaining time, e.g. last activity 1000, timeout 30000, now 20000 gives 11000; now
            // 40000 gives -9000, so the session is renewed and the full timeout is used.
            if (timeoutMillis <= 0) {
                logger.info("SESSION: Refresh session id - expired")
                refreshSession()
                timeoutMillis = timeout
            }

            // The first tick comes after the remaining time, then one comes every full timeout; a
            // flush, a user change or a new timeout cancels this timer through switchMap.
            Observable
                .interval(timeoutMillis, timeout, TimeUnit.MILLISECONDS)
                .map {
                    logger.info("SESSION: Refresh session id - activity timeout")
                    refreshSession()
                }
                .startWith(sessionId)
                .map {
                    // Reads the field, not the emitted value, so the id set by refreshSession is
                    // the one sent.
                    UserIdAndSessionId(id, sessionId)
                }
        }
        .distinctUntilChanged()
        .replay(1)
        .autoConnect()

    /**
     * Stamps the activity time, draws a new id and persists both so the constructor can resume
     * them.
     */
    private fun refreshSession(): String {
        lastActivityTime = timeProvider()
        sessionId = sessionIdProvider()
        storage.set(LS_LAST_ACTIVITY_TIMESTAMP, lastActivityTime.toString())
        storage.set(LS_SESSION_ID, sessionId)

        logger.info("SESSION: session id is: $sessionId")

        return sessionId
    }

    /**
     * Does nothing until a session id exists; otherwise it restarts the timeout window from now by
     * re-emitting the user id with the fresh activity time.
     */
    @Synchronized
    override fun flush() {
        // No session has started yet
        if (this.sessionId == "") return

        lastActivityTime = timeProvider()
        storage.set(LS_LAST_ACTIVITY_TIMESTAMP, lastActivityTime.toString())
        refreshSubject.onNext(true)
    }

    override fun observe(): Observable<UserIdAndSessionId> = userSessionObservable

    private object EmptyStringSupplier : (() -> String) {
        override fun invoke() = ""
    }

    private object ZeroLongSupplier : (() -> Long) {
        override fun invoke(): Long = 0
    }

    private object LongParser : ((String) -> Long) {
        override fun invoke(value: String) = value.toLong()
    }

    companion object {
        const val LS_LAST_ACTIVITY_TIMESTAMP = "lastActivityTimestamp"
        const val LS_SESSION_ID = "sessionId"
    }
}
