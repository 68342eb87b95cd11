package com.allevan.android.goevent.goframework.audio;

/**
 * The kinds of audio a link can be played as.
 */
public enum AudioType {
    AudioTypeSoundcloud,
    AudioTypeDeezerLive,
    AudioTypeDeezerArtistLive,
    AudioTypeDeezerPlaylist,
    AudioTypeSpotify,
    AudioTypeQobuz,
    AudioTypeAppleMusic,
    AudioTypeTidal
}
