package no.zenlara.foundation.search;

/**
 * Implementation of the {@link IKeyword} interface.
 *
 */
class Keyword implements IKeyword
{
  /**
   * The search term.
   */
  private final String m_searchTerm;

  /**
   * The score of the search term.
   */
  private final double m_score;

  /**
   * Whether the keyword is applied.
   */
  private final boolean m_isApplied;

  /**
   * Whether the keyword is selected or excluded.
   */
  private final boolean m_isIncluded;

  /**
   * The public constructor.
   *
   * @param searchTerm
   * @param score
   * @param isApplied
   * @param isIncluded
   */
  public Keyword(final String searchTerm, final double score, final boolean isApplied, final boolean isIncluded)
  {
    m_searchTerm = searchTerm;
    m_score = score;
    m_isApplied = isApplied;
    m_isIncluded = isIncluded;
  }

  public String getSearchTerm()
  {
    return m_searchTerm;
  }

  public double getScore()
  {
    return m_score;
  }

  public boolean isApplied()
  {
    return m_isApplied;
  }

  public boolean isIncluded()
  {
    return m_isIncluded;
  }

  public String getApplyKeywordRefinement(boolean include)
  {
    // The token uses only the search term and the include argument. This keyword's own
    // m_isIncluded and score are ignored here.
    return SearchRefinementFactory.applyKeyword(include, getSearchTerm()).createToken();
  }

  public int hashCode()
  {
    // The score is left out of both hashCode and equals. Keywords that differ only in score are
    // therefore equal.
    final int prime1 = 37;
    final int prime2 = 7789;
    return m_searchTerm.hashCode()
            ^ (m_isApplied ? prime1 : 0)
            ^ (m_isIncluded ? prime2 : 0);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Keyword)) { return false; }

    if (m_isApplied != ((Keyword)obj).m_isApplied) { return false; }
    if (m_isIncluded != ((Keyword)obj).m_isIncluded) { return false; }

    // m_searchTerm must be non-null, because hashCode and equals dereference it.
    return m_searchTerm.equals(((Keyword)obj).m_searchTerm);
  }
}
