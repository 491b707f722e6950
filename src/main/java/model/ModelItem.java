package model;

/**
 * A part of an MMS model (slideshow, slide, media item, region) that a presenter can show.
 */
public abstract class ModelItem {
}
