package com.allevan.android.goevent.modules.base.audio.streamingservice.qobuz;

import java.util.regex.Pattern;

/**
 * Shapes of Qobuz web links, with or without scheme, on qobuz.com, open.qobuz.com, play.qobuz.com
 * or www.qobuz.com, with an optional store part ("/fr-fr"): track/{id}, album/{id} or
 * album/{name}/{id}, artist/{id} or interpreter/{name}/{id}. A trailing slash, query or fragment
 * is allowed.
 */
public class QobuzUrls {

    private static final String PREFIX = "^(?:https?://)?(?:(?:open|play|www)\\.)?qobuz\\.com/(?:[a-z]{2}-[a-z]{2}/)?";
    private static final String SUFFIX = "/?(?:[?#].*)?$";

    private static final Pattern TRACK = compile("track/\\d+");
    private static final Pattern ALBUM = compile("album/(?:[^/?#]+/)?[a-z0-9]+");
    private static final Pattern ARTIST = compile("(?:artist|interpreter)/(?:[^/?#]+/)?\\d+");

    private static Pattern compile(String path) {
        return Pattern.compile(PREFIX + path + SUFFIX, Pattern.CASE_INSENSITIVE);
    }

    private static boolean matches(Pattern pattern, String url) {
        return url != null && pattern.matcher(url.trim()).matches();
    }

    public static boolean isTrackUrl(String url) {
        return matches(TRACK, url);
    }

    public static boolean isAlbumUrl(String url) {
        return matches(ALBUM, url);
    }

    public static boolean isArtistUrl(String url) {
        return matches(ARTIST, url);
    }
}
