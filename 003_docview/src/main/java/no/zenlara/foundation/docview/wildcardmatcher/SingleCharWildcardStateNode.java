package no.zenlara.foundation.docview.wildcardmatcher;

/**
 * A state node representing the single char wildcard (?). Any incoming
 * character moves the matcher on to the next state without being compared.
 * 
 */
public class SingleCharWildcardStateNode extends StateNode {
	// nothing here
}
