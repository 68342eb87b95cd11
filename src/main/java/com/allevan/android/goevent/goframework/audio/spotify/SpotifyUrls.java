/*
 * Tells whether a text is a Spotify playlist, album, artist or top-tracks link. Each check trims
 * the text and answers false for null. The whole text must match one pattern, built by compile
 * from the shared prefix, a path and the shared suffix.
 */
package com.allevan.android.goevent.goframework.audio.spotify;

import java.util.regex.Pattern;

/**
 * Shapes of Spotify web links, with or without scheme and an "intl-xx" part:
 * open.spotify.com/playlist/{id} (also /user/{user}/playlist/{id}), /album/{id}, /artist/{id}
 * and /artist/{id}/top-tracks. A trailing slash, query or fragment is allowed.
 */
public class SpotifyUrls {

    private static final String PREFIX = "^(?:https?://)?open\\.spotify\\.com/(?:intl-[a-z]{2}(?:-[a-z]{2})?/)?";
    private static final String SUFFIX = "/?(?:[?#].*)?$";
    /**
     * Because compile sets CASE_INSENSITIVE, upper-case letters also match, so "ABC123" counts as
     * an id.
     */
    private static final String ID = "[a-z0-9]+";

    private static final Pattern PLAYLIST = compile("(?:user/[^/?#]+/)?playlist/" + ID);
    private static final Pattern TOP_TRACKS = compile("artist/" + ID + "/top-tracks");
    private static final Pattern ALBUM = compile("album/" + ID);
    /**
     * A top-tracks link does not match this pattern, because after the id the suffix accepts only
     * a slash, a query or a fragment.
     */
    private static final Pattern ARTIST = compile("artist/" + ID);

    private static Pattern compile(String path) {
        // The anchors in PREFIX and SUFFIX, together with matches(), require the entire trimmed
        // text to fit the pattern, not just part of it.
        return Pattern.compile(PREFIX + path + SUFFIX, Pattern.CASE_INSENSITIVE);
    }

    private static boolean matches(Pattern pattern, String url) {
        return url != null && pattern.matcher(url.trim()).matches();
    }

    public static boolean isPlaylistUrl(String url) {
        return matches(PLAYLIST, url);
    }

    public static boolean isTopTracksUrl(String url) {
        return matches(TOP_TRACKS, url);
    }

    public static boolean isAlbumUrl(String url) {
        return matches(ALBUM, url);
    }

    public static boolean isArtistUrl(String url) {
        return matches(ARTIST, url);
    }
}
