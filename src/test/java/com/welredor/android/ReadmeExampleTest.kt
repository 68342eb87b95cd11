/*
 * Runs the documented example against a local BackendServer. An SDK set up with a crm alias tag
 * and a rule tying segment 7 to ThirdPartySegments events gets a user id and a crm alias. The test
 * then blocks until that user's session and segment 7 are emitted, and stops the SDK and the
 * server. Web link building and the language key are checked afterwards, without the SDK.
 */
package com.welredor.android

import com.allevan.android.goevent.goframework.util.LinkHelper
import com.allevan.android.goevent.goframework.util.PreferenceKeys
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.stubs.BackendServer
import com.welredor.android.stubs.SegmentRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example, as written there. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {
    @Test
    fun readmeExample() {
        val context = RuntimeEnvironment.getApplication()
        val server = BackendServer().apply { start() }
        val sdk = WelredorSdk(
            context,
            WelredorSettings(
                baseUrl = server.baseUrl,
                configuration = SdkConfiguration(backOffTimeSeconds = 1, thirdPartyAliasTags = listOf("crm")),
                segmentRules = listOf(SegmentRule(7, "crm-audience", "ThirdPartySegments"))
            )
        )
        sdk.setUserId("user-1")
        sdk.addAlias("crm", "alice@example.com")
        // blockingFirst waits for a matching emission, so the stops below run only after both
        // values have arrived.
        val session = sdk.eventStream.observe().filter { it.userId == "user-1" }.blockingFirst()
        val segments = sdk.segments.observeSegments()
            .filter { it.second.contains("7") }.blockingFirst()
        sdk.stop()
        server.stop()

        // The "Site|" prefix is expected to become the name, while the tel link is its own name.
        val links = LinkHelper.buildWebLinks(context, listOf("Site|https://example.org", "tel:+331234"))
        val key = PreferenceKeys.getLanguageKey()

        assertEquals("user-1" to setOf("7"), segments)
        assertEquals("user-1", session.userId)
        assertEquals(listOf("Site" to "https://example.org", "tel:+331234" to "tel:+331234"), links.map { it.name to it.link })
        assertEquals("language_kadetten-2022", key)
    }
}
