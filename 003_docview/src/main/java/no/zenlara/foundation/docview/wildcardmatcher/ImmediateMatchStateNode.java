package no.zenlara.foundation.docview.wildcardmatcher;

/**
 * The very first state node and the last node may both be a
 * <code>ImmediateMatchStateNode</code>. The semantics of this state node is
 * to make the WildcardMatcher come to the conclusion that a match has been made
 * immediately, without looking at the remaining characters in the input text.
 * This is needed in patterns like "aple*", where we have trailing wildcards.
 *
 */
public class ImmediateMatchStateNode extends StateNode
{
	// nothing here
}
