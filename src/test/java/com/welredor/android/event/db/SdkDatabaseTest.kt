/*
 * Tests the SDK's database layer directly: event and usage inserts with a row limit, the split
 * between unprocessed rows (no user id) and unpublished rows, and DAO streams that emit again
 * after writes made from a subscriber or from other threads.
 */
package com.welredor.android.event.db

import com.welredor.android.await
import com.welredor.android.event.db.model.DbEvent
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.thirdparty.db.model.ThirdPartyUsage
import java.util.Date
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkDatabaseTest {
    private val db = SdkDatabase(RuntimeEnvironment.getApplication(), null)
    private val events = db.eventDao
    private val usages = db.thirdPartyUsageDao

    @After
    fun close() = db.close()

    private fun event(time: Long, userId: String? = null, status: String? = null) = DbEvent(
        userId = userId, type = "t", time = Date(time), sessionId = "s", visitId = null,
        segments = listOf(1), properties = mapOf("k" to "v"), status = status
    )

    private fun usage(time: Long) = ThirdPartyUsage(name = "n", date = Date(time), data = mapOf("k" to "v"))

    @Test
    fun cacheLimitsKeepTheNewestRows() {
        // Insert returns the new ids in argument order: 1 to 3 in an empty table.
        assertEquals(listOf(1L, 2L, 3L), events.insertEvents(10, event(3), event(1), event(3)))
        // An id already in the table replaces that row; a tie on time keeps the higher ids.
        assertEquals(listOf(2L), events.insertEvents(2, event(3).copy(id = 2)))
        // Row 1, the only one with time 1, is the oldest, so the limit of 2 drops it.
        assertEquals(listOf(2L, 3L), events.unprocessedEvents().blockingGet().map { it.id })

        usages.insert(2, usage(5))
        usages.insert(2, usage(9))
        usages.insert(2, usage(7))
        // With a limit of 2 the oldest usage, time 5, goes even though it was inserted first; the
        // rest come back sorted by date.
        assertEquals(listOf(7L, 9L), usages.getUsages().blockingFirst().map { it.date.time })
    }

    @Test
    fun unprocessedAndUnpublishedAreSeparateSets() {
        val (a, b, c) = events.insertEvents(
            10, event(3, status = "UNPUBLISHED"), event(2, "u", "UNPUBLISHED"), event(1, "u")
        )
        assertEquals(listOf(a), events.unprocessedEvents().blockingGet().map { it.id })
        assertEquals(1, events.countUnpublishedEvents().blockingFirst())
        // a lacks a user, so it is unprocessed. b alone is both processed and UNPUBLISHED, so it
        // is the whole count and batch. c has a null status.
        assertEquals(listOf(b), events.getEventBatch().blockingGet().map { it.id })

        events.setUserId("v")
        // The first call gives a user to a, so the second finds no row without one and w gets no
        // rows.
        events.setUserId("w")
        assertEquals(emptyList<DbEvent>(), events.unprocessedEvents().blockingGet())
        assertEquals(emptyList<DbEvent>(), events.processedEvents("w").blockingGet())
        // a is now in the batch too, after b because its time 3 is later than b's 2.
        assertEquals(listOf(b, a), events.getEventBatch().blockingGet().map { it.id })

        // Gives b a new time and the status SENT, which takes it out of the batch.
        events.insertOrUpdateEvent(b, Date(4), "SENT")
        assertEquals(listOf(a), events.getEventBatch().blockingGet().map { it.id })
        assertEquals(
            listOf(event(1, "u").copy(id = c), event(4, "u", "SENT").copy(id = b)),
            events.processedEvents("u").blockingGet()
        )
    }

    @Test
    fun flowablesEmitAgainAfterWritesFromSubscribersAndThreads() {
        events.insertEvents(10, event(1), event(2))
        // Each emission with unprocessed rows gives one row a user inside the subscriber, so the
        // stream sees true, true and then false.
        val seen = events.hasUnprocessedEvents().doOnNext { has ->
            if (has) events.updateEvents(events.unprocessedEvents().blockingGet().take(1).map { it.copy(userId = "u") })
        }.test()
        seen.awaitCount(3).assertValues(true, true, false)

        val observed = usages.getUsages().test()
        (1..4).map { thread { repeat(25) { usages.insert(1000, usage(it.toLong())) } } }.forEach { it.join() }
        await { observed.values().lastOrNull()?.size == 100 }
        observed.assertNoErrors()

        // Inserting the same alias twice keeps only one row.
        repeat(2) { db.aliasDao.insert(AliasInfo("tag", "name")) }
        assertEquals(listOf(AliasInfo("tag", "name")), db.aliasDao.aliases().blockingFirst())
    }
}
