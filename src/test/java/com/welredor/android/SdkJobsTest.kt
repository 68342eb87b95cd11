/*
 * Drives each background job of the SDK end to end against a local BackendServer. Every SDK comes
 * from start(), which records it, so the @After hook stops all of them and then the server. Tests
 * write rows straight into the SDK's database or call its public methods. They then poll with
 * await, or block on Rx streams, until the server, the database or a stream shows the expected
 * result. A free local port with nothing listening plays the unreachable backend.
 */
package com.welredor.android

import android.content.Context
import android.net.ConnectivityManager
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.stubs.BackendServer
import com.welredor.android.stubs.SegmentRule
import com.welredor.android.thirdparty.db.model.ThirdPartyUsage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.Date
import java.util.concurrent.TimeUnit

/** Each SDK job, run through the SDK's start against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = BackendServer().apply { start() }
    /**
     * Collects every SDK made by start(), so stop() can shut them down even when a test fails
     * early.
     */
    private val started = mutableListOf<WelredorSdk>()
    /**
     * A back-off of 0 keeps retries from waiting. The third-party test below expects only aliases
     * tagged crm to fetch data.
     */
    private val crm = SdkConfiguration(backOffTimeSeconds = 0, thirdPartyAliasTags = listOf("crm"))
    /**
     * The data the server is expected to return for the crm alias used in these tests.
     */
    private val aliceData = mapOf("acme-data" to listOf("sports", "travel"), "globex-audiences" to listOf("premium-buyers"))

    private fun start(
        configuration: SdkConfiguration = SdkConfiguration(backOffTimeSeconds = 0),
        rules: List<SegmentRule> = emptyList(),
        url: String = server.baseUrl
    ) = WelredorSdk(context, WelredorSettings(url, configuration, rules)).also { started += it }

    @After
    fun stop() {
        started.forEach { it.stop() }
        server.stop()
    }

    @Test
    fun sessionsArePerUserAndSurviveARestart() {
        val sdk = start()
        sdk.setUserId("a")
        val first = sdk.eventStream.observe().filter { it.userId == "a" }.blockingFirst()
        sdk.setUserId("b")
        val second = sdk.eventStream.observe().filter { it.userId == "b" }.blockingFirst()
        // Switching users must start a new session.
        assertNotEquals(first.sessionId, second.sessionId)

        sdk.stop()
        // A fresh SDK is expected to restore the last user and session from storage rather than
        // make a new one.
        assertEquals(second, start().eventStream.observe().blockingFirst())
    }

    @Test
    fun publishingSendsUnsentRowsAndStoresTheServersAnswer() {
        val sdk = start(SdkConfiguration(maxBatchSize = 10, backOffTimeSeconds = 0))
        val dao = sdk.database.eventDao
        // The first argument, 100, is the row limit of the insert. Batches of 10 over 23 rows take
        // at least three publish rounds. The server refuses the blank type, so that row is
        // expected to end up INVALID.
        dao.insertEvents(100, unsentEvent("u", "Click"), unsentEvent("u", "Buy"), unsentEvent("u", ""), *Array(20) { unsentEvent("u", "View") })

        // Waits until no row of the user is left UNPUBLISHED.
        await { dao.processedEvents("u").blockingGet().none { it.status == "UNPUBLISHED" } }
        val byType = dao.processedEvents("u").blockingGet().associateBy { it.type }
        assertEquals("INVALID", byType.getValue("").status)
        assertEquals("PUBLISHED", byType.getValue("Buy").status)
        // The stored time must be the server time from the response, not the local insert time.
        assertEquals(server.events("u").first { it.name == "Buy" }.time, byType.getValue("Buy").time)

        Thread.sleep(500) // lets the publisher see the count drop first, as it skips a repeated count
        // A row without a session id is expected to turn INVALID without being sent; the final
        // list of sent names has no Lost.
        val noSession = dao.insertEvents(100, unsentEvent("u", "Lost").copy(sessionId = null)).single()
        await { dao.processedEvents("u").blockingGet().single { it.id == noSession }.status == "INVALID" }
        Thread.sleep(500)
        dao.insertEvents(100, unsentEvent("u", "Late"))
        await { server.events("u").any { it.name == "Late" } }
        // Only valid rows reach the server, and each of the 20 View rows arrives once.
        assertEquals(listOf("Buy", "Click", "Late") + List(20) { "View" }, server.events("u").map { it.name }.sorted())
    }

    @Test
    fun publishingLeavesRowsUnsentAndAUserChangeStillReachesTheEngineWhenTheServerCantBeReached() {
        val sdk = start(url = unreachableUrl())
        val dao = sdk.database.eventDao
        dao.insertEvents(100, unsentEvent("u", "Click"))
        // Gives the publisher time to try and fail; the row must stay UNPUBLISHED so it can be
        // retried later.
        Thread.sleep(1500)
        assertEquals(listOf("UNPUBLISHED"), dao.processedEvents("u").blockingGet().map { it.status })

        sdk.setUserId("u")
        // The user change still reaches the segment engine without the backend, which gives u an
        // empty segment set.
        assertEquals("u" to emptySet<String>(), sdk.segments.observeSegments().filter { it.first == "u" }
            .timeout(10, TimeUnit.SECONDS).blockingFirst())
    }

    @Test
    fun pastEventsReachTheSegmentStateAndTheEngineOnAUserChange() {
        val sdk = start(SdkConfiguration(backOffTimeSeconds = 0, eventsFetchTimeoutInSeconds = 0), listOf(SegmentRule(7, "buyers", "Purchase")))
        sdk.setUserId("u1")
        // A SegmentEntry whose properties put u1 into segment 5.
        val entry = mapOf("segment_number" to 5, "segment_id" to "five", "client" to "app")
        sdk.database.eventDao.insertEvents(100, unsentEvent("u1", "SegmentEntry", entry), unsentEvent("u1", "Purchase"))
        await { server.events("u1").size == 2 }

        // Switching away and back makes the SDK load u1's past events: 5 comes from the stored
        // entry and 7 from the Purchase rule.
        sdk.setUserId("u2")
        sdk.setUserId("u1")
        val segments = sdk.segments.observeSegments().filter { it.first == "u1" && it.second.size == 2 }
            .timeout(10, TimeUnit.SECONDS).blockingFirst()
        assertEquals(setOf("5", "7"), segments.second)
    }

    @Test
    fun geoInformationIsFetchedOnceThenCached() {
        val geo = start().geoIspSource
        val first = geo.fetchGeoIspInformation().blockingGet()
        assertEquals("127.0.0.1", first.ip)
        // With the server stopped, the second call can only succeed from a cache.
        server.stop()
        assertEquals(first, geo.fetchGeoIspInformation().blockingGet())
    }

    @Test
    fun thirdPartyDataComesForTaggedAliasesAndFallsBackToTheCache() {
        val sdk = start(crm)
        sdk.addAlias("crm", "alice@example.com")
        // The web alias has no crm tag, so its data must not show up.
        sdk.addAlias("web", "bob@example.com")
        val data = sdk.thirdPartyRepository.observeThirdPartyData().filter { it.isNotEmpty() }
            .timeout(10, TimeUnit.SECONDS).blockingFirst()
        assertEquals(aliceData, data)
        await { sdk.database.eventDao.processedEvents(sdk.eventStream.observe().blockingFirst().userId).blockingGet().size == 2 }
        sdk.stop()

        // The second SDK cannot reach any backend, so the same data can only come from what the
        // first SDK stored locally.
        val offline = start(crm, url = unreachableUrl())
        assertEquals(aliceData, offline.thirdPartyRepository.observeThirdPartyData().filter { it.isNotEmpty() }
            .timeout(10, TimeUnit.SECONDS).blockingFirst())
    }

    @Test
    fun aThirdPartySegmentIsEnteredProcessedPublishedAndItsUsageReported() {
        val sdk = start(crm, listOf(SegmentRule(7, "crm-audience", "ThirdPartySegments")))
        sdk.setUserId("u")
        sdk.addAlias("crm", "alice@example.com")
        val session = sdk.eventStream.observe().filter { it.userId == "u" }.blockingFirst()

        // Both the ThirdPartySegments event and the SegmentEntry that follows it must reach the
        // server, all in the session seen above.
        await { server.events("u").map { it.name }.toSet() == setOf("ThirdPartySegments", "SegmentEntry") }
        assertTrue(server.events("u").all { it.sessionId == session.sessionId })
        assertEquals("u" to setOf("7"), sdk.segments.observeSegments().blockingFirst())
        // The report names the user and maps segment 7 to the data that put the user in it.
        await { server.usageReports().any { it.name == "u" && it.data == mapOf("7" to aliceData) } }
        // Reported usages are then removed from the local table.
        await { sdk.database.thirdPartyUsageDao.getUsages().blockingFirst().isEmpty() }
    }

    @Test
    fun usagesWaitOfflineAndAreDroppedOnAClientError() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val online = manager.activeNetworkInfo
        // Without an active network the SDK counts as offline.
        connectivity.setActiveNetworkInfo(null)
        val usages = start().database.thirdPartyUsageDao
        usages.insert(10, ThirdPartyUsage(name = "u", date = Date(), data = mapOf("7" to mapOf("acme" to listOf("x")))))
        // A usage with a blank name, which the server refuses with 400.
        usages.insert(10, ThirdPartyUsage(name = "", date = Date(), data = mapOf("7" to mapOf("acme" to listOf("y")))))
        Thread.sleep(1000)
        // Both usages must wait while offline.
        assertEquals(2, usages.getUsages().blockingFirst().count { it.name in setOf("u", "") })

        connectivity.setActiveNetworkInfo(online)
        // Calls onAvailable on each registered network callback to announce that the network is
        // back.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { usages.getUsages().blockingFirst().isEmpty() }
        // Only the named usage reaches the server, yet the table is empty, so the one refused with
        // a client error was dropped rather than kept.
        assertEquals(setOf(mapOf("7" to mapOf("acme" to listOf("x")))), server.usageReports().filter { it.name == "u" }.map { it.data }.toSet())
    }
}
