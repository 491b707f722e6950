/*
 * XML element that exposes a styled owner element and a member node list.
 */
package app.dom;

import org.w3c.dom.NodeList;

public interface XmlGroup extends XmlElement
{
	StyledXmlElement getOwner();

	NodeList getMembers();
}
