/*
 * Combines XmlElement and TextStyle without adding further members.
 */
package app.dom;

public interface StyledXmlElement extends XmlElement, TextStyle
{
}
