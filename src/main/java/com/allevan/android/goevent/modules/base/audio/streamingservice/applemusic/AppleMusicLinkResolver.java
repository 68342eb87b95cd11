package com.allevan.android.goevent.modules.base.audio.streamingservice.applemusic;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.LocalizedStrings;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names an Apple Music link by what it points to. Links look like
 * music.apple.com/{country}/{kind}/{name}/{id}, also on itunes.apple.com; an album link with an
 * "i" parameter points to one of its songs.
 */
public class AppleMusicLinkResolver {

    private static final Pattern LINK = Pattern.compile(
            "^(?:https?://)?(?:geo\\.)?(?:music|itunes)\\.apple\\.com/(?:[a-z]{2}/)?(album|playlist|artist|song)/[^?#]*(?:\\?([^#]*))?(?:#.*)?$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SONG_PARAMETER = Pattern.compile("(?:^|&)i=[^&]+");

    /**
     * @return "Album", "Playlist", "Artist" or "Track" as localized texts, or null when the link
     * is no Apple Music link of one of these kinds
     */
    public String resolveLabel(String link, Context context) {
        if (link == null) {
            return null;
        }
        final Matcher matcher = LINK.matcher(link.trim());
        if (!matcher.matches()) {
            return null;
        }
        String kind = matcher.group(1).toLowerCase(Locale.ROOT);
        final String query = matcher.group(2);
        if (kind.equals("album") && query != null && SONG_PARAMETER.matcher(query).find()) {
            kind = "song";
        }
        final int stringId;
        switch (kind) {
            case "album":
                stringId = 51509;
                break;
            case "playlist":
                stringId = 51508;
                break;
            case "artist":
                stringId = 51512;
                break;
            default:
                stringId = 503012;
                break;
        }
        return LocalizedStrings.getInstance(context).getString(stringId);
    }
}
