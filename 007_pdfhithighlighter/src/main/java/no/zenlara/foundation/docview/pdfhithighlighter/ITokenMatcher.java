package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * Callers drop the matched prefix from the buffer between calls, because every match starts at
 * index zero.
 */
public interface ITokenMatcher
{
	/**
	 * The interface defines the following return values for the match methods
	 */
	public final static int MATCH_WORD = 1;
	/**
	 * These codes differ from the MATCH_* values in ControlSequenceMatcher, which uses 3 for
	 * indeterminate, so results from the two must not be mixed.
	 */
	public final static int MATCH_PAGE_CONTROL = 2;
	public final static int MATCH_OFFSET_CONTROL = 3;
	public final static int MATCH_WHITESPACE = 4;
	public final static int MATCH_INDETERMINATE = 5;

	/**
	 * The method matches part or all of the supplied buffer to the Token rules.
	 *
	 * Each time the caller calls the method the method starts at the beginning of the
	 * buffer so the caller should remove any part of the buffer that was matched for
	 * the previous call.
	 *
	 * @return MATCH_INDETERMINATE if it runs out of buffer while still matching. Only the next
	 * call with an extended buffer can resolve the match in this situation.
	 */
	public int match( CharSequence buffer);

	/**
	 * In cases where the match is finalised, this method can return the exact sequence appended so far.
	 * The buffer contains the characters leading up to and including the first unexpected
	 * character.
	 *
	 * Only use this if you are sure that the results of the match were finalised
	 */
	public DynamicCharBuffer getRawBuffer();

	/**
	 * This is the same as the raw buffer but is valid XML escaped
	 */
	public DynamicCharBuffer getEscapedBuffer();
}
