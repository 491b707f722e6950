/*
 * Keeps the decoded text itself; the data uri passed up is null, so getText is the only source.
 */
package model;

/**
 * A text part of a slide.
 */
public class TextItem extends VisualItem {
    private final String text;

    public TextItem(String key, String contentType, String text, Region region) {
        super(key, contentType, null, region);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
