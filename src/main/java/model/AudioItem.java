package model;

import android.net.Uri;

/**
 * An audio part of a slide.
 */
public class AudioItem extends MediaItem {
    public AudioItem(String key, String contentType, Uri uri) {
        super(key, contentType, uri);
    }
}
