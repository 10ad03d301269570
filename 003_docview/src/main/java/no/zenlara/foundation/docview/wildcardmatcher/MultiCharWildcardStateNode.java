package no.zenlara.foundation.docview.wildcardmatcher;

/**
 * A matcher state representing the multichar wildcard character (*).
 * 
 *  Once entered, this state stays in the set of active states, so matching of
 *  the rest of the pattern is postponed until more characters are available.
 *  Consecutive multichar wildcards in the pattern are compressed into a single
 *  node.
 */
public class MultiCharWildcardStateNode extends StateNode {
	// nothing here
}
