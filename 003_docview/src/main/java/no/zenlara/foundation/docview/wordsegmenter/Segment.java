package no.zenlara.foundation.docview.wordsegmenter;

/**
 * Represents a segment of a string.
 *
 */
public class Segment
{
  /**
   * Flag to indicate term-ness.
   */
  public static final int TERM = 0;

  /**
   * Flag to indicate non-term-ness.
   */
  public static final int NONTERM = 1;

  /**
   * The content of the string this segment represents.
   */
  private String m_content = null;

  /**
   * The sort value of this segment.
   */
  private String m_value = null;

  /**
   * The offset in the source string where this segment starts.
   */
  private int m_offset = -1;

  /**
   * The length of this segment in the source string.
   */
  private int m_length = -1;

  /**
   * Flag for indicating whether this is a term or not. Term segments are
   * indexable items wheras non-terms are not searchable.
   */
  private int m_type = -1;


  /**
   * Creates a new segment with the specified type, content, value, offset and length.
   *
   * @param type The type of this segment: 0 == term, 1 == non-term.
   * @param content The content implied by this segment.
   * @param value The sorting value of this segment.
   * @param offset The offset where this segment starts in the source string.
   * @param length The length of this segment in the source string.
   */
  public Segment(int type, String content, String value, int offset, int length)
  {
    // Values are stored as given, with no check. The type should be TERM or NONTERM. The -1 field
    // defaults are always overwritten here, since this is the only constructor.
    m_type = type;
    m_content = content;
    m_value = value;
    m_offset = offset;
    m_length = length;
  }


  /**
   * Returns the content this segment represents.
   * @return The content this segment represents.
   */
  public String getContent()
  {
    return m_content;
  }

  /**
   * Returns the sort value of this segment.
   * @return The sort value of this segment.
   */
  public String getValue()
  {
    // The value may differ from the content; non-terms from LatinWordSegmenter all carry a single
    // space.
    return m_value;
  }

  /**
   * Returns the offset in the source string where this segment starts.
   * @return The offset in the source string where this segment starts.
   */
  public int getOffset()
  {
    // The offset and length count chars of the source string. The segmenter sets the length to the
    // content's length, so the content can be located there again.
    return m_offset;
  }


  /**
   * Returns the length of the segment in the source string.
   * @return The length of the segment in the source string.
   */
  public int getLength()
  {
    return m_length;
  }


  /**
   * Returns the type of this segment: 0 == term, 1 == non-term.
   * @return The type of this segment: 0 == term, 1 == non-term.
   */
  public int getType()
  {
    return m_type;
  }
}
