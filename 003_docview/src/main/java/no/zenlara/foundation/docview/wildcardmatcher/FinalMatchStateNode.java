package no.zenlara.foundation.docview.wildcardmatcher;

/**
 * A state node following the last character in the pattern. If the matcher is
 * in this state when the input text has been consumed, then the matcher has
 * succeeded in matching the incoming string against the pattern.
 *
 */
public class FinalMatchStateNode extends StateNode
{
	// nothing here
}
