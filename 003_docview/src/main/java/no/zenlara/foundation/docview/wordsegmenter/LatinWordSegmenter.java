package no.zenlara.foundation.docview.wordsegmenter;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A word segmenter for the Latin alphabet and other scripts that separate
 * words with spaces.
 *
 */
public class LatinWordSegmenter implements IWordSegmenter
{
  /**
   * The value given to non-term segments between terms.
   */
  private static final String SPACE = " ";

  /**
   * The pattern that matches terms. We need to match any sequence of
   * one or more alphanumeric characters.
   */
  private static final Pattern PATTERN_TERM = Pattern.compile("[\\p{L}\\p{Digit}]+");

  /**
   * Segments the specified string into word segments.
   *
   * @param aString A string to segment.
   * @return An array of segments representing words (tokens).
   */
  public Segment[] getSegments(String aString)
  {
    int position = 0;
    int length = aString.length();
    Vector v = new Vector();
    String s = null;

    Matcher m = PATTERN_TERM.matcher(aString);
    int start;
    int end;
    // The search restarts at the end of the previous term, so matches never overlap and every
    // character lands in exactly one segment.
    while (m.find(position))
    {
      start = m.start();
      end = m.end();

      // Each gap between terms becomes one non-term whose value is always a single space. For
      // example, "Hi, there" gives "Hi" (0,2), ", " (2,2) and "there" (4,5).
      if (start > position)
      {
        s = aString.subSequence(position, start).toString();
        v.add(new NonTermSegment(s, SPACE, position, s.length()));
      }
      position = end;
      s = m.group();
      v.add(new TermSegment(s, s, start, s.length()));
    }

    // An empty string yields an empty array.
    if (position < length)
    {
      s = aString.substring(position);
      v.add(new NonTermSegment(s, SPACE, position, s.length()));
    }

    return (Segment[])v.toArray(new Segment[0]);
  }
}
