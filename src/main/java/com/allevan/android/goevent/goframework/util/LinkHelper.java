/*
 * Turns raw link strings, each optionally written as "label|url", into ServiceLink entries, and
 * maps an audio URL to an AudioType. The three builders share one loop: split off an optional
 * label, classify the link with StreamingLinkParser, pick a localized name and an icon key for the
 * service, let the label replace the name, and keep the entry only if link, icon and name are all
 * present. Each kept entry holds a display form from formatLink and an intent from buildIntent.
 * The builders differ in which services they recognize and in whether they put the top-tracks
 * extra on the intent.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.AudioType;
import com.allevan.android.goevent.goframework.audio.spotify.SpotifyUrls;
import com.allevan.android.goevent.goframework.manager.LocalizedStrings;
import com.allevan.android.goevent.goframework.manager.ProjectFlags;
import com.allevan.android.goevent.goframework.model.ServiceLink;
import com.allevan.android.goevent.modules.base.audio.streamingservice.applemusic.AppleMusicLinkResolver;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUrls;
import com.allevan.android.goevent.modules.base.audio.streamingservice.qobuz.QobuzUrls;
import com.allevan.android.goevent.modules.base.audio.streamingservice.soundcloud.SoundcloudUrls;

import java.util.ArrayList;
import java.util.List;

public class LinkHelper {

    /**
     * Only DEEZER links of playlist, album, top-tracks, live or artist-live form are recognized.
     * Every other service leaves name and icon null, so its link is dropped. Output keeps input
     * order, with at most one entry per input string.
     */
    public static List<ServiceLink> buildStreamingLinks(Context context, List<String> links) {
        final List<ServiceLink> serviceLinks = new ArrayList<>();
        final LocalizedStrings localizedStrings = LocalizedStrings.getInstance(context);
        final StreamingLinkParser streamingLinkParser = new StreamingLinkParser();
        // Every branch of the split below assigns label, so a label never carries over from one
        // input string to the next.
        String label = null;
        for (String unit : links) {
            final String link;
            if (unit != null && unit.contains("|")) {
                String[] parts = unit.split("\\|");
                if(parts.length >= 2){
                    label = parts[0];
                    link = parts[1];
                } else {
                    label = null;
                    link = unit;
                }
            } else {
                label = null;
                link = unit;
            }
            // One parser instance is created per call and reused for every link in the list.
            final StreamingLinkParser.StreamingService uriService = streamingLinkParser.parseService(link);
            String name = null;
            String icon = null;
            // Set only for top-tracks links and written onto the intent as a boolean extra, so
            // every other link gets false.
            boolean deezerTopTrack = false;

            // When a URL passes more than one test, the order decides the name: playlist is
            // checked before album, and album before top tracks. Live and artist-live links share
            // one name string.
            if (uriService == StreamingLinkParser.StreamingService.DEEZER && !TextUtils.isEmpty("DEEZER_APP_ID_PLACEHOLDER")) {
                if (DeezerUrls.isPlaylistUrl(link)) {
                    name = localizedStrings.getString(51508);
                    icon = "design_icon_deezer";
                } else if (DeezerUrls.isAlbumUrl(link)) {
                    name = localizedStrings.getString(51509);
                    icon = "design_icon_deezer";
                } else if (DeezerUrls.isTopTracksUrl(link)) {
                    name = localizedStrings.getString(51506);
                    icon = "design_icon_deezer";
                    deezerTopTrack = true;
                } else if (DeezerUrls.isLiveUrl(link)) {
                    name = localizedStrings.getString(51507);
                    icon = "design_icon_deezer";
                } else if (DeezerUrls.isArtistLiveUrl(link)) {
                    name = localizedStrings.getString(51507);
                    icon = "design_icon_deezer";
                } else {
                    name = null;
                    icon = null;
                }
            } else {
                name = null;
                icon = null;
            }
            if (name != null && label != null) {
                name = label;
            }
            // No entry is added for a null or empty link, a missing icon or an empty name. A null
            // intent does not block the entry and is stored as it is.
            if (!TextUtils.isEmpty(link) && icon != null && !TextUtils.isEmpty(name)) {
                final String linkParsed = StreamingLinkParser.formatLink(uriService, link);
                final Intent intent = StreamingLinkParser.buildIntent(context, uriService, link);
                if (intent != null) {
                    // The extra is added only when buildIntent returned an intent.
                    intent.putExtra("com.allevan.android.goevent.args.TOP_TRACKS", deezerTopTrack);
                }
                serviceLinks.add(new ServiceLink(uriService, linkParsed, name, icon, intent));
            }
        }
        return serviceLinks;
    }

    /**
     * Recognizes SOUNDCLOUD, DEEZER, SPOTIFY, QOBUZ, APPLEMUSIC and TIDAL links. Any other service
     * falls to default with no name or icon and is dropped. The label and filtering rules are the
     * same as in buildStreamingLinks.
     */
    public static List<ServiceLink> buildAudioServiceLinks(
            Context context,
            List<String> links){
        final List<ServiceLink> serviceLinks = new ArrayList<>();
        final LocalizedStrings localizedStrings = LocalizedStrings.getInstance(context);
        final StreamingLinkParser streamingLinkParser = new StreamingLinkParser();
        String label = null;
        for(String unit : links){
            final String link;
            if(unit != null && unit.contains("|")) {
                String[] parts = unit.split("\\|");
                if (parts.length >= 2) {
                    label = parts[0];
                    link = parts[1];
                } else {
                    label = null;
                    link = unit;
                }
            } else {
                label = null;
                link = unit;
            }
            final StreamingLinkParser.StreamingService uriService = streamingLinkParser.parseService(link);
            String name = null;
            String icon = null;
            boolean deezerTopTrack = false;
            switch(uriService){
                case SOUNDCLOUD:
                    // Every SOUNDCLOUD link gets an icon and one of two names, depending on
                    // whether it is a live URL.
                    if(SoundcloudUrls.isLiveUrl(link)) {
                        name = localizedStrings.getString(51504);
                    } else {
                        name = localizedStrings.getString(51505);
                    }
                    icon = "design_icon_soundcloud";
                    break;
                case DEEZER:
                    // When ProjectFlags.isDeezer() is true, the DEEZER case produces no entry in
                    // this list.
                    if (ProjectFlags.isDeezer() || TextUtils.isEmpty("DEEZER_APP_ID_PLACEHOLDER")) {
                        name = null;
                        icon = null;
                        break;
                    }
                    if (DeezerUrls.isPlaylistUrl(link)) {
                        name = localizedStrings.getString(51508);
                        icon = "design_icon_deezer";
                    } else if (DeezerUrls.isAlbumUrl(link)) {
                        name = localizedStrings.getString(51509);
                        icon = "design_icon_deezer";
                    } else if (DeezerUrls.isTopTracksUrl(link)) {
                        name = localizedStrings.getString(51506);
                        icon = "design_icon_deezer";
                        deezerTopTrack = true;
                    } else if (DeezerUrls.isLiveUrl(link)) {
                        name = localizedStrings.getString(51507);
                        icon = "design_icon_deezer";
                    } else if (DeezerUrls.isArtistLiveUrl(link)) {
                        name = localizedStrings.getString(51507);
                        icon = "design_icon_deezer";
                    } else {
                        name = null;
                        icon = null;
                    }
                    break;
                case SPOTIFY:
                    // A SPOTIFY URL matching none of the four forms keeps a null name and is
                    // dropped. Top tracks are tested before album, so a URL matching both is named
                    // as top tracks.
                    if(SpotifyUrls.isPlaylistUrl(link)) {
                        name = localizedStrings.getString(51510);
                        icon = "design_icon_spotify";
                    } else if(SpotifyUrls.isTopTracksUrl(link)) {
                        name = localizedStrings.getString(51513);
                        icon = "design_icon_spotify";
                        // The same top-tracks flag is used here, so intents for SPOTIFY top-tracks
                        // links carry the extra as true.
                        deezerTopTrack = true;
                    } else if(SpotifyUrls.isAlbumUrl(link)) {
                        name = localizedStrings.getString(51511);
                        icon = "design_icon_spotify";
                    } else if(SpotifyUrls.isArtistUrl(link)){
                        name = localizedStrings.getString(51512);
                        icon = "design_icon_spotify";
                    }
                    break;
                case QOBUZ:
                    // QOBUZ URLs are tested as track, then album, then artist. Any other QOBUZ URL
                    // is dropped.
                    if(QobuzUrls.isTrackUrl(link)) {
                        name = localizedStrings.getString(503012);
                        icon = "qobuz_logo_small";
                    } else if(QobuzUrls.isAlbumUrl(link)) {
                        name = localizedStrings.getString(503010);
                        icon = "qobuz_logo_small";
                    } else if(QobuzUrls.isArtistUrl(link)){
                        name = localizedStrings.getString(503011);
                        icon = "qobuz_logo_small";
                    }
                    break;
                case APPLEMUSIC:
                    // The name comes from the resolver rather than from a fixed string, and a new
                    // resolver is made for each link. If it returns null or an empty string, the
                    // entry is dropped even though the icon is set.
                    AppleMusicLinkResolver resolver = new AppleMusicLinkResolver();
                    name = resolver.resolveLabel(link, context);
                    icon = "design_icon_itunes";
                    break;
                case TIDAL:
                    // Every TIDAL link gets the same name and icon, whatever its URL form.
                    name = localizedStrings.getString(503013);
                    icon = "design_icon_tidal_whitebg";
                    break;
                default: break;
            }
            // A label only replaces a name that the switch above set.
            if(name != null) {
                if(label != null){
                    name = label;
                }
            }
            // Same guard as in buildStreamingLinks: a non-empty link, an icon and a non-empty
            // name.
            if(!TextUtils.isEmpty(link) && icon != null && !TextUtils.isEmpty(name)){
                final String linkParsed = StreamingLinkParser.formatLink(uriService, link);
                final Intent intent = StreamingLinkParser.buildIntent(context, uriService, link);
                if(intent != null){
                    intent.putExtra("com.allevan.android.goevent.args.TOP_TRACKS", deezerTopTrack);
                }
                serviceLinks.add(new ServiceLink(uriService, linkParsed, name, icon, intent));
            }
        }
        return serviceLinks;
    }

    /**
     * Classifies with the static getService rather than a parser instance. Returns null for
     * unrecognized services, and for SPOTIFY or QOBUZ URLs that match none of their listed forms.
     */
    public static AudioType getAudioType(String url) {
        final StreamingLinkParser.StreamingService uriService = StreamingLinkParser.getService(url);

        switch (uriService) {
            case SOUNDCLOUD:
                return AudioType.AudioTypeSoundcloud;
            case DEEZER:
                // Live is checked before artist-live. Any other DEEZER URL, album and top-tracks
                // ones included, is reported as a playlist.
                if(DeezerUrls.isLiveUrl(url)){
                    return AudioType.AudioTypeDeezerLive;
                }
                if(DeezerUrls.isArtistLiveUrl(url)){
                    return AudioType.AudioTypeDeezerArtistLive;
                }
                return AudioType.AudioTypeDeezerPlaylist;
            case SPOTIFY:
                if(SpotifyUrls.isTopTracksUrl(url) || SpotifyUrls.isAlbumUrl(url) || SpotifyUrls.isArtistUrl(url) || SpotifyUrls.isPlaylistUrl(url)){
                    return AudioType.AudioTypeSpotify;
                }
                // Breaking out of the switch reaches the final return null.
                break;
            case QOBUZ:
                if(QobuzUrls.isArtistUrl(url) || QobuzUrls.isAlbumUrl(url) || QobuzUrls.isTrackUrl(url)){
                    return AudioType.AudioTypeQobuz;
                }
                break;
            case APPLEMUSIC:
                return AudioType.AudioTypeAppleMusic;
            case TIDAL:
                return AudioType.AudioTypeTidal;
            default:
                return null;
        }
        return null;
    }

    /**
     * Handles social, video, music-information, website, phone and mail links. Unlike the other
     * two builders, it never adds the top-tracks extra to the intent.
     */
    public static List<ServiceLink> buildWebLinks(Context context, List<String> links){
        final List<ServiceLink> serviceLinks = new ArrayList<>();
        final LocalizedStrings localizedStrings = LocalizedStrings.getInstance(context);
        final StreamingLinkParser streamingLinkParser = new StreamingLinkParser();
        String label = null;
        for(String unit : links){
            final String link;
            if(unit != null && unit.contains("|")) {
                String[] parts = unit.split("\\|");
                if (parts.length >= 2) {
                    label = parts[0];
                    link = parts[1];
                } else {
                    label = null;
                    link = unit;
                }
            } else {
                label = null;
                link = unit;
            }
            final StreamingLinkParser.StreamingService uriService = streamingLinkParser.parseService(link);
            String name = null;
            String icon = null;
            // Each listed case sets both a name and an icon. The default case leaves both null, so
            // the link is dropped.
            switch(uriService){
                case FACEBOOK:
                    name = localizedStrings.getString(51526);
                    icon = "design_icon_facebook";
                    break;
                case TWITTER:
                    name = localizedStrings.getString(51527);
                    icon = "design_icon_twitter";
                    break;
                case MY_SPACE:
                    name = localizedStrings.getString(51528);
                    icon = "design_icon_myspace";
                    break;
                case INSTAGRAM:
                    name = localizedStrings.getString(134);
                    icon = "design_icon_instagram";
                    break;
                // WEBSITE and OTHER_WEBSITE share one icon but get different names.
                case WEBSITE:
                    name = localizedStrings.getString(51523);
                    icon = "design_icon_website";
                    break;
                case OTHER_WEBSITE:
                    name = localizedStrings.getString(51524);
                    icon = "design_icon_website";
                    break;
                case LINKEDIN:
                    name = localizedStrings.getString(51575);
                    icon = "design_icon_linkedin";
                    break;
                case SNAPCHAT:
                    name = localizedStrings.getString(51576);
                    icon = "design_icon_snapchat";
                    break;
                case WAZE:
                    name = localizedStrings.getString(51574);
                    icon = "design_icon_waze";
                    break;
                case VIMEO:
                    name = localizedStrings.getString(51563);
                    icon = "design_icon_vimeo";
                    break;
                case DAILYMOTION:
                    name = localizedStrings.getString(51562);
                    icon = "design_icon_dailymotion";
                    break;
                case YOUTUBE:
                    name = localizedStrings.getString(51561);
                    icon = "design_icon_youtube";
                    break;
                case TEL:
                    // The name is the link text itself, so "tel:123" gets the name "tel:123". A
                    // label still replaces it.
                    name = link;
                    icon = "design_icon_tel";
                    break;
                case MAIL:
                    // As with TEL, the raw link is the name, so a mail entry is kept whenever the
                    // link is non-empty.
                    name = link;
                    icon = "design_icon_mail";
                    break;
                case ARTE_LIVE_WEB:
                    name = localizedStrings.getString(51515);
                    icon = "design_icon_alw";
                    break;
                case BANDCAMP:
                    name = localizedStrings.getString(51547);
                    icon = "design_icon_bandcamp";
                    break;
                case BANDPAGE:
                    name = localizedStrings.getString(51548);
                    icon = "design_icon_bandpage";
                    break;
                case BEATPORT:
                    name = localizedStrings.getString(51549);
                    icon = "design_icon_beatport";
                    break;
                case CULTUREBOX:
                    name = localizedStrings.getString(51550);
                    icon = "design_icon_culturebox";
                    break;
                case LASTFM:
                    name = localizedStrings.getString(51551);
                    icon = "design_icon_lastfm";
                    break;
                case MIXCLOUD:
                    name = localizedStrings.getString(51552);
                    icon = "design_icon_mixcloud";
                    break;
                case MUSICBRAINZ:
                    name = localizedStrings.getString(51553);
                    icon = "design_icon_musicbrainz";
                    break;
                case NAPSTER:
                    name = localizedStrings.getString(51554);
                    icon = "design_icon_napster";
                    break;
                case OPENAURA:
                    name = localizedStrings.getString(51555);
                    icon = "design_icon_openaura";
                    break;
                case PANDORA:
                    name = localizedStrings.getString(51556);
                    icon = "design_icon_pandora";
                    break;
                case REDBULLMUSICACADEMY:
                    name = localizedStrings.getString(51557);
                    icon = "design_icon_redbullmusicacademy";
                    break;
                case RESIDENTADVISOR:
                    name = localizedStrings.getString(51558);
                    icon = "design_icon_residentadvisor";
                    break;
                case VEVO:
                    name = localizedStrings.getString(51559);
                    icon = "design_icon_vevo";
                    break;
                case WIKIPEDIA:
                    name = localizedStrings.getString(51560);
                    icon = "design_icon_wikipedia";
                    break;
                default: break;
            }
            // As in the other builders, a label only renames a link that the switch recognized.
            if(name != null) {
                if(label != null){
                    name = label;
                }
            }
            // The intent is stored as buildIntent returned it, even when null.
            if(!TextUtils.isEmpty(link) && icon != null && !TextUtils.isEmpty(name)){
                final String linkParsed = StreamingLinkParser.formatLink(uriService, link);
                final Intent intent = StreamingLinkParser.buildIntent(context, uriService, link);
                serviceLinks.add(new ServiceLink(uriService, linkParsed, name, icon, intent));
            }
        }
        return serviceLinks;
    }
}
