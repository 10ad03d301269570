package no.zenlara.foundation.docview.wildcardmatcher;

/**
 * A baseclass of all state nodes.
 */
public abstract class StateNode {
	// nothing here
}
