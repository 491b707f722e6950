/*
 * Holds one StyledElement, which can be read and replaced.
 */
package app.dom;

public interface NodeHolder
{
	StyledElement getNode();

	void setNode(StyledElement strut);
}
