/*
 * Layout node that is also an XML element and carries a style name.
 */
package app.dom;

public interface StyledNode extends LayoutNode, XmlElement
{
	String getStyleName();

	void setStyleName(String name);
}
