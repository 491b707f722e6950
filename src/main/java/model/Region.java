package model;

/**
 * The rectangle of a slide in which a visual item is laid out, with how the content fits it.
 */
public class Region extends ModelItem {
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final String fit;

    public Region(int left, int top, int width, int height, String fit) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fit = fit;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The SMIL fit of the region ("meet", "fill", …). */
    public String getFit() {
        return fit;
    }
}
