package model;

import java.util.ArrayList;

/**
 * One slide of an MMS: the media items shown together.
 */
public class Slide extends ModelItem implements Iterable<MediaItem> {
    private final ArrayList<MediaItem> items = new ArrayList<>();

    void add(MediaItem item) {
        items.add(item);
    }

    /** True once the slide holds its media. */
    public boolean isLoaded() {
        return !items.isEmpty();
    }

    @Override
    public java.util.Iterator<MediaItem> iterator() {
        return items.iterator();
    }
}
