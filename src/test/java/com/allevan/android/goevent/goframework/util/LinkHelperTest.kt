/*
 * Exercises the link helper and the streaming link parser under Robolectric. Each builder test
 * feeds raw strings, some with a "label|" prefix and some blank, null, scheme-less or not links at
 * all. It compares the resulting service links, each rendered by show() as one line, with the
 * expected name, icon, link, intent action and top-tracks flag. Other tests map strings straight
 * to an audio type or a streaming service. The last one checks that the FLAG_ACTIVITY_NEW_TASK
 * flag on a built intent depends on the kind of context.
 */
package com.allevan.android.goevent.goframework.util

import android.app.Activity
import android.content.Intent
import com.allevan.android.goevent.goframework.audio.AudioType.*
import com.allevan.android.goevent.goframework.model.ServiceLink
import com.allevan.android.goevent.goframework.util.StreamingLinkParser.StreamingService.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    // name, icon, link, intent action, TOP_TRACKS extra
    private fun List<ServiceLink>.show() = map {
        // The action is cut after its last dot, so android.intent.action.VIEW shows as VIEW. A
        // link without an intent shows null for both the action and the flag, as the last expected
        // web link does.
        listOf(it.name, it.icon, it.link, it.intent?.action?.substringAfterLast('.'),
            it.intent?.getBooleanExtra("com.allevan.android.goevent.args.TOP_TRACKS", false)).joinToString(" ")
    }

    @Test
    fun streamingLinksKeepOnlyKnownDeezerShapes() {
        val links = LinkHelper.buildStreamingLinks(app, listOf("Mix|https://www.deezer.com/fr/playlist/123",
            "deezer.com/artist/27/top_track", "", null, "https://example.org/x", "https://open.spotify.com/album/abc",
            "https://www.deezer.com/en/radio/5", "https://www.deezer.com/track/9"))
        assertEquals(listOf("Mix design_icon_deezer https://www.deezer.com/fr/playlist/123 VIEW false",
            "Top tracks design_icon_deezer https://deezer.com/artist/27/top_track VIEW true",
            "Live design_icon_deezer https://www.deezer.com/en/radio/5 VIEW false"), links.show())
    }

    @Test
    fun audioServiceLinksNameEachServiceShape() {
        // Blank, unknown-host, Spotify search and Apple Music browse entries are expected to be
        // dropped. A name comes from the prefix or the path shape (Album, Track, Artist, Top
        // tracks), or else is the service name. An Apple Music album link with an i= query counts
        // as a track.
        val links = LinkHelper.buildAudioServiceLinks(app, listOf("Mix|https://soundcloud.com/kadetten/live",
            "https://soundcloud.com/kadetten/final-set", "https://open.spotify.com/artist/0abc/top-tracks",
            "https://open.spotify.com/search/x", "https://www.qobuz.com/fr-fr/album/name/0123abc",
            "https://open.qobuz.com/track/7", "https://music.apple.com/ch/album/name/1?i=2",
            "https://music.apple.com/ch/artist/name/3", "https://music.apple.com/ch/browse",
            "https://tidal.com/anything", "https://www.deezer.com/album/1", "", "https://example.org"))
        assertEquals(listOf("Mix design_icon_soundcloud https://soundcloud.com/kadetten/live VIEW false",
            "SoundCloud design_icon_soundcloud https://soundcloud.com/kadetten/final-set VIEW false",
            "Top tracks design_icon_spotify https://open.spotify.com/artist/0abc/top-tracks VIEW true",
            "Album qobuz_logo_small https://www.qobuz.com/fr-fr/album/name/0123abc VIEW false",
            "Track qobuz_logo_small https://open.qobuz.com/track/7 VIEW false",
            "Track design_icon_itunes https://music.apple.com/ch/album/name/1?i=2 VIEW false",
            "Artist design_icon_itunes https://music.apple.com/ch/artist/name/3 VIEW false",
            "Tidal design_icon_tidal_whitebg https://tidal.com/anything VIEW false",
            "Album design_icon_deezer https://www.deezer.com/album/1 VIEW false"), links.show())
    }

    @Test
    fun audioTypeFollowsServiceAndShape() {
        // A "label|" string gives null here, whereas the builders split the label off. The artist
        // radio link gets its own type, apart from the plain radio one. The album link maps to the
        // playlist type, and a Spotify search link gives null although other Spotify paths are
        // recognised.
        val expected = mapOf("https://www.deezer.com/radio/5" to AudioTypeDeezerLive,
            "https://www.deezer.com/artist/27/radio" to AudioTypeDeezerArtistLive,
            "https://www.deezer.com/album/1" to AudioTypeDeezerPlaylist,
            "https://open.spotify.com/intl-fr/playlist/ab" to AudioTypeSpotify, "https://open.spotify.com/search/x" to null,
            "https://play.qobuz.com/artist/4" to AudioTypeQobuz, "https://music.apple.com/ch/browse" to AudioTypeAppleMusic,
            "https://listen.tidal.com/album/1" to AudioTypeTidal, "https://snd.sc/x" to AudioTypeSoundcloud,
            "https://example.org" to null, "" to null, null to null, "Mix|https://www.deezer.com/album/1" to null)
        // Comparing whole maps reports every URL with the wrong type in one failure.
        assertEquals(expected, expected.mapValues { LinkHelper.getAudioType(it.key) })
    }

    @Test
    fun webLinksCoverSocialContactAndPlainSites() {
        val links = LinkHelper.buildWebLinks(app, listOf("Mix|https://www.facebook.com/kadetten", "tel:+41 61 000 00 00",
            "mailto:info@example.org", "kadetten.ch", "ftp://files.example.org/a", "https://en.m.wikipedia.org/wiki/X",
            "https://open.spotify.com/album/abc", "", null, "not a link"))
        assertEquals(listOf("Mix design_icon_facebook https://www.facebook.com/kadetten VIEW false",
            "tel:+41 61 000 00 00 design_icon_tel tel:+41 61 000 00 00 DIAL false",
            "mailto:info@example.org design_icon_mail mailto:info@example.org SENDTO false",
            "Website design_icon_website https://kadetten.ch VIEW false",
            "Other website design_icon_website ftp://files.example.org/a VIEW false",
            "Wikipedia design_icon_wikipedia https://en.m.wikipedia.org/wiki/X VIEW false",
            "Other website design_icon_website not a link null null"), links.show())
    }

    @Test
    fun serviceComesFromSchemeAndWholeHostLabels() {
        // Scheme and host case is ignored. Whole host labels must match, so notdeezer.com is only
        // WEBSITE. User info and the port are skipped. A non-http scheme other than tel gives
        // OTHER_WEBSITE, as do blank and null.
        val expected = mapOf("HTTPS://WWW.YOUTUBE.COM/x" to YOUTUBE, "https://netflix.com" to WEBSITE,
            "https://notdeezer.com/album/1" to WEBSITE, "x.com:443/a" to TWITTER, "https://me@vimeo.com/1" to VIMEO,
            "ftp://deezer.com/album/1" to OTHER_WEBSITE, "TEL:123" to TEL, "  " to OTHER_WEBSITE, null to OTHER_WEBSITE)
        assertEquals(expected, expected.mapValues { StreamingLinkParser().parseService(it.key) })
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // An intent built from an activity context gets no NEW_TASK flag. One built from the
        // application context carries it, since Android needs that flag to start an activity from
        // outside an activity.
        val flags = listOf(activity, app).map { StreamingLinkParser.buildIntent(it, WEBSITE, "a.ch")!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK }
        assertEquals(listOf(0, Intent.FLAG_ACTIVITY_NEW_TASK), flags)
    }
}
