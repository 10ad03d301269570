/*
 * Produces at most one block: the 1-based number of the first page with a query hit. Words are fed
 * to the matcher until a PageToken closes the page. If the page has hits, the number is returned;
 * otherwise the matcher is reset for the next page. After a result or the end of input, every
 * later call returns null.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FirstHitPageProcessor extends PageProcessor
{
	private static final Log LOGGER = LogFactory.getLog( FirstHitPageProcessor.class);

	private final static int STATE_PROCESSING = 1;
	private final static int STATE_EOS = 2;

	int m_state = STATE_PROCESSING;

	public FirstHitPageProcessor( IOffsetInfoTokenizer tokenizer, Matcher matcher)
	{
		super( tokenizer, matcher);
	}

	public CharBuffer processNextBlock()
	{
		if( m_state == STATE_EOS)
		{
			return null;
		}

		try
		{
			OffsetInfoToken token = m_tokenizer.getNextToken();
			while( token != null)
			{
				if( token instanceof PageToken)
				{
					List matches = m_matcher.getMatches();
					if( matches.size() > 0)
					{
						m_state = STATE_EOS;
						// Match pages are zero-based, so page 0 is reported as "1".
						int page = ((Match)matches.get( 0)).getPage() + 1;
						return CharBuffer.wrap( Integer.toString( page));
					}
					else
					{
						m_matcher.reset();
					}
				}
				else
				{
					m_matcher.matchWord( (WordToken)token);
				}
				token = m_tokenizer.getNextToken();
			}

			// Covers a hit on the last page, which has no PageToken after it to trigger the check
			// inside the loop.
			List matches = m_matcher.getMatches();
			if( matches.size() > 0)
			{
				m_state = STATE_EOS;
				int page = ((Match)matches.get( 0)).getPage() + 1;
				return CharBuffer.wrap( Integer.toString( page));
			}
		}
		catch( IOException e)
		{
			// log the error
			LOGGER.warn( e.getMessage());
			// Errors are only logged, so a caller sees the same null as a document without hits.
			return null;
		}
		catch( OffsetInfoTokenizerException e)
		{
			// log the error
			LOGGER.warn( e.getMessage());
			return null;
		}

		m_state = STATE_EOS;
		return null;
	};
}
