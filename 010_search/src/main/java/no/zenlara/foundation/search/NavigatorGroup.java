/*
 * Adapts one provider modifier to a navigator group, taking the navigator type, field and search
 * helper from the owning Navigator. Bounds are rendered as strings by type: dates in UTC ISO 8601
 * form, doubles and integers by toString, and the terms for other types; the typed getters parse
 * those strings back. getSearchOperator builds the operator that selects the group, and isApplied
 * and isIncluded ask the search helper about that operator. Refinement tokens come from
 * SearchRefinementFactory.
 */
package no.zenlara.foundation.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import no.zenlara.foundation.search.provider.IModifier;

/**
 * Implementation of the {@link INavigatorGroup} interface.
 *
 */
class NavigatorGroup implements INavigatorGroup {
  final static String ISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  /**
   * A new formatter per call, because SimpleDateFormat keeps mutable state and is not thread-safe;
   * the UTC zone matches the literal Z in the pattern, and since the pattern has no milliseconds a
   * formatted and reparsed date keeps whole seconds only.
   */
  static SimpleDateFormat createIso8601Format() {
    final SimpleDateFormat format = new SimpleDateFormat(ISO8601FORMAT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  private final IModifier m_modifier;

  private final Navigator m_navigator;

  public NavigatorGroup(final IModifier modifier,
      final Navigator navigator) {
    m_modifier = modifier;
    m_navigator = navigator;
  }

  public String getDisplayName() {
    return m_modifier.getName();
  }

  public String getNavigatorDisplayName() {
    return m_navigator.getDisplayName();
  }

  public int getDocumentCount() {
    return m_modifier.getCount();
  }

  public double getDocumentRatio() {
    return m_modifier.getDocumentRatio();
  }

  public boolean isApplied()
  {
    ISearchHelper search = m_navigator.getSearch();
    // With no search helper the group counts as not applied; any nonzero helper result means
    // applied.
    int appliedIncluded = search != null ? search.isNavigatorGroupApplied(getSearchOperator()) : 0;
    return appliedIncluded != 0;
  }

  public boolean isIncluded()
  {
    ISearchHelper search = m_navigator.getSearch();
    int appliedIncluded = search != null ? search.isNavigatorGroupApplied(getSearchOperator()) : 0;
    // Only the result 3 counts as included; other nonzero results mean applied but not included.
    return appliedIncluded == 3;
  }

  public int getRangeType() {
    return getRangeType(m_navigator.getType(), m_modifier);
  }

  static int getRangeType(final int type,
      final IModifier modifier) {
    // types 1, 3 and 5 are the date, double and int range navigators
    switch (type) {
      case INavigator.TYPE_DATETIME:
      case INavigator.TYPE_DOUBLE:
      case INavigator.TYPE_INTEGER:
        // A missing minimum is checked first, so a modifier with neither bound reports the low end
        // point; both bounds present gives the middle.
        if (!modifier.hasMinValue()) { return RANGETYPE_LOWENDPOINT; }
        if (!modifier.hasMaxValue()) { return RANGETYPE_HIGHENDPOINT; }
        return RANGETYPE_MIDDLE;
      default:
        return RANGETYPE_NORANGE;
    }
  }

  public String getFieldName() {
    return m_navigator.getFieldName();
  }

  public int getType() {
    return m_navigator.getType();
  }

  public String getMinValue() {
    return getMinValue(m_navigator.getType(), m_modifier);
  }

  static String getMinValue(final int type,
      final IModifier modifier) {
    switch (type) {
    case 1:
      // Absent bounds give null, which the typed getters pass through as null.
      if (!modifier.hasMinValue()) { return null; }
      return createIso8601Format().format(modifier.getMinValueAsDate());
    case 3:
      if (!modifier.hasMinValue()) { return null; }
      return modifier.getMinValueAsDouble().toString();
    case 5:
      if (!modifier.hasMinValue()) { return null; }
      return modifier.getMinValueAsInteger().toString();
    default:
      // Non-range types have no bounds, so min and max both return the modifier's terms.
      return modifier.getTerms();
    }
  }

  public Integer getMinValueAsInteger() throws NumberFormatException {
    final String minValue = getMinValue();
    if (minValue == null) {
      return null;
    } else {
      // Parses the string form, so it suits integer groups; a double group's text such as 1.5
      // throws NumberFormatException.
      return Integer.valueOf(minValue);
    }
  }

  public Double getMinValueAsDouble() throws NumberFormatException {
    final String minValue = getMinValue();
    if (minValue == null) {
      return null;
    } else {
      // Double.valueOf also accepts integer text, e.g. 10 becomes 10.0; date or term text throws.
      return Double.valueOf(minValue);
    }
  }

  public Date getMinValueAsDate() throws ParseException {
    final String minValue = getMinValue();
    if (minValue == null) {
      return null;
    } else {
      // Parsing succeeds only for date groups, whose text came from the same pattern; text of
      // other types throws ParseException.
      return createIso8601Format().parse(minValue);
    }
  }

  public String getMaxValue() {
    return getMaxValue(m_navigator.getType(), m_modifier);
  }

  /**
   * Mirrors getMinValue with the maximum bound.
   */
  static String getMaxValue(final int type,
      final IModifier modifier) {
    switch (type) {
    case 1:
      if (!modifier.hasMaxValue()) { return null; }
      return createIso8601Format().format(modifier.getMaxValueAsDate());
    case 3:
      if (!modifier.hasMaxValue()) { return null; }
      return modifier.getMaxValueAsDouble().toString();
    case 5:
      if (!modifier.hasMaxValue()) { return null; }
      return modifier.getMaxValueAsInteger().toString();
    default:
      return modifier.getTerms();
    }
  }

  public Integer getMaxValueAsInteger() throws NumberFormatException {
    final String maxValue = getMaxValue();
    if (maxValue == null) {
      return null;
    } else {
      return Integer.valueOf(maxValue);
    }
  }

  public Double getMaxValueAsDouble() throws NumberFormatException {
    final String maxValue = getMaxValue();
    if (maxValue == null) {
      return null;
    } else {
      return Double.valueOf(maxValue);
    }
  }

  public Date getMaxValueAsDate() throws ParseException {
    final String maxValue = getMaxValue();
    if (maxValue == null) {
      return null;
    } else {
      return createIso8601Format().parse(maxValue);
    }
  }

  public INavigator getNavigator() {
    return m_navigator;
  }

  public String getApplyNavigatorGroupRefinement(final boolean include) {
    return SearchRefinementFactory.applyNavigatorGroup(include, this).createToken();
  }

  public String getRemoveNavigatorGroupRefinement() {
    return SearchRefinementFactory.removeNavigatorGroup(this).createToken();
  }

  public SearchOperator getSearchOperator() {
    // Dates, doubles and integers become range operators; type 6 builds a term-style operator; any
    // other type gives null.
    switch (getType()) {
    case 1 :
      return createDateRangeFilter(m_modifier);
    case 3 :
      return createDoubleRangeFilter(m_modifier);
    case 5 :
      return createIntRangeFilter(m_modifier);
    case 6 :
      {
        String modifierStringValue = m_modifier.getTerms();

        // A scope takes precedence over boundary and phrase settings: the terms are matched inside
        // the scope, against @attribute when an attribute is set or with a null field otherwise.
        if (m_modifier.getScope() != null)
        {
          String attribute = m_modifier.getAttribute();
          return new ScopeOperator(m_modifier.getField(), m_modifier.getScope(),
              new TermsOperator(attribute == null ? null : "@" + attribute,
                  modifierStringValue, 2, true), false, true);
        }
        else if (m_modifier.boundaryMatchStart())
        {
          // With a start match, the end flag decides between both-ends and start-only boundary
          // matching.
          if (m_modifier.boundaryMatchEnd())
          {
            return new BoundaryOperator(m_modifier.getField(), modifierStringValue, true, true, true);
          }

          return new BoundaryOperator(m_modifier.getField(), modifierStringValue, true, false, true);
        }
        // Without a scope or start match, an end match is tried next, then a phrase, and last a
        // plain terms operator.
        if (m_modifier.boundaryMatchEnd())
        {
          return new BoundaryOperator(m_modifier.getField(), modifierStringValue, false, true, true);
        }
        if (m_modifier.isPhrase()) {
          return new PhraseOperator(m_modifier.getField(), modifierStringValue, true);
        }
        return new TermsOperator(m_modifier.getField(), modifierStringValue, 2, true);
      }
    }

    return null;
  }

  private RangeOperator createDateRangeFilter(final IModifier modifier) {
    Date minValue = null;
    Date maxValue = null;

    // Each bound is read only when present; a missing one stays null and its has-flag passed below
    // is false.
    if (modifier.hasMinValue()) {
      minValue = modifier.getMinValueAsDate();
    }

    if (modifier.hasMaxValue()) {
      maxValue = modifier.getMaxValueAsDate();
    }

    return new RangeOperator(modifier.getField(), minValue,
        modifier.hasMinValue(), modifier.inclusiveMin(), maxValue, modifier
        .hasMaxValue(), modifier.inclusiveMax(), true);
  }

  private RangeOperator createDoubleRangeFilter(final IModifier modifier) {
    // Missing bounds keep 0, which is passed together with a false has-flag.
    double minValue = 0;
    double maxValue = 0;

    if (modifier.hasMinValue()) {
      minValue = modifier.getMinValueAsDouble();
    }

    if (modifier.hasMaxValue()) {
      maxValue = modifier.getMaxValueAsDouble();
    }

    return new RangeOperator(modifier.getField(), minValue, modifier
        .hasMinValue(), modifier.inclusiveMin(), maxValue, modifier
        .hasMaxValue(), modifier.inclusiveMax(), true);
  }

  private RangeOperator createIntRangeFilter(final IModifier modifier) {
    int minValue = 0;
    int maxValue = 0;

    if (modifier.hasMinValue()) {
      minValue = modifier.getMinValueAsInteger();
    }

    if (modifier.hasMaxValue()) {
      maxValue = modifier.getMaxValueAsInteger();
    }

    return new RangeOperator(modifier.getField(), minValue, modifier
        .hasMinValue(), modifier.inclusiveMin(), maxValue, modifier
        .hasMaxValue(), modifier.inclusiveMax(), true);
  }

  IModifier getFastModifier() {
    return m_modifier;
  }
}
