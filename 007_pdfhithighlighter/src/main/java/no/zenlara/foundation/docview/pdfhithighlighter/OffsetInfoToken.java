/*
 * Base for tokens that carry their source text. equals compares only the content string, so tokens
 * of different subclasses or positions with equal text count as equal.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

abstract class OffsetInfoToken
{
	final String m_content;

	public OffsetInfoToken( CharSequence content)
	{
		m_content = content.toString();
	}

	public String getContent()
	{
		return m_content;
	}

	public boolean equals( Object obj)
	{
		if( obj instanceof OffsetInfoToken)
		{
			final OffsetInfoToken token = (OffsetInfoToken)obj;
			return m_content.equals( token.m_content);
		}
		return false;
	}

	/**
	 * Requires the subclass to override Object.toString()
	 */
	public abstract String toString();
}
