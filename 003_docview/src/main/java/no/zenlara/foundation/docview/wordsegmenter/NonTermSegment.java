package no.zenlara.foundation.docview.wordsegmenter;

/**
 * Represents a non-term segment. Non-term segments are string segments
 * that aren't searchable (eg. punctuation marks and spaces).
 *
 */
public class NonTermSegment extends Segment
{
  /**
   * Creates a new non-term segment with the specified content, value, offset and length.
   *
   * @param content The content implied by this segment.
   * @param value The sorting value of this segment.
   * @param offset The offset where this segment starts in the source string.
   * @param length The length of this segment in the source string.
   */
  public NonTermSegment(String content, String value, int offset, int length)
  {
    // The caller supplies the value. LatinWordSegmenter always passes a single space, so all its
    // non-term gaps share one value.
    super(NONTERM, content, value, offset, length);
  }
}
