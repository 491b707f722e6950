/*
 * Mutable text styling made of a name, an integer color and an integer size.
 */
package app.dom;

public interface TextStyle
{
	String getName();

	void setName(String name);

	int getColor();

	void setColor(int color);

	int getSize();

	void setSize(int size);
}
