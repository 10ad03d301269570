/*
 * Recognises a control sequence at the start of a buffer, either a page marker "<p>" or an offset
 * marker such as "<o-12>", using a state machine that reads one character at a time. match reports
 * true, false, or indeterminate when the buffer ends before a decision. getLength is valid only
 * after a true result.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

public class ControlSequenceMatcher
{
	/**
	 * Result codes of match; MATCH_INDETERMINATE means a longer buffer could still match, e.g.
	 * "<o12" with no closing '>'.
	 */
	public final static int MATCH_TRUE = 1;
	public final static int MATCH_FALSE = 2;
	public final static int MATCH_INDETERMINATE = 3;

	/**
	 * Both fields are cleared at the start of every match call and set only on MATCH_TRUE, so
	 * getLength reflects the latest call alone.
	 */
	private boolean m_isMatch = false;
	private int m_matchLength = 0;

	private final static int STATE_START = 1;
	private final static int STATE_CONTROL_ID = 2;
	private final static int STATE_FIRST_OFFSET_DIGIT = 3;
	private final static int STATE_SUBSEQUENT_OFFSET_DIGIT = 4;
	private final static int STATE_CLOSE_CHAR = 5;

	private final static char CHAR_GT = '>';
	private final static char CHAR_LT = '<';

	public int match( CharSequence buffer)
	{
		m_isMatch = false;
		m_matchLength = 0;

		int state = STATE_START;
		for( int i = 0; i < buffer.length(); ++i)
		{
			char ch = buffer.charAt(i);
			switch( state)
			{
				case STATE_START:
					if( ch == CHAR_LT)
					{
						state = STATE_CONTROL_ID;
					}
					else
					{
						return MATCH_FALSE;
					}
					break;
				case STATE_CONTROL_ID:
					if( ch == 'o')
					{
						state = STATE_FIRST_OFFSET_DIGIT;
					}
					else if( ch == 'p')
					{
						// There must now be a close char
						state = STATE_CLOSE_CHAR;
					}
					else
					{
						return MATCH_FALSE;
					}
					break;
				case STATE_FIRST_OFFSET_DIGIT:
					// Any number of '-' characters is accepted before the first digit, so "<o--5>"
					// matches, while "<o>" fails because at least one digit is required.
					if( ch == '-')
					{
						// nothing to do
					}
					else if( Character.isDigit( ch))
					{
						state = STATE_SUBSEQUENT_OFFSET_DIGIT;
					}
					else
					{
						return MATCH_FALSE;
					}
					break;
				case STATE_SUBSEQUENT_OFFSET_DIGIT:
					if( Character.isDigit( ch))
					{
						// continue
					}
					else if( ch == CHAR_GT)
					{
						m_isMatch = true;
						// i is the index of the '>', so the length includes it: "<o-12>abc" gives
						// 6, and the trailing "abc" is left unread.
						m_matchLength = i + 1;
						return MATCH_TRUE;
					}
					else
					{
						return MATCH_FALSE;
					}
					break;
				case STATE_CLOSE_CHAR:
					if( ch == CHAR_GT)
					{
						m_isMatch = true;
						m_matchLength = i + 1;
						return MATCH_TRUE;
					}
					else
					{
						return MATCH_FALSE;
					}
				default:
					throw new IllegalStateException( "Invalid state");
			}
		}
		// Also reached for an empty buffer.
		return MATCH_INDETERMINATE;
	}

	public int getLength() throws IllegalStateException
	{
		if( m_isMatch == false)
		{
			throw new IllegalStateException( "No match has occurred.");
		}
		return m_matchLength;
	}
}
