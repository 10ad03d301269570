package no.zenlara.foundation.docview.wordsegmenter;

/**
 * The word segmenter interface is implemented by language-specific word segmenter
 * algorithms.
 *
 */
public interface IWordSegmenter
{
  /**
   * Segments the specified string into word segments.
   *
   * @param aString A string to segment.
   * @return An array of segments representing words (tokens).
   */
  public abstract Segment[] getSegments(String aString);
}
