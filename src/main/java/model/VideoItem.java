package model;

import android.net.Uri;

/**
 * A video part of a slide.
 */
public class VideoItem extends VisualItem {
    public VideoItem(String key, String contentType, Uri uri, Region region) {
        super(key, contentType, uri, region);
    }
}
