package model;

import android.net.Uri;

import java.util.Map;

/**
 * One media part of a slide: its key (content id or name), content type and data uri, and the
 * playback state that a presenter applies.
 */
public class MediaItem extends ModelItem {

    /** What a presenter does with the playback of an audio or video item. */
    public enum PlaybackState {
        NONE, START, PAUSE, STOP, SEEK
    }

    private final String key;
    private final String contentType;
    private final Uri uri;
    private PlaybackState playbackState = PlaybackState.NONE;
    private int seekPosition;

    public MediaItem(String key, String contentType, Uri uri) {
        this.key = key;
        this.contentType = contentType;
        this.uri = uri;
    }

    public String getKey() {
        return key;
    }

    public String getContentType() {
        return contentType;
    }

    public Uri getUri() {
        return uri;
    }

    /** Extra headers for playing the data uri; none for local parts. */
    public Map<String, ?> getHeaders() {
        return null;
    }

    public boolean isAudio() {
        return contentType != null && contentType.startsWith("audio/");
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getSeekPosition() {
        return seekPosition;
    }
}
