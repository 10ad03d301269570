package no.zenlara.foundation.docview.pdfhithighlighter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import no.zenlara.foundation.docview.wildcardmatcher.WildcardMatcher;

import org.apache.commons.lang.StringUtils;

/**
 * In the query, ';' separates alternative patterns and spaces separate consecutive terms.
 * StringUtils.split drops empty pieces, so "a;;b" gives two patterns.
 */
class Matcher
{
	private final static Pattern STRIP_TRAILING_PUNCTUATION_PATTERN =
		Pattern.compile( "([\\p{Punct}\\p{Space}]*[^\\p{Punct}\\p{Space}]+)+");
	WildcardMatcher[][] m_queryPatterns = null;
	LinkedList m_pendingMatches = new LinkedList(); // items is PendingMatches
	ArrayList m_completedMatches = new ArrayList(); // items is Matches

	public Matcher( String queryString)
	{
		ArrayList queryPatterns = new ArrayList();
		// split the query into the different query Patterns
		String[] queryPatternStrings = StringUtils.split( queryString, ";");
		for( int i = 0; i < queryPatternStrings.length; ++i)
		{
			// the query pattern is wildcard matchers separated by a space
			String queryPatternString = queryPatternStrings[i];
			ArrayList wildcardMatchers = new ArrayList();
			String[] queryTerms = StringUtils.split( queryPatternString, " ");
			if( queryTerms.length == 0)
			{
				continue;
			}
			for( int j = 0; j < queryTerms.length; ++j)
			{
				wildcardMatchers.add( new WildcardMatcher( queryTerms[j]));
			}
			queryPatterns.add( wildcardMatchers.toArray( new WildcardMatcher[0]));
		}
		m_queryPatterns =
			(WildcardMatcher[][]) queryPatterns.toArray( new WildcardMatcher[0][0]);
	}

	/**
	 * Clears the internal data structures so the matcher can be used for a new page.
	 */
	public void reset()
	{
		m_completedMatches.clear();
		m_pendingMatches.clear();
	}

	public void matchWord( WordToken wordToken)
	{
		// Pending matches advance before new ones start, so the word that starts a match is never
		// also taken as its second term.
		ListIterator iter = m_pendingMatches.listIterator();
		while( iter.hasNext())
		{
			PendingMatch pendingMatch = (PendingMatch)iter.next();
			int result = pendingMatch.doMatch( wordToken);
			switch( result)
			{
				case PendingMatch.MATCH_SUCCEEDED: // the pending match is complete
					m_completedMatches.add( pendingMatch);
					iter.remove();
					break;
				case PendingMatch.MATCH_FAILED: // the pending match can no longer complete
					iter.remove();
					break;
			}
		}

		for( int i = 0; i < m_queryPatterns.length; ++i)
		{
			WildcardMatcher matcher = m_queryPatterns[i][0];
			// The first term is compared against the stripped word here, later terms in PendingMatch.
			if( matcher.matches( stripTrailingPunctuation( wordToken.getContent())))
			{
				PendingMatch match = new PendingMatch( m_queryPatterns[i], 1, wordToken);
				if( m_queryPatterns[i].length == 1)
				{
					// only 1 word in the query pattern
					m_completedMatches.add( match);
				}
				else
				{
					m_pendingMatches.add( match);
				}
			}
		}
	}

	/**
	 * Returns the live list, which reset clears, so copy it first if it must be kept.
	 */
	public List getMatches()
	{
		return m_completedMatches;
	}

	/**
	 * Strips the trailing punctuation from a token before the query token is matched
	 * against it, so that e.g. "overflow," matches the query term "overflow".
	 *
	 * If the entire token consists entirely of non alphanumeric characters then it is
	 * not stripped of punctuation.
	 */
	static String stripTrailingPunctuation( String content)
	{
		// Example: "overflow," gives "overflow" and "(foo)" gives "(foo". "..." fails lookingAt
		// and is returned whole.
		java.util.regex.Matcher matcher = STRIP_TRAILING_PUNCTUATION_PATTERN.matcher( content);

		if( matcher.lookingAt())
		{
			return matcher.group();
		}

		return content;
	}
}
