package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;

/**
 * Processors cast every token that is not a PageToken to WordToken.
 */
public interface IOffsetInfoTokenizer
{
	/**
	 * @return null after the last token
	 */
	public OffsetInfoToken getNextToken() throws IOException, OffsetInfoTokenizerException;
}
