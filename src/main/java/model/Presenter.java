package model;

/**
 * Shows a model item on a view; reload asks for the item's content to be set again.
 */
public interface Presenter {
    void apply(ModelItem item, boolean reload);
}
