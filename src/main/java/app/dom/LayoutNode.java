/*
 * Layout tree node with parent and child sequences, size, clear, refresh, enabled and visibility
 * state, and flags.
 */
package app.dom;

public interface LayoutNode
{
	NodeSequence getParent();

	NodeSequence getFirstChild();


	void clear();

	void refresh();


	void setWidth(float w);

	float getWidth();

	void setHeight(float h);

	
	boolean isEnabled();

	boolean isVisible();

	short getFlags();
}
