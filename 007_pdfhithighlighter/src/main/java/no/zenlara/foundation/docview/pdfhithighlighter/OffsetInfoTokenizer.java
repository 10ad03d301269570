package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

class OffsetInfoTokenizer implements IOffsetInfoTokenizer
{
	private final static int BUFFER_SIZE = 1024;
	private final static int LOW_WATER_MARK = 100;
	private final static char SPACE = ' ';
	private final static char INDEX_TOKEN_START = '<';

	/**
	 * A control sequence is at most 12 chars. With at least LOW_WATER_MARK chars buffered, it is
	 * never cut by the buffer end before EOF.
	 */
	private final static Pattern GENERIC_CONTROL_SEQUENCE = Pattern.compile( "<([^<>]{1,10})>");

	private Reader m_reader = null;
	private int m_page = 0;
	private int m_offset = 0;
	private CharBuffer m_buffer = null;
	private boolean m_isEOF = false;

	public OffsetInfoTokenizer( Reader reader)
	{
		m_reader = reader;
	}

	/**
	 * @return null after the last token
	 */
	public OffsetInfoToken getNextToken() throws IOException, OffsetInfoTokenizerException
	{
		///////////////////////////////////////////////////////////////////////////
		// Initialise, if necessary
		///////////////////////////////////////////////////////////////////////////
		if( m_buffer == null)
		{
			m_buffer = CharBuffer.allocate( BUFFER_SIZE);
			// A zero limit makes the first call refill.
			m_buffer.limit( 0);
			// The following is for safety since the code below makes use of its existence
			if( m_buffer.hasArray() == false)
			{
				throw new OffsetInfoTokenizerException( "The buffer has no backing array");
			}
		}

		while( true)
		{
			///////////////////////////////////////////////////////////////////////////
			// Refill the buffer when fewer than LOW_WATER_MARK chars remain in it.
			///////////////////////////////////////////////////////////////////////////
			if( (m_buffer.remaining() < LOW_WATER_MARK) && (m_isEOF == false))
			{
				//
				// First, compact the buffer - this moves the remaining characters
				// to the start of the buffer and sets the position to just after
				// them
				//
				m_buffer.compact();
				// Example: 40 leftover chars are moved to 0-39, the limit becomes 40, and up to
				// 984 chars are read in after them.
				int charsCarriedOver = m_buffer.position();
				m_buffer.limit( m_buffer.position());
				m_buffer.position( 0);
				char[] backingArray = m_buffer.array();
				int arraySize = m_buffer.capacity() - m_buffer.limit();

				int totalCharsRead = 0;
				// read may return fewer chars than asked, so keep reading until the buffer is full
				// or EOF.
				while( totalCharsRead < arraySize)
				{
					int charsRead = m_reader.read( backingArray, totalCharsRead + charsCarriedOver, arraySize - totalCharsRead);
					if( charsRead == -1)
					{
						m_isEOF = true;
						break;
					}

					// the read goes straight into the backing array, so extend the limit to cover it
					m_buffer.limit( m_buffer.limit() + charsRead);
					totalCharsRead += charsRead;
				}
			}

			// The buffer can only be empty at EOF, since a refill runs whenever fewer than
			// LOW_WATER_MARK chars remain.
			if( m_buffer.hasRemaining() == false)
			{
				return null;
			}

			int mark = m_buffer.position();
			char ch = m_buffer.get();
			if( ch == SPACE)
			{
				++m_offset;
			}
			else if( ch == INDEX_TOKEN_START)
			{
				// record the position to set the buffer position so the slice operation
				// below will return the correct sub buffer
				m_buffer.position( mark);
				java.util.regex.Matcher matcher = GENERIC_CONTROL_SEQUENCE.matcher( m_buffer.slice());
				if( matcher.lookingAt())
				{
					// This section deals with the index control sequences
					// Consume the token
					m_buffer.position( mark + matcher.group( 0).length());
					String control = matcher.group( 1);
					if( control.charAt( 0) == 'p')
					{
						// The page is incremented before the token is built, so words before the
						// first page control are on page 0.
						++m_page;
						m_offset = 0;

						return new PageToken( m_page, matcher.group( 0));
					}
					else if( control.charAt( 0) == 'o')
					{
						// Offset controls shift the running offset by a signed delta and emit no
						// token. Controls with other letters are consumed and ignored.
						int delta = Integer.parseInt( control.substring( 1));
						m_offset += delta;
					}
				}
				else
				{
					// This section deals with literal '<'s in the pages data
					++m_offset;
				}
			}
			else
			{
				// something else: scan to the end of the word
				int remaining = m_buffer.remaining();
				int i = 0;
				for( ; i < remaining; ++i)
				{
					ch = m_buffer.get();
					if( ch == SPACE || ch == INDEX_TOKEN_START)
					{
						// Step back so the next call reads the space or '<' again.
						m_buffer.position( m_buffer.position() - 1);
						break;
					}
				}
				int length = m_buffer.position() - mark;
				int nextPos = m_buffer.position();
				m_buffer.position( mark);
				String word = m_buffer.subSequence( 0, length).toString();
				m_buffer.position( nextPos);
				int offset = m_offset;
				m_offset += length;
				return new WordToken( word, m_page, offset, length);
			}
		}
	}
}
