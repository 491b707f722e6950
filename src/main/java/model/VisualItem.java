package model;

import android.net.Uri;

/**
 * A media part that is seen (text, image or video), laid out in a region of its slide.
 */
public class VisualItem extends MediaItem {
    private final Region region;
    private boolean visible = true;

    public VisualItem(String key, String contentType, Uri uri, Region region) {
        super(key, contentType, uri);
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isText() {
        return this instanceof TextItem;
    }

    public boolean isImage() {
        return this instanceof ImageItem;
    }

    public boolean isVideo() {
        return this instanceof VideoItem;
    }
}
