/*
 * A positioned value with a kind code, x and y coordinates and a validity flag.
 */
package app.dom;

public interface Metrics
{
	short getKind();

	double getX();

	double getY();

	boolean isValid();
}
