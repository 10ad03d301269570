package no.zenlara.foundation.docview.wildcardmatcher;

import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wildcard matcher is a string compare algorithm that may be configured so
 * that after compilation, it may be applied to several input sets. The
 * underlying technology is a Finite State Machine (FSM), which is set up when
 * compiling the pattern.
 * 
 * When parsing a pattern, two synthetic wildcards are used: The '*' for a
 * multi-character wildcard (anything following it can be matched) and '?' for a
 * single-character wildcard (exactly one character following it may be
 * matched).
 * 
 */
public class WildcardMatcher {
	private static final Log LOGGER = LogFactory
			.getLog(WildcardMatcher.class);

	/**
	 * The pattern after which this wildcard matcher will match input strings.
	 */
	private String m_pattern = null;

	/**
	 * The number of states in this FSM.
	 */
	private int m_nPatternStates = 0;

	/**
	 * A reference to a boolean array.
	 */
	private boolean[] m_states1 = null;

	/**
	 * A reference to a boolean array (the opposite of states-array).
	 */
	private boolean[] m_states2 = null;

	/**
	 * An array of state nodes.
	 */
	private StateNode[] m_patternStates = null;

	/**
	 * The collator used for this matcher.
	 */
	private RuleBasedCollator m_collator = null;

	/**
	 * Compiles the specified pattern using the default locale. The pattern is
	 * compiled into some kind of finite state machine (FSM) that will operate
	 * on a character collator.
	 * 
	 * @param pattern
	 *            The pattern to compile.
	 */
	public WildcardMatcher(String pattern) {
		this(pattern, Locale.getDefault());
	}

	/**
	 * Compiles the specified pattern using the specified locale. The pattern is
	 * compiled into some kind of Finite State Machine (FSM) that will operate
	 * on a character collator.
	 * 
	 * @param pattern
	 *            The pattern to compile.
	 * @param l
	 *            The locale to use for collation.
	 */
	public WildcardMatcher(String pattern, Locale l) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer("Pattern '").append(pattern).append(
					"', Locale '").append(l.toString()).append("'").toString());
		}

		m_pattern = pattern;
		// The cast relies on the locale's collator being rule-based. Only RuleBasedCollator offers
		// getCollationElementIterator.
		m_collator = (RuleBasedCollator) Collator.getInstance(l);

		compilePattern(l);
	}

	/**
	 * Compiles the pattern into a FSM.
	 * 
	 * Each collation element of the pattern with a non-zero primary order
	 * becomes a state, except that consecutive multi-character wildcards are
	 * compressed into one. A trailing multi-character wildcard becomes an
	 * immediate match; otherwise a final match state is appended.
	 * 
	 * @param l
	 *            The locale to use for comparison.
	 */
	private void compilePattern(Locale l) {
		// parse the pattern into states, recognizing single and multichar
		// wildcards variables used for gathering states
		ArrayList states = new ArrayList();

		// set collation strength to PRIMARY and SECONDARY
		m_collator.setStrength(Collator.SECONDARY);

		// '?' and '*' are known by their full collation elements under this collator. A pattern
		// element is a wildcard only if it equals one of them exactly.
		CollationElementIterator iter = m_collator.getCollationElementIterator("?*");
		final int SINGLE_CHAR_WILDCARD = iter.next();
		final int MULTI_CHAR_WILDCARD = iter.next();

		boolean ignoreDuplicateWildcard = false;

		iter.setText(m_pattern);

		int cse;
		while ((cse = iter.next()) != CollationElementIterator.NULLORDER) {
			// Elements with zero primary order make no state. matches() skips the same elements in
			// the text, so both sides line up.
			if (CollationElementIterator.primaryOrder(cse) != 0) {
				if (cse == SINGLE_CHAR_WILDCARD) {
					// a single-character wildcard
					states.add(new SingleCharWildcardStateNode());
					// Any other node ends a run of '*', so "*a*" keeps both wildcards while "**"
					// gives one node.
					ignoreDuplicateWildcard = false;
				} else if (cse == MULTI_CHAR_WILDCARD) {
					// a multi-character wildcard.
					// either one (but not more than
					// one) per block of
					// multi-char-wildcards
					if (!ignoreDuplicateWildcard) {
						states.add(new MultiCharWildcardStateNode());
						ignoreDuplicateWildcard = true;
					}
				} else {
					states.add(new CharacterStateNode(cse));
					ignoreDuplicateWildcard = false;
				}
			}
		}

		// Use the last node to indicate that a match has been made. If the
		// trailing character is a multi-character wildcard, replace it with
		// an immediate match (see the JavaDoc for ImmediateMatchStateNode).
		int last = states.size() - 1;
		// The last node is always a final or immediate match. A character, '?' or '*' node
		// therefore always has a successor, which matches() relies on when it reads i + 1 and i +
		// 2. An empty pattern compiles to a lone final match, which accepts only text with no
		// non-ignorable elements.
		if (last >= 0 && states.get(last) instanceof MultiCharWildcardStateNode) {
			states.set(last, new ImmediateMatchStateNode());
		} else {
			states.add(new FinalMatchStateNode());
		}

		m_nPatternStates = states.size();
		// The list always has at least one node, so the array is never empty and index 0 exists.
		m_patternStates = (StateNode[]) states.toArray(new StateNode[1]);
		// These two arrays are reused by every call to matches() on this instance.
		m_states1 = new boolean[m_nPatternStates];
		m_states2 = new boolean[m_nPatternStates];
	}

	/**
	 * Matches the specified string with the pattern.
	 * 
	 * @param text
	 *            The string that should be matched against this wildcard
	 *            matcher.
	 * @return True if the string matches, false if it does not.
	 */
	public boolean matches(String text) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuffer("Text string '").append(text)
					.append("'").toString());
		}

		// optimize: if the first transition is immediate match, then we're
		// through already
		if (m_patternStates[0] instanceof ImmediateMatchStateNode) {
			return true;
		}

		clearStates();

		// use local references to the two state arrays so they can be
		// swapped cheaply without allocating new arrays
		boolean[] states = m_states1;
		boolean[] newStates = m_states2;

		// we're always in state 0 in the beginning
		states[0] = true;

		int cse;
		CollationElementIterator textIter = m_collator.getCollationElementIterator(text);

		boolean hadNewState;
		StateNode state;
		while ((cse = textIter.next()) != CollationElementIterator.NULLORDER) {
			// don't match against zero elements
			if (CollationElementIterator.primaryOrder(cse) != 0) {
				// find new states
				hadNewState = false;

				if (LOGGER.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer("States: ");
					for (int i = 0; i < m_nPatternStates; i++) {
						if (states[i]) {
							buffer.append(i).append(" ");
						}
					}
					LOGGER.debug(buffer.toString());
				}

				for (int i = 0; i < m_nPatternStates; i++) {
					state = null;

					if (states[i]) {
						state = m_patternStates[i];

						if (state instanceof CharacterStateNode) {
							if (((CharacterStateNode) state).doesMatch(cse)) {
								newStates[i + 1] = true;
								hadNewState = true;
								// The reached node is recorded so the check below can return early
								// when it is an immediate match.
								state = m_patternStates[i + 1];
							}
						} else if (state instanceof SingleCharWildcardStateNode) {
							// single-character wildcard no longer needed,
							// so forward any old state to the next state
							newStates[i + 1] = true;
							hadNewState = true;
							state = m_patternStates[i + 1];
						} else if (state instanceof MultiCharWildcardStateNode) {
							// multi-char-wildcards can match anything,
							// and must be carried and, if *followed by*
							// a matching state, forwarded as a full
							// match.

							// carry states
							newStates[i] = true;
							hadNewState = true;

							// A '*' is never last, and two '*' are never adjacent, so this node is
							// a character or '?' and i + 2 exists.
							StateNode followingState = m_patternStates[i + 1];
							if (followingState instanceof CharacterStateNode && ((CharacterStateNode) followingState).doesMatch(cse)
									|| followingState instanceof SingleCharWildcardStateNode) {
								// optimize: if immediate state is an
								// immediate match, we don't need to carry
								// the transition any more.
								if (m_patternStates[i + 2] instanceof ImmediateMatchStateNode) {
									// For example, "a*b*" compiles to a, *, b, immediate. On text
									// "axb", the 'b' seen while in '*' completes the match.
									return true;
								} else {
									// carry matches over *and* forward them
									newStates[i + 2] = true;
								}
							} else {
								// forward states as-is
								newStates[i + 1] = true;
							}
						}

						// optimize: if we've entered an
						// ImmediateMatchStateNode, we're happy to return true.
						if ((state != null)
								&& (state instanceof ImmediateMatchStateNode)) {
							return true;
						}
					}
				}

				// so... were there any new states?
				if (!hadNewState) {
					// no
					return false;
				}

				// clear old states and swap arrays
				boolean[] tmp = states;
				states = newStates;
				newStates = tmp;
				// After the swap, the new target array must start empty, or states from two steps
				// back would leak in.
				for (int i = 0; i < m_nPatternStates; i++) {
					newStates[i] = false;
				}
			}
		}

		// if any old state was an accepting state, we've had a match
		for (int i = 0; i < m_nPatternStates; i++) {
			// Only a final match accepts here; an immediate match has already returned inside the
			// loop. Empty text leaves only state 0 active, so it matches only if the pattern
			// compiled to a lone final match.
			if (states[i] && (m_patternStates[i] instanceof FinalMatchStateNode)) {
				return true;
			}
		}

		// unless we had a match, return false
		return false;
	}

	/**
	 * Clear all states.
	 */
	private void clearStates() {
		for (int i = 0; i < m_nPatternStates; i++) {
			m_states1[i] = false;
			m_states2[i] = false;
		}
	}
}
