package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import java.util.regex.Pattern;

/**
 * Shapes of Deezer web links, with or without scheme, "www." and a language part ("/fr", "/en-gb"):
 * deezer.com/playlist/{id}, /album/{id}, /artist/{id}/top_track, /radio/{id} (live) and
 * /artist/{id}/radio (artist live). A trailing slash, query or fragment is allowed.
 */
public class DeezerUrls {

    private static final String PREFIX = "^(?:https?://)?(?:www\\.)?deezer\\.com(?:/[a-z]{2}(?:-[a-z]{2})?)?/";
    private static final String SUFFIX = "/?(?:[?#].*)?$";

    private static final Pattern PLAYLIST = compile("playlist/\\d+");
    private static final Pattern ALBUM = compile("album/\\d+");
    private static final Pattern TOP_TRACKS = compile("artist/\\d+/top_track");
    private static final Pattern LIVE = compile("radio/\\d+");
    private static final Pattern ARTIST_LIVE = compile("artist/\\d+/radio");

    private static Pattern compile(String path) {
        return Pattern.compile(PREFIX + path + SUFFIX, Pattern.CASE_INSENSITIVE);
    }

    private static boolean matches(Pattern pattern, String url) {
        return url != null && pattern.matcher(url.trim()).matches();
    }

    public static boolean isPlaylistUrl(String url) {
        return matches(PLAYLIST, url);
    }

    public static boolean isAlbumUrl(String url) {
        return matches(ALBUM, url);
    }

    public static boolean isTopTracksUrl(String url) {
        return matches(TOP_TRACKS, url);
    }

    public static boolean isLiveUrl(String url) {
        return matches(LIVE, url);
    }

    public static boolean isArtistLiveUrl(String url) {
        return matches(ARTIST_LIVE, url);
    }
}
