package com.allevan.android.goevent.goframework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tells which service a link belongs to, from its scheme and host, and turns the link into
 * something that can be opened.
 */
public class StreamingLinkParser {

    public enum StreamingService {
        SOUNDCLOUD, DEEZER, SPOTIFY, QOBUZ, APPLEMUSIC, TIDAL,
        FACEBOOK, TWITTER, MY_SPACE, INSTAGRAM, LINKEDIN, SNAPCHAT, WAZE, VIMEO, DAILYMOTION, YOUTUBE,
        ARTE_LIVE_WEB, BANDCAMP, BANDPAGE, BEATPORT, CULTUREBOX, LASTFM, MIXCLOUD, MUSICBRAINZ,
        NAPSTER, OPENAURA, PANDORA, REDBULLMUSICACADEMY, RESIDENTADVISOR, VEVO, WIKIPEDIA,
        // tel: and mailto: links.
        TEL, MAIL,
        // A web link (http, https or a bare host) of no known service.
        WEBSITE,
        // Anything else: a link of another scheme, text that is no link, an empty or null link.
        OTHER_WEBSITE
    }

    /**
     * Domain of each service. A host matches when it is the domain itself or one of its
     * subdomains, so "www.deezer.com" is Deezer but "notdeezer.com" is not.
     */
    private static final Map<String, StreamingService> DOMAINS = new HashMap<>();

    static {
        DOMAINS.put("soundcloud.com", StreamingService.SOUNDCLOUD);
        DOMAINS.put("snd.sc", StreamingService.SOUNDCLOUD);
        DOMAINS.put("deezer.com", StreamingService.DEEZER);
        DOMAINS.put("deezer.page.link", StreamingService.DEEZER);
        DOMAINS.put("spotify.com", StreamingService.SPOTIFY);
        DOMAINS.put("spotify.link", StreamingService.SPOTIFY);
        DOMAINS.put("qobuz.com", StreamingService.QOBUZ);
        DOMAINS.put("music.apple.com", StreamingService.APPLEMUSIC);
        DOMAINS.put("itunes.apple.com", StreamingService.APPLEMUSIC);
        DOMAINS.put("tidal.com", StreamingService.TIDAL);
        DOMAINS.put("facebook.com", StreamingService.FACEBOOK);
        DOMAINS.put("fb.com", StreamingService.FACEBOOK);
        DOMAINS.put("fb.me", StreamingService.FACEBOOK);
        DOMAINS.put("twitter.com", StreamingService.TWITTER);
        DOMAINS.put("x.com", StreamingService.TWITTER);
        DOMAINS.put("myspace.com", StreamingService.MY_SPACE);
        DOMAINS.put("instagram.com", StreamingService.INSTAGRAM);
        DOMAINS.put("instagr.am", StreamingService.INSTAGRAM);
        DOMAINS.put("linkedin.com", StreamingService.LINKEDIN);
        DOMAINS.put("lnkd.in", StreamingService.LINKEDIN);
        DOMAINS.put("snapchat.com", StreamingService.SNAPCHAT);
        DOMAINS.put("waze.com", StreamingService.WAZE);
        DOMAINS.put("vimeo.com", StreamingService.VIMEO);
        DOMAINS.put("dailymotion.com", StreamingService.DAILYMOTION);
        DOMAINS.put("dai.ly", StreamingService.DAILYMOTION);
        DOMAINS.put("youtube.com", StreamingService.YOUTUBE);
        DOMAINS.put("youtu.be", StreamingService.YOUTUBE);
        DOMAINS.put("liveweb.arte.tv", StreamingService.ARTE_LIVE_WEB);
        DOMAINS.put("concert.arte.tv", StreamingService.ARTE_LIVE_WEB);
        DOMAINS.put("bandcamp.com", StreamingService.BANDCAMP);
        DOMAINS.put("bandpage.com", StreamingService.BANDPAGE);
        DOMAINS.put("beatport.com", StreamingService.BEATPORT);
        DOMAINS.put("culturebox.francetvinfo.fr", StreamingService.CULTUREBOX);
        DOMAINS.put("culturebox.france.tv", StreamingService.CULTUREBOX);
        DOMAINS.put("last.fm", StreamingService.LASTFM);
        DOMAINS.put("lastfm.com", StreamingService.LASTFM);
        DOMAINS.put("mixcloud.com", StreamingService.MIXCLOUD);
        DOMAINS.put("musicbrainz.org", StreamingService.MUSICBRAINZ);
        DOMAINS.put("napster.com", StreamingService.NAPSTER);
        DOMAINS.put("openaura.com", StreamingService.OPENAURA);
        DOMAINS.put("pandora.com", StreamingService.PANDORA);
        DOMAINS.put("redbullmusicacademy.com", StreamingService.REDBULLMUSICACADEMY);
        DOMAINS.put("residentadvisor.net", StreamingService.RESIDENTADVISOR);
        DOMAINS.put("ra.co", StreamingService.RESIDENTADVISOR);
        DOMAINS.put("vevo.com", StreamingService.VEVO);
        DOMAINS.put("wikipedia.org", StreamingService.WIKIPEDIA);
    }

    private static final Pattern SCHEME = Pattern.compile("^[a-z][a-z0-9+.-]*:", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCHEME_WITH_AUTHORITY = Pattern.compile("^[a-z][a-z0-9+.-]*://", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOST_AND_PORT = Pattern.compile("^[a-z0-9-]+(\\.[a-z0-9-]+)+(:\\d+)?$");

    /**
     * Same as {@link #getService(String)}; never returns null.
     */
    public StreamingService parseService(String link) {
        return getService(link);
    }

    /**
     * @return the service of the link; OTHER_WEBSITE for a null, empty or unrecognised link
     */
    public static StreamingService getService(String link) {
        if (link == null) {
            return StreamingService.OTHER_WEBSITE;
        }
        final String lowerLink = link.trim().toLowerCase(Locale.ROOT);
        if (lowerLink.startsWith("tel:")) {
            return StreamingService.TEL;
        }
        if (lowerLink.startsWith("mailto:")) {
            return StreamingService.MAIL;
        }
        final String host = getWebHost(lowerLink);
        if (host == null) {
            return StreamingService.OTHER_WEBSITE;
        }
        // Tries the host, then each domain it belongs to: "en.m.wikipedia.org", "m.wikipedia.org"...
        for (String domain = host; domain != null; domain = parentDomain(domain)) {
            final StreamingService service = DOMAINS.get(domain);
            if (service != null) {
                return service;
            }
        }
        return StreamingService.WEBSITE;
    }

    private static String parentDomain(String domain) {
        final int dot = domain.indexOf('.');
        return dot < 0 ? null : domain.substring(dot + 1);
    }

    /**
     * @return the host of an http or https link, or of a link written as a bare host
     * ("www.example.com/page"); null for any other link
     */
    private static String getWebHost(String lowerLink) {
        final String rest;
        if (lowerLink.startsWith("http://")) {
            rest = lowerLink.substring("http://".length());
        } else if (lowerLink.startsWith("https://")) {
            rest = lowerLink.substring("https://".length());
        } else if (SCHEME_WITH_AUTHORITY.matcher(lowerLink).find()) {
            return null;
        } else {
            rest = lowerLink;
        }
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            final int index = rest.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        String authority = rest.substring(0, end);
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        if (!HOST_AND_PORT.matcher(authority).matches()) {
            return null;
        }
        final int port = authority.indexOf(':');
        return port < 0 ? authority : authority.substring(0, port);
    }

    /**
     * @return the trimmed link, with https:// added to a web link written as a bare host; null for
     * a null link
     */
    public static String formatLink(StreamingService service, String link) {
        if (link == null) {
            return null;
        }
        final String trimmed = link.trim();
        if (trimmed.isEmpty()
                || service == StreamingService.TEL
                || service == StreamingService.MAIL
                || service == StreamingService.OTHER_WEBSITE
                || SCHEME_WITH_AUTHORITY.matcher(trimmed).find()) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    /**
     * @return an ACTION_DIAL intent for a tel: link, ACTION_SENDTO for a mailto: link, ACTION_VIEW
     * for any other link that has or is given a scheme; null for an empty link or text that is no
     * link. Outside an activity the intent starts a new task.
     */
    public static Intent buildIntent(Context context, StreamingService service, String link) {
        final String formattedLink = formatLink(service, link);
        if (TextUtils.isEmpty(formattedLink)) {
            return null;
        }
        final Intent intent;
        if (service == StreamingService.TEL) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(formattedLink));
        } else if (service == StreamingService.MAIL) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(formattedLink));
        } else if (SCHEME.matcher(formattedLink).find()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedLink));
        } else {
            return null;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
