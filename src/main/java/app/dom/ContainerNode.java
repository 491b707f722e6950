/*
 * Layout node that also returns its child node list, and a child list for a given width.
 */
package app.dom;

import org.w3c.dom.NodeList;

public interface ContainerNode extends LayoutNode
{
	NodeList getChildren();

	NodeList getChildrenByWidth(float width);
}
