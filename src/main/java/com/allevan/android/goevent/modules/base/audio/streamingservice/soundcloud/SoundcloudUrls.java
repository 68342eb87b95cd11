package com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud;

import java.util.regex.Pattern;

/**
 * Shape of a SoundCloud live link, with or without scheme, "www." or "m.":
 * soundcloud.com/{user}/live, optionally followed by more path, a query or a fragment.
 */
public class SoundcloudUrls {

    private static final Pattern LIVE = Pattern.compile(
            "^(?:https?://)?(?:(?:www|m)\\.)?soundcloud\\.com/[^/?#]+/live(?:[/?#].*)?$",
            Pattern.CASE_INSENSITIVE);

    public static boolean isLiveUrl(String url) {
        return url != null && LIVE.matcher(url.trim()).matches();
    }
}
