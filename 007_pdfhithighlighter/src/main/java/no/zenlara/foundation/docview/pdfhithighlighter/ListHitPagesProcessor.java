/*
 * Lists the 1-based numbers of pages that contain hits, one page per call. Each call resumes the
 * tokenizer where the previous call stopped, and pages without hits are skipped by resetting the
 * matcher. Pages closed by a PageToken are returned as "n;", and a hit on the final page is
 * returned without the ';'. I/O and tokenizer errors are logged and rethrown unchecked.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ListHitPagesProcessor extends PageProcessor
{
	private static final Log LOGGER = LogFactory.getLog( ListHitPagesProcessor.class);

	private final static int STATE_EOS = 2;

	int m_state = 0;

	public ListHitPagesProcessor( IOffsetInfoTokenizer tokenizer, Matcher matcher)
	{
		super( tokenizer, matcher);
	}

	public CharBuffer processNextBlock()
	{
		if( m_state == STATE_EOS)
		{
			return null;
		}

		// Needed because the previous call returned right after a page with hits without
		// resetting.
		m_matcher.reset();
		try
		{
			OffsetInfoToken token = m_tokenizer.getNextToken();
			while( token != null)
			{
				if( token instanceof PageToken)
				{
					List matches = m_matcher.getMatches();
					if( !matches.isEmpty())
					{
						int pageNum = ((Match)matches.get( 0)).getPage() + 1;
						// A hit on zero-based page 2 yields "3;".
						String page = Integer.toString(pageNum)+';';
						return CharBuffer.wrap( page);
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

			List matches = m_matcher.getMatches();
			if( matches.size() > 0)
			{
				int page = ((Match)matches.get( 0)).getPage() + 1;
				// No state change here: the next call finds no tokens, gets no matches and ends
				// the stream with null.
				return CharBuffer.wrap( Integer.toString( page));
			}
		}
		catch( IOException e)
		{
			// log the error
			LOGGER.warn( e.getMessage());
			throw new RuntimeException( e);
		}
		catch( OffsetInfoTokenizerException e)
		{
			// log the error
			LOGGER.warn( e.getMessage());
			throw new RuntimeException( e);
		}

		m_state = STATE_EOS;
		return null;
	}
}
