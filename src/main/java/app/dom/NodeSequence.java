/*
 * Indexed sequence of Metrics items with a length, read by position.
 */
package app.dom;

public interface NodeSequence
{
	int getLength();

	Metrics item(int n);
}
