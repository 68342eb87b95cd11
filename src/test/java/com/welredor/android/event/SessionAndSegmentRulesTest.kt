/*
 * Tests pieces of the event pipeline built by hand under Robolectric: the session manager with an
 * injected id generator and clock, the event processor fed by a segment engine stub, the user id
 * syncer, the segment event processor and the usage persister. They share one database and one
 * storage. Each test drives its inputs through Rx subjects or direct inserts, and checks rows,
 * emitted values or log lines.
 */
package com.welredor.android.event

import com.welredor.android.await
import com.welredor.android.common.Logger
import com.welredor.android.common.Storage
import com.welredor.android.common.pairwise
import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientInfo
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.SessionManagerImpl.Companion.LS_LAST_ACTIVITY_TIMESTAMP
import com.welredor.android.event.SessionManagerImpl.Companion.LS_SESSION_ID
import com.welredor.android.event.db.SdkDatabase
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.identify.UserIdStorage
import com.welredor.android.metrics.Metrics
import com.welredor.android.stubs.SegmentEngineStub
import com.welredor.android.stubs.SegmentRule
import com.welredor.android.thirdparty.ThirdPartyUsagePersister
import com.welredor.android.unsentEvent
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Date

/** The rules under sessions, user id sync, segment tracking and usage persisting. */
@RunWith(RobolectricTestRunner::class)
class SessionAndSegmentRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = Storage(context)
    private val dao = SdkDatabase(context, null)
    /**
     * Fake clock read by every session manager built below; tests set it before each call.
     */
    private var now = 0L
    /**
     * Counter behind the id generator, so new sessions are named s1, s2 and so on, in creation
     * order within a test.
     */
    private var made = 0

    /**
     * The timeout of 1800 s is 1,800,000 ms, and the timestamps below are built around it.
     */
    private fun sessions(users: Observable<String>) = SessionManagerImpl(
        storage, object : UserIdProvider { override fun userIdObservable() = users },
        ConfigProvider(SdkConfiguration(sessionTimeoutInSeconds = 1800)), Logger(), { "s${++made}" }, { now }
    )

    @Test
    fun aStoredSessionLastsUntilItsTimeoutEndsAndAUserChangeReplacesIt() {
        storage.set(LS_LAST_ACTIVITY_TIMESTAMP, "10000")
        storage.set(LS_SESSION_ID, "old")
        // Last activity at 10,000 plus 1,800,000 minus a minute is still inside the timeout, so
        // the stored id "old" is reused.
        now = 10_000 + 1_800_000 - 60_000
        assertEquals("old", sessions(Observable.just("u")).observe().blockingFirst().sessionId)
        // At 1,810,000 exactly 1,800,000 ms have passed; that counts as expired, and a new id, s1,
        // is made.
        now = 10_000 + 1_800_000
        assertEquals("s1", sessions(Observable.just("u")).observe().blockingFirst().sessionId)

        val users = BehaviorSubject.createDefault("a")
        val session = sessions(users)
        // s1, stored by the previous manager, is still fresh, so this one reuses it for user a.
        assertEquals(UserIdAndSessionId("a", "s1"), session.observe().blockingFirst())
        users.onNext("b")
        // A user change gives a new session, s2, even though the timeout has not passed.
        assertEquals(UserIdAndSessionId("b", "s2"), session.observe().blockingFirst())
        // pairwise emits each value with its predecessor, and the first value with itself.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 3), Observable.just(1, 2, 3).pairwise().toList().blockingGet())

        storage.set(LS_LAST_ACTIVITY_TIMESTAMP, "0")
        storage.set(LS_SESSION_ID, "active")
        now = 1_000_000
        // flush is expected to store the current time, 1,000,000, as the last activity. At
        // 1,810,000 only 810,000 ms have then passed, so "active" is kept.
        sessions(Observable.just("u")).flush()
        now = 1_810_000
        assertEquals("active", sessions(Observable.just("u")).observe().blockingFirst().sessionId)
    }

    @Test
    fun eachEventIsProcessedOnceEvenWhenItsBatchIsDroppedForANewerOne() {
        val events = dao.eventDao
        val sessions = BehaviorSubject.createDefault(UserIdAndSessionId("a", "s1"))
        val engine = SegmentEngineStub(emptyList())
        // The stub engine is passed for all three engine arguments.
        EventProcessor(EventStream { sessions }, Metrics(Logger()), events, Logger()).process(engine, engine, engine).subscribe()
        // A row without a user id counts as unprocessed.
        events.insertEvents(10, unsentEvent("a", "X").copy(userId = null))
        Thread.sleep(300) // its batch waits, as the engine has no segments for "a" yet
        events.insertEvents(10, unsentEvent("a", "Y").copy(userId = null))
        Thread.sleep(300)
        // Once the engine knows user a, the waiting work goes through. The test expects exactly
        // two processed rows, so neither X nor Y is processed twice.
        engine.updateUser("a", "s1", emptyList(), emptyMap(), emptySet(), emptyMap(), 10)
        await { events.processedEvents("a").blockingGet().size == 2 }

        sessions.onNext(UserIdAndSessionId("a", "s2"))
        Thread.sleep(300)
        // A later session change must not rewrite rows already processed under s1.
        assertEquals(listOf("s1", "s1"), events.processedEvents("a").blockingGet().map { it.sessionId })
    }

    @Test
    fun rowsWithoutAUserTakeThePreviousUserOnAChange() {
        val events = dao.eventDao
        val users = UserIdStorage(storage).apply { setUserId("a") }
        events.insertEvents(10, unsentEvent("a", "X").copy(userId = null))
        // The syncer fills in a user id on rows that have none.
        UserIdSyncer(users, events).syncUserIds().subscribe()
        await { events.processedEvents("a").blockingGet().size == 1 }
        events.insertEvents(10, unsentEvent("a", "Y").copy(userId = null))
        users.setUserId("b")
        // The row written while a was the user is expected to get a, not the new user b.
        await { events.processedEvents("a").blockingGet().size == 2 }
    }

    @Test
    fun segmentChangesComeFromTheDiffAndAnotherUserStartsWithNone() {
        val users = BehaviorSubject.createDefault(UserIdAndSessionId("a", "s"))
        val engine = SegmentEngineStub(listOf(SegmentRule(1, "one", "A"), SegmentRule(2, "two", "B")))
        val processor = SegmentEventProcessor(
            dao.eventDao, EventStream { users }, ClientInfo("app", null), ConfigProvider(SdkConfiguration()), Logger()
        )
        processor.trackEngineUpdate(engine).subscribe()
        // Gives the engine an event per listed type, so rule 1 matches A and rule 2 matches B.
        fun user(vararg types: String) =
            engine.updateUser("a", "s", types.map { Event(it, emptyMap(), "", "s") }, emptyMap(), emptySet(), emptyMap(), 10)

        user("A", "B")
        await { processor.observeSegments().blockingFirst() == "a" to setOf("1", "2") }
        user("B")
        await { processor.observeSegments().blockingFirst() == "a" to setOf("2") }
        val changes = dao.eventDao.unprocessedEvents().blockingGet().map { it.type to it.properties["segment_number"] }
        // Entering 1 and 2 and then leaving 1 leaves three change rows; the stored segment numbers
        // come back as doubles.
        assertEquals(listOf("SegmentEntry" to 1.0, "SegmentEntry" to 2.0, "SegmentExit" to 1.0), changes.sortedBy { "${it.first}${it.second}" })

        val entry = unsentEvent("b", "SegmentEntry", mapOf("segment_number" to 3, "segment_id" to "three"))
        // Saving an entry for user b replaces the emitted state with b's segments alone, not a
        // merge with a's.
        processor.saveEvents("b", sequenceOf(entry))
        assertEquals("b" to setOf("3"), processor.observeSegments().blockingFirst())
    }

    @Test
    fun usagesKeepQueriesWithDataAndRefuseOnesOver50KiB() {
        val usages = dao.thirdPartyUsageDao
        val states = PublishSubject.create<Pair<String, Map<String, QueryState>>>()
        ThirdPartyUsagePersister(states, ConfigProvider(SdkConfiguration()), ErrorReporter(Logger()), usages, Logger()) { Date() }
            .persistUsages().subscribe()
        // Query 1 has data and is expected to be kept; query 2 has none and is left out of the
        // usage.
        fun state(data: String) = "u" to mapOf("1" to QueryState("one", mapOf("p" to listOf(data)), true), "2" to QueryState("two", emptyMap(), true))

        // 52,000 characters exceed 50 KiB (51,200 bytes), so this state is refused, and the
        // refusal is logged.
        states.onNext(state("x".repeat(52_000)))
        states.onNext(state("x"))
        await { usages.getUsages().blockingFirst().isNotEmpty() }
        // Only the small state is stored, and it holds only query 1.
        assertEquals(listOf(mapOf("1" to mapOf("p" to listOf("x")))), usages.getUsages().blockingFirst().map { it.data })
        assertTrue(ShadowLog.getLogsForTag("Welredor").any { it.msg.startsWith("Cannot persist tpd usage") })
    }
}
