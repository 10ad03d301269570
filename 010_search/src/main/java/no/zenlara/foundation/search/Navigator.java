package no.zenlara.foundation.search;

import java.util.Iterator;

/**
 * Implementation of the {@link INavigator} interface.
 * <p>
 *
 */
class Navigator implements INavigator
{
  /**
   * The navigator object.
   */
  private final no.zenlara.foundation.search.provider.INavigator m_navigator;

  /**
   * The search object.
   */
  private final ISearchHelper m_search;

  /**
   * The public constructor.
   *
   * @param navigator the navigator object.
   * @param search the search object.
   */
  public Navigator(final no.zenlara.foundation.search.provider.INavigator navigator,
                   final ISearchHelper search)
  {
    // search may be null; NavigatorGroup treats a null search as "nothing applied".
    m_navigator = navigator;
    m_search = search;
  }

  public String getName()
  {
    return m_navigator.getName();
  }

  public String getDisplayName()
  {
    return m_navigator.getDisplayName();
  }

  public String getFieldName()
  {
    return m_navigator.getFieldName();
  }

  public int getHitCount()
  {
    return m_navigator.getHits();
  }

  public double getScore()
  {
    return m_navigator.getScore();
  }

  public int getType()
  {
    // maps the provider navigator type to this package's navigator type
    if (m_navigator.isType(5)) { return 1; }
    // The checks run in order and the first match wins, so a navigator matching type 5 never
    // reports 3 or 5 from the later checks. Any unmatched type becomes 6.
    if (m_navigator.isType(3)) { return 3; }
    if (m_navigator.isType(2)) { return 5; }

    return 6;
  }

  public String getUnit()
  {
    return m_navigator.getUnit();
  }

  public double getMinValue()
  {
    return m_navigator.getMin();
  }

  public double getMeanValue()
  {
    return m_navigator.getMean();
  }

  public double getMaxValue()
  {
    return m_navigator.getMax();
  }

  public int getGroupCount()
  {
    return m_navigator.modifierCount();
  }

  public Iterator getGroups()
  {
    // Each call returns a new iterator. Passing this lets each group reach this navigator's type
    // and search helper.
    return new NavigatorGroupIterator(m_navigator.modifiers(), this);
  }

  /**
   * This is for internal use only.
   *
   * @return The underlying FAST navigator object.
   */
  no.zenlara.foundation.search.provider.INavigator getFastNavigator()
  {
    return m_navigator;
  }

  /**
   * This is for internal use only.
   *
   * @return The underlying search object.
   */
  public ISearchHelper getSearch()
  {
    return m_search;
  }
}
