/*
 * Joins ElementFeature and XmlElement into one element type and declares nothing new.
 */
package app.dom;

public interface ElementNode extends ElementFeature, XmlElement
{
}
