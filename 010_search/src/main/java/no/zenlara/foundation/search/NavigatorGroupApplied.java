/*
 * Presents a filter that has already been applied to a search as a read-only navigator group,
 * deriving the field name and a navigator type from the filter's class. The constructor picks the
 * type once; getRangeType, getMinValue and getMaxValue then branch on that type, reading bounds
 * from a RangeOperator or terms from a terms, phrase or scope filter. Range bounds come back as
 * strings, and the typed getters parse those strings again, using the same ISO 8601 format for
 * dates so values round-trip. Refinement tokens are built by passing this object to
 * SearchRefinementFactory.
 */
package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.Date;

class NavigatorGroupApplied implements INavigatorGroup {

    /**
     * Field name taken from the filter at construction; returned by getFieldName and mixed into
     * hashCode.
     */
    private final String        m_field;

    /**
     * The applied filter: it decides the type in the constructor and supplies every bound or term
     * afterwards.
     */
    private final SearchOperator   m_filter;

    /**
     * Navigator type code chosen in the constructor from the filter's class and, for ranges, from
     * the range's own type.
     */
    private final int           m_type;

    private final boolean       m_included;

    private final String        m_displayName;

    private final String        m_navigatorDisplayName;


    /**
     * Creates an applied navigator group from the given filter.
     * 
     * @param filter - the filter
     * @param included - whether it is an include.
     * @param displayName - the display name
     * @param navigatorDisplayName - the name of the navigator for this kind of
     *        filters.
     */
    public NavigatorGroupApplied(SearchOperator filter, boolean included, String displayName,
            String navigatorDisplayName) {
        m_filter = filter;
        m_included = included;
        // Null names are stored as empty strings, so equals and hashCode can call methods on both
        // names without null checks.
        m_navigatorDisplayName = navigatorDisplayName == null ? "" : navigatorDisplayName;
        m_displayName = displayName == null ? "" : displayName;
        // navigator types: 1 = date, 3 = double, 5 = integer, 6 = keyword
        if (m_filter instanceof TermsOperator) {
            // Terms, phrase and scope filters all map to the keyword type, so their values are
            // later read as terms rather than as bounds.
            m_field = ((TermsOperator) m_filter).getField();
            m_type = 6;
        } else if (m_filter instanceof PhraseOperator) {
            m_field = ((PhraseOperator) m_filter).getField();
            m_type = 6;
        } else if (m_filter instanceof ScopeOperator) {
            m_field = ((ScopeOperator) m_filter).getField();
            m_type = 6;
        } else if (m_filter instanceof RangeOperator) {
            m_field = ((RangeOperator) m_filter).getField();
            // The range's own type code is translated: 2 becomes 5 (integer), 3 stays 3 (double)
            // and 4 becomes 1 (date); for example a RangeOperator whose getType returns 4 gives a
            // date group.
            switch (((RangeOperator) m_filter).getType()) {
                case 2:
                    m_type = 5;
                    break;
                case 3:
                    m_type = 3;
                    break;
                case 4:
                    m_type = 1;
                    break;
                default:
                    // Any other range type has no navigator type, so construction fails rather
                    // than leaving m_type unset.
                    throw new IllegalArgumentException("Unsupported RangeOperator type (" + filter + ").");
            }
        } else {
            // Filters of any other class are rejected here, including a null filter, which fails
            // every instanceof test above.
            throw new IllegalArgumentException("Cannot support " + filter + ".");
        }
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getNavigatorDisplayName() {
        return m_navigatorDisplayName;
    }

    /**
     * An applied group carries no result counts, so this, getDocumentRatio and getNavigator throw
     * instead of returning a value.
     */
    public int getDocumentCount() {
        throw new UnsupportedOperationException("INavigatorGroup objects obtained from "
                + "ISearchResults.getAppliedNavigatorGroups do not support this method.");
    }

    public double getDocumentRatio() {
        throw new UnsupportedOperationException("INavigatorGroup objects obtained from "
                + "ISearchResults.getAppliedNavigatorGroups do not support this method.");
    }

    public boolean isApplied() {
        return true;
    }

    public boolean isIncluded() {
        return m_included;
    }

    public int getRangeType() {
        // range types: 1 = not a range, 2 = no minimum, 3 = no maximum, 4 = both bounds
        switch (m_type) {
            case INavigator.TYPE_DATETIME:
            case INavigator.TYPE_DOUBLE:
            case INavigator.TYPE_INTEGER:
                // These casts require the filter to be a RangeOperator. A missing minimum is
                // checked first, so a range with neither bound is reported as the low-endpoint
                // kind.
                if (!((RangeOperator) m_filter).hasMinValue()) {
                    return RANGETYPE_LOWENDPOINT;
                } else if (!((RangeOperator) m_filter).hasMaxValue()) {
                    return RANGETYPE_HIGHENDPOINT;
                } else {
                    return RANGETYPE_MIDDLE;
                }
            default:
                return RANGETYPE_NORANGE;
        }
    }

    public String getFieldName() {
        return m_field;
    }

    public int getType() {
        return m_type;
    }

    public String getMinValue() {
        switch (m_type) {
            // Type 1 is the date type: the minimum is formatted with a freshly created ISO 8601
            // format on each call, and a missing bound returns null so callers can tell an open
            // range from a value.
            case 1:
                RangeOperator df = (RangeOperator) m_filter;
                if (df.hasMinValue()) {
                    // The format is set to UTC, so the literal 'Z' matches the zone used. Example:
                    // 2005-03-01T12:00:00Z.
                    return NavigatorGroup.createIso8601Format().format(df.getMinValueAsDate());
                } else {
                    return null;
                }
            case 3:
                RangeOperator nf = (RangeOperator) m_filter;
                if (nf.hasMinValue()) {
                    // Double.toString gives forms such as "2.5" or "1.0E10", which Double.valueOf
                    // in getMinValueAsDouble parses back to the same value.
                    return Double.toString(nf.getMinValueAsDouble());
                } else {
                    return null;
                }
            case 5:
                RangeOperator inf = (RangeOperator) m_filter;
                if (inf.hasMinValue()) {
                    return Integer.toString(inf.getMinValueAsInteger());
                } else {
                    return null;
                }
            default:
                // else this is the keyword type, use the terms.
                if (m_filter instanceof PhraseOperator) {
                    // For keyword groups the minimum is the whole terms string of the phrase
                    // filter, or of the operator inside a scope filter. getMaxValue returns the
                    // same string, so both ends are equal.
                    return ((PhraseOperator) m_filter).getTerms();
                } else {
                    if (m_filter instanceof ScopeOperator) {
                        // Reads the terms of the operator held by the scope filter, which this
                        // cast requires to be a TermsOperator.
                        return ((TermsOperator) ((ScopeOperator) m_filter).getSearchOperator()).getTerms();
                    } else {
                        return ((TermsOperator) m_filter).getTerms();
                    }
                }
        }
    }

    /**
     * Parses the string form again and returns null for an open bound. For a keyword group the
     * terms string is parsed, so non-numeric terms raise NumberFormatException.
     */
    public Integer getMinValueAsInteger() throws NumberFormatException {
        String value = getMinValue();
        if (value == null) {
            return null;
        } else {
            return Integer.valueOf(value);
        }
    }

    public Double getMinValueAsDouble() throws NumberFormatException {
        String value = getMinValue();
        if (value == null) {
            return null;
        } else {
            return Double.valueOf(value);
        }
    }

    /**
     * Parses with the same ISO 8601 format that getMinValue formats with, so a string produced
     * there parses back here.
     */
    public Date getMinValueAsDate() throws ParseException {
        String value = getMinValue();
        if (value == null) {
            return null;
        } else {
            return NavigatorGroup.createIso8601Format().parse(value);
        }
    }

    /**
     * Mirrors getMinValue branch for branch, reading the upper bound instead; keyword groups again
     * return their terms.
     */
    public String getMaxValue() {
        switch (m_type) {
            case 1:
                RangeOperator df = (RangeOperator) m_filter;
                if (df.hasMaxValue()) {
                    return NavigatorGroup.createIso8601Format().format(df.getMaxValueAsDate());
                } else {
                    return null;
                }
            case 3:
                RangeOperator nf = (RangeOperator) m_filter;
                if (nf.hasMaxValue()) {
                    return Double.toString(nf.getMaxValueAsDouble());
                } else {
                    return null;
                }
            case 5:
                RangeOperator inf = (RangeOperator) m_filter;
                if (inf.hasMaxValue()) {
                    return Integer.toString(inf.getMaxValueAsInteger());
                } else {
                    return null;
                }
            default:
                // else this is the keyword type, use the terms.
                if (m_filter instanceof PhraseOperator) {
                    return ((PhraseOperator) m_filter).getTerms();
                } else {
                    if (m_filter instanceof ScopeOperator) {
                        return ((TermsOperator) ((ScopeOperator) m_filter).getSearchOperator()).getTerms();
                    } else {
                        return ((TermsOperator) m_filter).getTerms();
                    }
                }
        }
    }

    public Integer getMaxValueAsInteger() throws NumberFormatException {
        String value = getMaxValue();
        if (value == null) {
            return null;
        } else {
            return Integer.valueOf(value);
        }
    }

    public Double getMaxValueAsDouble() throws NumberFormatException {
        String value = getMaxValue();
        if (value == null) {
            return null;
        } else {
            return Double.valueOf(value);
        }
    }

    public Date getMaxValueAsDate() throws ParseException {
        String value = getMaxValue();
        if (value == null) {
            return null;
        } else {
            return NavigatorGroup.createIso8601Format().parse(value);
        }
    }

    public INavigator getNavigator() {
        throw new UnsupportedOperationException("INavigatorGroup objects obtained from "
                + "ISearchResults.getAppliedNavigatorGroups do not support this method.");
    }

    /**
     * Builds an include or exclude refinement naming this group and returns its token; the remove
     * variant below does the same for removal.
     */
    public String getApplyNavigatorGroupRefinement(boolean include) {
        return SearchRefinementFactory.applyNavigatorGroup(include, this).createToken();
    }

    public String getRemoveNavigatorGroupRefinement() {
        return SearchRefinementFactory.removeNavigatorGroup(this).createToken();
    }

    public SearchOperator getSearchOperator() {
        return m_filter;
    }

    /**
     * XORs the type, field, filter and both display names, adding 37 only for included groups; two
     * groups differing only in m_included therefore differ by the bits of 37.
     */
    public int hashCode() {
        int prime = 37;
        return m_type ^ m_field.hashCode() ^ m_filter.hashCode() ^ m_displayName.hashCode()
                ^ m_navigatorDisplayName.hashCode() ^ (m_included ? prime : 0);
    }

    /**
     * Compares inclusion, both display names and the filter; type and field are not compared
     * separately because the constructor derives both from the filter.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof NavigatorGroupApplied))
            return false;
        if (m_included != ((NavigatorGroupApplied) obj).m_included)
            return false;
        if (!m_displayName.equals(((NavigatorGroupApplied) obj).m_displayName))
            return false;
        if (!m_navigatorDisplayName.equals(((NavigatorGroupApplied) obj).m_navigatorDisplayName))
            return false;
        return m_filter.equals(((NavigatorGroupApplied) obj).m_filter);
    }
}
