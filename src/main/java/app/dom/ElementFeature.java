package app.dom;

/**
 * Element members that ElementNode carries beside XmlElement; none are called.
 */
public interface ElementFeature
{
}
