package app.dom;

/**
 * Document members that DocumentRoot carries beside the DOM ones; none are called.
 */
public interface DocumentFeature
{
}
