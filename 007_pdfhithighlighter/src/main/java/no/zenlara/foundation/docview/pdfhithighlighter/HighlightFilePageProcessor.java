/*
 * Streams a highlight file one block per call. The first call returns the fixed prefix. Each
 * following call returns the "<loc ...>" lines for one page's hits. Once the tokenizer is
 * exhausted or fails, the suffix is returned, and later calls fall to the switch default and
 * return null. A page without hits yields an empty buffer rather than null, so callers must treat
 * only null as the end.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class  HighlightFilePageProcessor extends PageProcessor
{
	private final static Log LOGGER =  LogFactory.getLog( HighlightFilePageProcessor.class);

	private final static String HIGHLIGHT_FILE_PREFIX =
		"<XML>\r\n"
			+ "<Body units=characters>\r\n"
			+ "<Highlight>\r\n";
	private final static String HIGHLIGHT_FILE_SUFFIX =
		"</Highlight>\r\n"
			+ "</Body>\r\n"
			+ "</XML>";

	private final static int STATE_FILE_PREFIX = 1;
	private final static int STATE_FIND_MATCHES = 2;
	private final static int STATE_FILE_EOS = 3;

	private int m_state = 0;

	public HighlightFilePageProcessor( IOffsetInfoTokenizer tokenizer, Matcher matcher)
	{
		super( tokenizer, matcher);
		// Set here because the field's initial 0 would hit the switch default and end the stream
		// immediately.
		m_state = STATE_FILE_PREFIX;
	}

	public CharBuffer processNextBlock()
	{
		CharBuffer charBuffer = null;
		switch( m_state)
		{
			case STATE_FILE_PREFIX:
				m_state = STATE_FIND_MATCHES;
				charBuffer = CharBuffer.wrap( HIGHLIGHT_FILE_PREFIX);
				break;

			case STATE_FIND_MATCHES:
				try
				{
					charBuffer = processPage();
				}
				catch( OffsetInfoTokenizerException e)
				{
					LOGGER.warn( "Unexpected error so Ending the Highlighter File prematurely: "
						+ e.getMessage());
					m_state = STATE_FILE_EOS;
					// The suffix is still emitted on failure, so the output ends with closing tags
					// even when pages are missing.
					charBuffer = CharBuffer.wrap( HIGHLIGHT_FILE_SUFFIX);
				}
				catch( IOException e)
				{
					LOGGER.warn( "Unexpected error so Ending the Highlighter File prematurely: "
						+ e.getMessage());
					m_state = STATE_FILE_EOS;
					charBuffer = CharBuffer.wrap( HIGHLIGHT_FILE_SUFFIX);
				}
				break;

			default:
		}

		return charBuffer;
	}

	CharBuffer processPage() throws OffsetInfoTokenizerException, IOException
	{
		// Clearing the matcher per page keeps earlier pages' hits out of this page's list. It also
		// drops pending multi-word matches, so a phrase split across a page break is not reported.
		m_matcher.reset();
		OffsetInfoToken token = m_tokenizer.getNextToken();
		if( token == null)
		{
			// This is EOF
			m_state = STATE_FILE_EOS;
			// Only a page that starts with no tokens at all reaches EOF here. The last page with
			// content returns its hits first, and the next call lands here.
			return CharBuffer.wrap( HIGHLIGHT_FILE_SUFFIX);
		}

		while( token != null)
		{
			if( token instanceof PageToken)
			{
				// The PageToken is consumed and discarded; the next call starts reading the
				// following page.
				break;
			}
			else if( token instanceof WordToken)
			{
				m_matcher.matchWord( (WordToken)token);
			}

			token = m_tokenizer.getNextToken();
		}

		// extract the matches for this page
		StringBuffer buffer = new StringBuffer();
		List matches = m_matcher.getMatches();
		ListIterator iter = matches.listIterator();
		while( iter.hasNext())
		{
			Match match = (Match)iter.next();
			// Unlike the page-number processors, pg stays zero-based, e.g. "<loc pg=0 pos=12
			// len=5>", with pos in the tokenizer's offset units.
			buffer.append( "<loc pg=" + match.getPage() + " pos=" + match.getOffset() + " len=" + match.getLength() + ">\r\n" );
		}

		return CharBuffer.wrap( buffer.toString());
	}
}
