/*
 * Builds a tree of search operators from an advanced query string in a single left-to-right pass
 * over the trimmed text. parseQueryString sends each character either into the word buffer
 * m_currentTerms or to a process* handler for spaces, '!' boosts, quotes, field prefixes, '^' and
 * '$' anchors and '<' or '>' ranges. The buffer and the nested State share the pending mode,
 * field, weight, keyword and last word start, and handlers hand finished words to State when the
 * mode changes. State turns each item into a terms, phrase, boundary or range operator and chains
 * them: the first alone, later ones inside one CompositeOperator joined by the pending keyword.
 * Handlers that return an int give the index of the last character they consumed, so the loop's
 * increment steps past it.
 */
package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.Date;

final class FastAdvancedQueryLanguageParser {
	/**
	 * Trimmed once in the constructor; every index passed to a ParseException is an offset into
	 * this trimmed text.
	 */
	private final String m_query;

	/**
	 * Words not yet emitted. It is cleared with delete(0, Integer.MAX_VALUE), which StringBuffer
	 * clamps to the current length.
	 */
	private final StringBuffer m_currentTerms;

	/**
	 * Holds all parse state for this one query, so a parser instance cannot be reused.
	 */
	private final State m_state;

	/**
	 * Carries the mode flags and pending values between characters, and owns the operator tree
	 * built so far.
	 */
	private static class State {
		private static final int OPERATOR_NOT_SET = -1;

		private static final int OPERATOR_AND = 1;

		private static final int OPERATOR_OR = 2;

		private static final int OPERATOR_ANDNOT = 3;

		/**
		 * Set after a phrase, boundary or range item is emitted without a keyword.
		 * addSearchOperator treats it as AND, and convertCurrentOperatorToTermType treats it as
		 * type 2.
		 */
		private static final int OPERATOR_NEXT_TERM = 100;

		/**
		 * Set by processRangeLT or processRangeGT and cleared once a single value has been turned
		 * into a RangeOperator.
		 */
		private static final int RANGE_OPERATOR_NONE = 0;

		private static final int RANGE_OPERATOR_LESS_THAN = 1;

		private static final int RANGE_OPERATOR_LESS_EQUALS = 2;

		private static final int RANGE_OPERATOR_GREATER_THAN = 3;

		private static final int RANGE_OPERATOR_GREATER_EQUALS = 4;

		/**
		 * Passed unchanged to every operator this state creates.
		 */
		private boolean m_include;

		private boolean m_inPhrase = false;

		private boolean m_inBoundary = false;

		private String m_field;

		private int m_lastOperator = OPERATOR_NOT_SET;

		/**
		 * Position in m_currentTerms of the space before the last word; inside a phrase it is the
		 * position just after the space. 0 means no word break has been seen; for "foo bar" it is
		 * 3.
		 */
		private int m_lastSpaceIndex = 0;

		private int m_rangeOperator = RANGE_OPERATOR_NONE;

		/**
		 * -1 means no boost; any value above 0 selects the weighted constructors. It is reset
		 * after each emitted operator.
		 */
		private int m_termWeight = -1;

		private SearchOperator m_initial = null;

		/**
		 * Created only when a second operator arrives, and from then on it is the root of the
		 * tree.
		 */
		private CompositeOperator m_filter = null;

		State(boolean include)
		{
			m_include = include;
		}

		public boolean isInPhrase()
		{
			return m_inPhrase;
		}

		public void setInPhrase(boolean inPhrase)
		{
			m_inPhrase = inPhrase;
		}

		public boolean isInBoundary()
		{
			return m_inBoundary;
		}

		public void setInBoundary(boolean inBoundary)
		{
			m_inBoundary = inBoundary;
		}

		/**
		 * An empty name, as left by a query starting with ':', reads as null, so the range
		 * handlers reject it like a missing field.
		 */
		public String getField()
		{
			if (m_field != null && m_field.length() > 0) {
				return m_field;
			}
			return null;
		}

		public void setField(String field)
		{
			m_field = field;
		}

		public int getLastOperator()
		{
			return m_lastOperator;
		}

		public void setLastOperator(int lastOperator)
		{
			m_lastOperator = lastOperator;
		}

		public int getLastSpaceIndex()
		{
			return m_lastSpaceIndex;
		}

		public void setLastSpaceIndex(int spaceIndex)
		{
			m_lastSpaceIndex = spaceIndex;
		}

		public int getRangeOperator()
		{
			return m_rangeOperator;
		}

		public void setRangeOperator(int rangeOperator)
		{
			m_rangeOperator = rangeOperator;
		}

		public int getTermWeight()
		{
			return m_termWeight;
		}

		public void setTermWeight(int termWeight)
		{
			m_termWeight = termWeight;
		}

		public boolean include()
		{
			return m_include;
		}

		public void addSearchOperator(SearchOperator searchOperator)
		{
			// The first operator is held alone. The second wraps it in a CompositeOperator, and
			// each later one is combined using the keyword pending when it is added. After a phrase
			// or boundary term with no keyword the next item is joined with AND.
			int operator = getLastOperator() == OPERATOR_NEXT_TERM ? OPERATOR_AND : getLastOperator();
			if (m_filter != null) {
				m_filter.addSearchOperator(searchOperator, operator);
			}
			else if (m_initial != null) {
				m_filter = new CompositeOperator(m_initial, include());
				m_filter.addSearchOperator(searchOperator, operator);
			}
			else {
				m_initial = searchOperator;
			}

			// Field, weight and keyword apply to a single emitted item. Callers that need the
			// keyword to carry on save it before this call and set it again afterwards.
			setField(null);
			setTermWeight(-1);
			setLastOperator(OPERATOR_NOT_SET);
		}

		/**
		 * OR maps to 1, while AND, ANDNOT and NEXT_TERM all map to 2. Because there is no type for
		 * ANDNOT, processWhitespace emits the words before "andnot" as a group of their own.
		 */
		public int convertCurrentOperatorToTermType(int curWorkingIndex) throws ParseException
		{
			if (getLastOperator() == OPERATOR_NOT_SET) {
				throw new ParseException("Missing operator in query.", curWorkingIndex);
			}
			else if (getLastOperator() == OPERATOR_OR) {
				return 1;
			}
			return 2;
		}

		/**
		 * Only the terms path calls convertCurrentOperatorToTermType, so a range value can be
		 * emitted without any keyword pending.
		 */
		public void addSearchOperator(String terms, int curWorkingIndex) throws ParseException
		{
			SearchOperator newFilter = null;
			if (getRangeOperator() == RANGE_OPERATOR_NONE) {
				if (getTermWeight() > 0) {
					newFilter = new TermsOperator(getField(), terms, convertCurrentOperatorToTermType(curWorkingIndex), getTermWeight(), include());
				}
				else {
					newFilter = new TermsOperator(getField(), terms, convertCurrentOperatorToTermType(curWorkingIndex), include());
				}
			}
			else {
				// A minus at index 0 is a sign, so "-5" and "-1.5" parse as numbers; a minus
				// further in selects the date branch. The quoted Z is matched literally, so the
				// date is read in UTC. A bad date throws ParseException, but a
				// bad or out-of-range number throws NumberFormatException.
				if (terms.indexOf("-") > 0) {
					// ISO date format
					Date value = NavigatorGroup.createIso8601Format().parse(terms);
					// The side that carries the value gets true as its first flag, and its second
					// flag is true only for the '=' forms. The other side gets null with both
					// flags false; "<" gives (null, false, false, value, true, false).
					if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
						newFilter = new RangeOperator(getField(), value, true, true, null, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
						newFilter = new RangeOperator(getField(), value, true, false, null, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
						newFilter = new RangeOperator(getField(), null, false, false, value, true, true, include());
					}
					else {
						newFilter = new RangeOperator(getField(), null, false, false, value, true, false, include());
					}
				}
				else if (terms.indexOf(".") != -1) {
					// Could be float/double
					double value = Double.parseDouble(terms);
					// Same flag pattern as the date branch, with 0D as the unused bound.
					if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
						newFilter = new RangeOperator(getField(), value, true, true, 0D, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
						newFilter = new RangeOperator(getField(), value, true, false, 0D, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
						newFilter = new RangeOperator(getField(), 0D, false, false, value, true, true, include());
					}
					else {
						newFilter = new RangeOperator(getField(), 0D, false, false, value, true, false, include());
					}
				}
				else {
					// Assume this is an integer
					int value = Integer.parseInt(terms);
					// Same pattern again, with 0 as the unused bound; "price:>=10" yields (price,
					// 10, true, true, 0, false, false).
					if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
						newFilter = new RangeOperator(getField(), value, true, true, 0, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
						newFilter = new RangeOperator(getField(), value, true, false, 0, false, false, include());
					}
					else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
						newFilter = new RangeOperator(getField(), 0, false, false, value, true, true, include());
					}
					else {
						newFilter = new RangeOperator(getField(), 0, false, false, value, true, false, include());
					}
				}
				// A range operator applies to exactly one value; later words are plain terms
				// again.
				setRangeOperator(RANGE_OPERATOR_NONE);
			}

			addSearchOperator(newFilter);
		}

		/**
		 * Returns null when nothing has been emitted, which is the result for an empty or
		 * all-space query.
		 */
		public SearchOperator getSearchOperator()
		{
			if (m_filter != null) {
				return m_filter;
			}
			else if (m_initial != null) {
				return m_initial;
			}
			return null;
		}

		/**
		 * curIndex points at a '!'. "!!" gives 200 and returns the index of the second '!', so
		 * digits after it stay text. "!30" gives 30 and returns the index of the '0'. A lone "!"
		 * gives 150 and returns curIndex.
		 */
		public int parseTermWeight(int curIndex, String query)
		{
			int ret = curIndex;
			boolean checkForWeightValue = true;
			// The bound check keeps charAt inside the string when '!' is the last character.
			if (curIndex < query.length() - 1 && query.charAt(curIndex + 1) == '!') {
				checkForWeightValue = false;
				++ret;
			}

			if (checkForWeightValue) {
				int j = curIndex + 1;
				StringBuffer termWeight = new StringBuffer();
				while (j < query.length() && (query.charAt(j) >= '0' && query.charAt(j) <= '9')) {
					termWeight.append(query.charAt(j));
					++j;
				}

				if (termWeight.length() > 0) {
					setTermWeight(Integer.parseInt(termWeight.toString()));
					ret = (j - 1);
				}
				else {
					int singleBoostWeight = 150;
					setTermWeight(singleBoostWeight);
				}
			}
			else {
				int doubleBoostWeight = 200;
				setTermWeight(doubleBoostWeight);
			}
			return ret;
		}
	}

	/**
	 * Callers go through parse; a separate instance per query keeps the state of one parse from
	 * reaching the next.
	 */
	private FastAdvancedQueryLanguageParser(String query, boolean include)
	{
		// Trimming keeps leading and trailing spaces from opening empty words.
		m_query = query.trim();
		m_currentTerms = new StringBuffer();
		m_state = new State(include);
	}

	private SearchOperator parseQueryString() throws ParseException
	{
		// Starting from '\0' means a '<' or '>' at the very start is never read as a range
		// operator.
		char prevChar = '\0';
		for (int i = 0; i < m_query.length(); ++i) {
			char curChar = m_query.charAt(i);
			if (curChar == ' ') {
				processWhitespace(i, curChar);
			}
			else if (curChar == '!' && !m_state.isInPhrase()) {
				i = processRankBoost(i);
			}
			else if (curChar == '\"') {
				// Words typed before an opening quote are emitted first, with AND if no keyword is
				// pending. The keyword is then set back so the phrase is joined the same way; for
				// `foo "bar baz"` both parts are joined with AND.
				if (!m_state.isInBoundary() && !m_state.isInPhrase() && m_currentTerms.toString().trim().length() > 0) {
					if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
						m_state.setLastOperator(State.OPERATOR_AND);
					}
					int operatorCopy = m_state.getLastOperator();
					m_state.addSearchOperator(m_currentTerms.toString().trim(), i);
					m_state.setLastOperator(operatorCopy);
					m_currentTerms.delete(0, Integer.MAX_VALUE);
					m_state.setLastSpaceIndex(0);
				}
				i = processPhrase(i);
			}
			else if (curChar == ':' && m_state.getRangeOperator() == State.RANGE_OPERATOR_NONE) {
				processField(i);
			}
			else if (curChar == '^') {
				processBoundaryBegin(i);
			}
			else if (curChar == '$') {
				i = processBoundaryEnd(i);
			}
			else if (curChar == '<' && (prevChar == ' ' || prevChar == ':')) {
				i = processRangeLT(i);
			}
			else if (curChar == '>' && (prevChar == ' ' || prevChar == ':')) {
				i = processRangeGT(i);
			}
			else if ((curChar == '-' || curChar == ':') && m_state.getRangeOperator() != State.RANGE_OPERATOR_NONE) {
				m_currentTerms.append(curChar);
			}
			else {
				// The substituted space is not recorded in lastSpaceIndex. It splits text for the
				// search but not for keyword detection, so a keyword glued to a word this way is
				// not recognised.
				if (TermsOperator.ILLEGAL_CHARACTERS.contains(new Character(curChar))) {
					m_currentTerms.append(" ");
				}
				else {
					m_currentTerms.append(curChar);
				}
			}
			prevChar = curChar;
		}

		// Final set
		if (m_currentTerms.toString().trim().length() > 0) {
			// BOUNDARY
			if (m_state.isInBoundary()) {
				SearchOperator newFilter = null;
				if (m_state.getTermWeight() > 0) {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), true, false, m_state.include());
				}
				else {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), true, false, m_state.include());
				}
				m_state.addSearchOperator(newFilter);
				m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			}
			// PHRASE
			else if (m_state.isInPhrase()) {
				SearchOperator newFilter = null;
				if (m_state.getTermWeight() > 0) {
					newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), m_state.include());
				}
				else {
					newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.include());
				}
				m_state.addSearchOperator(newFilter);
				m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			}
			else {
				// TERMS
				if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
					m_state.setLastOperator(State.OPERATOR_AND);
				}
				// The query length is used as the error offset because no current character is
				// left.
				m_state.addSearchOperator(m_currentTerms.toString().trim(), m_query.length());
			}
		}

		return m_state.getSearchOperator();
	}

	/**
	 * A field must be set first, as in "price:>=10". Words before the operator are emitted with
	 * the pending keyword kept. When '=' follows, it is consumed and its index is returned.
	 */
	private int processRangeGT(int index) throws ParseException
	{
		int currentIndex = index;
		if (m_state.getField() == null) {
			throw new ParseException("Invalid query range operator found without specifying a field.", currentIndex);
		}

		if (m_state.getLastSpaceIndex() > 0) {
			int operatorCopy = m_state.getLastOperator();
			m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex()).trim(), currentIndex);
			m_state.setLastOperator(operatorCopy);
		}

		int rangeOperator = State.RANGE_OPERATOR_GREATER_THAN;
		if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '=') {
			rangeOperator = State.RANGE_OPERATOR_GREATER_EQUALS;
			++currentIndex;
		}

		m_state.setRangeOperator(rangeOperator);
		m_currentTerms.delete(0, Integer.MAX_VALUE);
		m_state.setLastSpaceIndex(0);
		return currentIndex;
	}

	/**
	 * Mirrors processRangeGT for the '<' and '<=' forms.
	 */
	private int processRangeLT(int index) throws ParseException
	{
		int currentIndex = index;
		if (m_state.getField() == null) {
			throw new ParseException("Invalid query range operator found without specifying a field.", currentIndex);
		}

		if (m_state.getLastSpaceIndex() > 0) {
			int operatorCopy = m_state.getLastOperator();
			m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex()).trim(), currentIndex);
			m_state.setLastOperator(operatorCopy);
		}

		int rangeOperator = State.RANGE_OPERATOR_LESS_THAN;
		if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '=') {
			rangeOperator = State.RANGE_OPERATOR_LESS_EQUALS;
			++currentIndex;
		}

		m_state.setRangeOperator(rangeOperator);
		m_currentTerms.delete(0, Integer.MAX_VALUE);
		m_state.setLastSpaceIndex(0);
		return currentIndex;
	}

	/**
	 * Handles two forms: closing a '^' term, or anchoring only the last buffered word at the end
	 * when no '^' came before.
	 */
	private int processBoundaryEnd(int index) throws ParseException
	{
		int currentIndex = index;
		if (m_state.isInBoundary()) {
			// In ^"a b$" the closing quote after the '$' ends the phrase; it is consumed so it
			// does not open a new one.
			if (m_state.isInPhrase() && currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '\"') {
				++currentIndex;
			}
			// Check for term weight next
			if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '!') {
				currentIndex = m_state.parseTermWeight(currentIndex + 1, m_query);
			}
			// The phrase form is anchored at both ends; the word form below does the same for one
			// word.
			if (m_state.isInPhrase()) {
				// PHRASE
				String boundaryTerms = m_currentTerms.toString().trim();
				if (boundaryTerms.length() > 0) {
					SearchOperator newFilter = null;
					if (m_state.getTermWeight() > 0) {
						newFilter = new BoundaryOperator(m_state.getField(), boundaryTerms, m_state.getTermWeight(), true, true, m_state.include());
					}
					else {
						newFilter = new BoundaryOperator(m_state.getField(), boundaryTerms, true, true, m_state.include());
					}
					m_state.addSearchOperator(newFilter);
					m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
				}
				m_state.setInPhrase(false);
			}
			else if (m_currentTerms.toString().trim().length() > 0) {
				SearchOperator newFilter = null;
				if (m_state.getTermWeight() > 0) {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), m_state.getTermWeight(), true, true, m_state.include());
				}
				else {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), true, true, m_state.include());
				}
				m_state.addSearchOperator(newFilter);
				m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			}
		}
		else {
			// Check for last set of terms before this boundary term
			if (m_currentTerms.toString().trim().length() > 0) {
				if (m_state.getLastSpaceIndex() > 0) {
					if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
						m_state.setLastOperator(State.OPERATOR_AND);
					}
					int operatorCopy = m_state.getLastOperator();
					m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex()).trim(), currentIndex);
					m_state.setLastOperator(operatorCopy);
				}
				// Check for term weight next
				if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '!') {
					currentIndex = m_state.parseTermWeight(currentIndex + 1, m_query);
				}

				SearchOperator newFilter = null;
				if (m_state.getTermWeight() > 0) {
					newFilter = new BoundaryOperator(m_state.getField(),
							m_state.getLastSpaceIndex() > 0 ? m_currentTerms.substring(m_state.getLastSpaceIndex() + 1, m_currentTerms.length()) :
									m_currentTerms.substring(0, m_currentTerms.length()), m_state.getTermWeight(), false, true, m_state.include());
				}
				else {
					newFilter = new BoundaryOperator(m_state.getField(),
							m_state.getLastSpaceIndex() > 0 ? m_currentTerms.substring(m_state.getLastSpaceIndex() + 1, m_currentTerms.length()) :
									m_currentTerms.substring(0, m_currentTerms.length()), false, true, m_state.include());
				}
				m_state.addSearchOperator(newFilter);
				m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			}
		}

		// Runs in both branches, so a '$' always ends boundary mode and drops any field, even when
		// no operator was built.
		m_state.setField(null);
		m_currentTerms.delete(0, Integer.MAX_VALUE);
		m_state.setLastSpaceIndex(0);
		m_state.setInBoundary(false);
		return currentIndex;
	}

	/**
	 * Words before the '^' are emitted first, with AND if no keyword is pending, and that keyword
	 * is kept for the boundary term that follows.
	 */
	private void processBoundaryBegin(int index) throws ParseException
	{
		if (m_currentTerms.toString().trim().length() > 0) {
			if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
				m_state.setLastOperator(State.OPERATOR_AND);
			}
			int operatorCopy = m_state.getLastOperator();
			m_state.addSearchOperator(m_currentTerms.toString().trim(), index);
			m_state.setLastOperator(operatorCopy);
		}
		m_currentTerms.delete(0, Integer.MAX_VALUE);
		m_state.setLastSpaceIndex(0);
		m_state.setInBoundary(true);
	}

	/**
	 * For "a or title:foo", "a" is emitted with OR and OR is kept; "title" becomes the field; then
	 * "foo" is emitted in that field and joined by OR.
	 */
	private void processField(int index) throws ParseException
	{
		if (m_state.getLastSpaceIndex() > 0) {
			int operatorCopy = m_state.getLastOperator();
			m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex()).trim(), index);
			m_state.setLastOperator(operatorCopy);
		}
		// Takes the last word before the colon as the field name, so earlier words never become
		// part of it.
		m_state.setField(m_currentTerms.substring(m_state.getLastSpaceIndex()).trim());
		m_currentTerms.delete(0, Integer.MAX_VALUE);
		m_state.setLastSpaceIndex(0);
	}

	/**
	 * An opening quote only flips inPhrase. A closing quote emits the phrase, or a start-anchored
	 * BoundaryOperator inside '^', and the flip at the end leaves phrase mode.
	 */
	private int processPhrase(int index)
	{
		int currentIndex = index;
		if (m_state.isInBoundary()) {
			if (m_state.isInPhrase()) {
				// matchEnd is true only when '$' directly follows the closing quote; the phrase is
				// then anchored at both ends.
				boolean matchEnd = true;
				if (currentIndex < m_query.length() - 1) {
					if (m_query.charAt(currentIndex + 1) != '$') {
						matchEnd = false;
					}
				}
				else {
					matchEnd = false;
				}

				if (m_currentTerms.length() > 0) {
					if (matchEnd) {
						// Check for term weight next
						if (currentIndex + 1 < m_query.length() - 1 && m_query.charAt(currentIndex + 2) == '!') {
							currentIndex = m_state.parseTermWeight(currentIndex + 2, m_query);
						}
					}
					else {
						// Check for term weight next
						if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '!') {
							currentIndex = m_state.parseTermWeight(currentIndex + 1, m_query);
						}
					}
					SearchOperator newFilter = null;
					if (m_state.getTermWeight() > 0) {
						newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), true, matchEnd, m_state.include());
					}
					else {
						newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), true, matchEnd, m_state.include());
					}
					m_state.addSearchOperator(newFilter);
					m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
				}

				// The field is dropped even for an empty phrase, so it never carries over to the
				// next item.
				m_state.setField(null);
				m_currentTerms.delete(0, Integer.MAX_VALUE);
				m_state.setLastSpaceIndex(0);
			}
		}
		else {
			if (m_state.isInPhrase()) {
				if (m_currentTerms.toString().trim().length() > 0) {
					// Check for term weight next
					if (currentIndex < m_query.length() - 1 && m_query.charAt(currentIndex + 1) == '!') {
						currentIndex = m_state.parseTermWeight(currentIndex + 1, m_query);
					}

					SearchOperator newFilter = null;
					if (m_state.getTermWeight() > 0) {
						newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), m_state.include());
					}
					else {
						newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.include());
					}
					m_state.addSearchOperator(newFilter);
					m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
				}
				m_state.setField(null);
				m_currentTerms.delete(0, Integer.MAX_VALUE);
				m_state.setLastSpaceIndex(0);
			}
		}

		m_state.setInPhrase(!m_state.isInPhrase());
		return currentIndex;
	}

	/**
	 * The boost belongs to the word being typed. Earlier words are emitted first so they stay
	 * unweighted; the leading space that delete leaves behind is trimmed later.
	 */
	private int processRankBoost(int index) throws ParseException
	{
		int currentIndex = index;
		// Check for last set of terms before this rank-boost term
		if (m_state.getLastSpaceIndex() > 0 && !m_state.isInBoundary()) {
			int operatorCopy = m_state.getLastOperator();
			m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex()).trim(), currentIndex);
			m_currentTerms.delete(0, m_state.getLastSpaceIndex());
			m_state.setLastSpaceIndex(0);
			m_state.setLastOperator(operatorCopy);
		}

		currentIndex = m_state.parseTermWeight(currentIndex, m_query);
		return currentIndex;
	}

	/**
	 * Decides whether a space ends a word, a boundary term or a range value, and whether the word
	 * just finished is one of the keywords and, or, any or andnot, compared without case.
	 */
	private void processWhitespace(int index, char curChar) throws ParseException
	{
		// Inside quotes the space is kept as part of the phrase text.
		if (m_state.isInPhrase()) {
			m_currentTerms.append(curChar);
			m_state.setLastSpaceIndex(m_currentTerms.length());
		}
		else if (m_state.isInBoundary()) {
			// Whitespace ends the current boundary term
			if (m_currentTerms.toString().trim().length() > 0) {
				SearchOperator newFilter = null;
				if (m_state.getTermWeight() > 0) {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), m_state.getTermWeight(), true, false, m_state.include());
				}
				else {
					newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), true, false, m_state.include());
				}
				m_state.addSearchOperator(newFilter);
				m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			}
			m_state.setField(null);
			m_currentTerms.delete(0, Integer.MAX_VALUE);
			m_state.setLastSpaceIndex(0);
			m_state.setInBoundary(false);
		}
		else if (m_state.getRangeOperator() != State.RANGE_OPERATOR_NONE && m_currentTerms.toString().trim().length() > 0) {
			// Whitespace ends the range value; the words after it wait for a keyword, as after a phrase
			m_state.addSearchOperator(m_currentTerms.toString().trim(), index);
			m_state.setLastOperator(State.OPERATOR_NEXT_TERM);
			m_currentTerms.delete(0, Integer.MAX_VALUE);
			m_state.setLastSpaceIndex(0);
		}
		else {
			// A word can be a keyword only once a word break has been seen, or when the first word
			// follows a phrase, boundary or range item.
			if (m_state.getLastSpaceIndex() > 0 || (m_state.getLastOperator() == State.OPERATOR_NEXT_TERM
					&& m_currentTerms.toString().trim().length() > 0)) {
				// Check if setting current operator
				String workingTerms = m_currentTerms.toString().substring(0, m_state.getLastSpaceIndex()).trim();
				String operTest = m_currentTerms.toString().substring(m_state.getLastSpaceIndex()).trim().toLowerCase();
				if ("and".equals(operTest)) {
					// With the same keyword pending, or nothing emitted yet, the keyword folds
					// into the current group. For "foo or bar" the keyword is removed and the
					// whole query becomes one TermsOperator "foo bar" of type 1.
					if (m_state.getLastOperator() == State.OPERATOR_AND || (m_state.getSearchOperator() == null
							&& (m_currentTerms.length() <= 0 || m_state.getLastOperator() == State.OPERATOR_NOT_SET))) {
						// With a weight pending, the words so far are emitted at once so the boost
						// does not spread to later words. For "foo! and bar", "foo" is emitted
						// with weight 150.
						if (m_state.getTermWeight() > 0) {
							if (workingTerms.length() > 0) {
								if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
									m_state.setLastOperator(State.OPERATOR_AND);
								}
								m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
								m_state.addSearchOperator(m_currentTerms.toString().trim(), index);
								m_state.setField(null);
							}
							m_currentTerms.delete(0, Integer.MAX_VALUE);
							m_state.setLastSpaceIndex(0);
						}
						else {
							// Drops the keyword and keeps one separating space, so the group goes
							// on collecting words.
							m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
							m_currentTerms.append(" ");
						}
					}
					else {
						if (workingTerms.length() > 0) {
							m_state.addSearchOperator(workingTerms, index);
							m_state.setField(null);
						}
						m_currentTerms.delete(0, Integer.MAX_VALUE);
						m_state.setLastSpaceIndex(0);
					}
					m_state.setLastOperator(State.OPERATOR_AND);
				}
				else if ("any".equals(operTest) || "or".equals(operTest)) {
					if (m_state.getLastOperator() == State.OPERATOR_OR || (m_state.getSearchOperator() == null
							&& (m_currentTerms.length() <= 0 || m_state.getLastOperator() == State.OPERATOR_NOT_SET))) {
						if (m_state.getTermWeight() > 0) {
							if (m_currentTerms.toString().trim().length() > 0) {
								if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
									m_state.setLastOperator(State.OPERATOR_AND);
								}
								m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
								m_state.addSearchOperator(m_currentTerms.toString().trim(), index);
								m_state.setField(null);
							}
							m_currentTerms.delete(0, Integer.MAX_VALUE);
							m_state.setLastSpaceIndex(0);
						}
						else {
							m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
							m_currentTerms.append(" ");
						}
					}
					else {
						if (workingTerms.length() > 0) {
							m_state.addSearchOperator(workingTerms, index);
							m_state.setField(null);
						}
						m_currentTerms.delete(0, Integer.MAX_VALUE);
						m_state.setLastSpaceIndex(0);
					}
					m_state.setLastOperator(State.OPERATOR_OR);
				}
				else if ("andnot".equals(operTest)) {
					if (m_state.getLastOperator() == State.OPERATOR_ANDNOT || (m_state.getSearchOperator() == null
							&& (m_currentTerms.length() <= 0 || m_state.getLastOperator() == State.OPERATOR_NOT_SET))) {
						if (m_state.getTermWeight() > 0) {
							if (m_currentTerms.toString().trim().length() > 0) {
								if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
									m_state.setLastOperator(State.OPERATOR_AND);
								}
								m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
								m_state.addSearchOperator(m_currentTerms.toString().trim(), index);
								m_state.setField(null);
							}
							m_currentTerms.delete(0, Integer.MAX_VALUE);
							m_state.setLastSpaceIndex(0);
						}
						else {
							// When nothing has been emitted yet, the words before "andnot" are
							// emitted as an AND group, so the next item can be joined with ANDNOT.
							if (m_state.getSearchOperator() == null && workingTerms.length() > 0) {
								m_state.setLastOperator(State.OPERATOR_AND);
								m_state.addSearchOperator(workingTerms, index);
								m_state.setField(null);
								m_currentTerms.delete(0, Integer.MAX_VALUE);
								m_state.setLastSpaceIndex(0);
							}
							else {
								m_currentTerms.delete(m_state.getLastSpaceIndex(), Integer.MAX_VALUE);
								m_currentTerms.append(" ");
							}
						}
					}
					else {
						if (workingTerms.length() > 0) {
							m_state.addSearchOperator(workingTerms, index);
							m_state.setField(null);
						}
						m_currentTerms.delete(0, Integer.MAX_VALUE);
						m_state.setLastSpaceIndex(0);
					}
					m_state.setLastOperator(State.OPERATOR_ANDNOT);
				}
				else if (m_state.getLastOperator() == State.OPERATOR_NOT_SET) {
					if (m_state.getSearchOperator() == null || m_currentTerms.indexOf(" ") == -1) {
						m_state.setLastSpaceIndex(m_currentTerms.length());
						m_currentTerms.append(curChar);
					}
					else {
						throw new ParseException("Missing search operator.", index);
					}
				}
				else if (m_state.getSearchOperator() == null) {
					if (m_state.getLastOperator() != State.OPERATOR_NOT_SET) {
						m_state.setLastSpaceIndex(m_currentTerms.length());
						m_currentTerms.append(curChar);
					}
				}
				else {
					// Something has already been emitted, so where the next word starts is marked
					// and a separating space is added.
					m_state.setLastSpaceIndex(m_currentTerms.length());
					m_currentTerms.append(" ");
				}
			}
			else {
				// First space after a word: its position is recorded. A space is appended only
				// when words are buffered, so leading spaces add nothing.
				m_state.setLastSpaceIndex(m_currentTerms.length());
				if (m_currentTerms.length() > 0) {
					m_currentTerms.append(curChar);
				}
			}
		}
	}

	/**
	 * Entry point: trims the query, parses it once and returns the root operator, or null when no
	 * item was found.
	 */
	static SearchOperator parse(String query, boolean include) throws ParseException
	{
		FastAdvancedQueryLanguageParser parser = new FastAdvancedQueryLanguageParser(query, include);
		return parser.parseQueryString();
	}
}
