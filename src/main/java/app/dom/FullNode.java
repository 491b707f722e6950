/*
 * Combines StyledNode and NodeHolder and adds no members of its own.
 */
package app.dom;

public interface FullNode extends StyledNode, NodeHolder {
}
