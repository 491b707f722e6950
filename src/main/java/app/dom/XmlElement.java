/*
 * DOM Element with a getter and setter for an id string.
 */
package app.dom;

import org.w3c.dom.Element;

public interface XmlElement extends Element
{
	String getId();

	void setId(String id);
}
