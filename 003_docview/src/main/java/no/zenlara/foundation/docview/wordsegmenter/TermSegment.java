package no.zenlara.foundation.docview.wordsegmenter;

/**
 * Represents a term segment. Term segments are searchable, i.e. actual words.
 *
 */
public class TermSegment extends Segment
{
/**
 * Creates a new term segment with the specified content, value, offset and length.
 *
 * @param content The content implied by this segment.
 * @param value The sorting value of this segment.
 * @param offset The offset where this segment starts in the source string.
 * @param length The length of this segment in the source string.
 */
public TermSegment(String content, String value, int offset, int length)
{
  // LatinWordSegmenter passes the matched text as both content and value, so a term's value is its
  // own text.
  super(TERM, content, value, offset, length);
}
}
