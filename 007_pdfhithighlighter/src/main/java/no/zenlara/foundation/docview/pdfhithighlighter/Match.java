/*
 * Holds one hit as a zero-based page, a zero-based character offset within that page and a length,
 * all set at construction.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

class Match
{
	protected int m_page; // zero based
	protected int m_offset; // zero based
	protected int m_length;

	public Match( int page, int offset, int length)
	{
		m_page = page;
		m_offset = offset;
		m_length = length;
	}

	public int getPage()
	{
		return m_page;
	}

	public int getOffset()
	{
		return m_offset;
	}

	public int getLength()
	{
		return m_length;
	}
}
