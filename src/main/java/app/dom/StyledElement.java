/*
 * XML element with text styling, plus an integer left and top position and a label.
 */
package app.dom;

public interface StyledElement extends XmlElement, TextStyle
{
	int getLeft();

	void setLeft(int x);

	int getTop();

	void setTop(int y);


	String getLabel();

	void setLabel(String name);
}
