/*
 * Rebuilds an applied navigator group from a field query of the form field:value plus a navigator
 * type code, and derives a matching SearchOperator from it. The constructor splits the query and
 * stores the raw value. It then uses the private helpers getRangeType, getMinValue and getMaxValue
 * to read bracketed range text such as [min;max] for the date, double and integer types, or quote
 * and caret prefixes for keywords. The public getters parse the stored text again on every call
 * instead of reading the built filter. Equality accepts instances of this class, compared on their
 * raw text, and NavigatorGroupApplied instances, compared on type, inclusion and filter.
 */
package no.zenlara.foundation.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class NavigatorGroupAppliedSearchVersion1 implements INavigatorGroup {

    private final String        m_field;

    /**
     * Text after the first colon of the field query, kept unparsed; every bound getter, hashCode
     * and equals read it.
     */
    private final String        m_value;

    /**
     * Operator built once in the constructor from the type and value; getSearchOperator and equals
     * against NavigatorGroupApplied use it.
     */
    private final SearchOperator   m_filter;

    private final int           m_type;

    private final boolean       m_included;


    /**
     * Creates an applied navigator group from a version 1 field query.
     * 
     * @param fieldQuery - &lt;field&gt;:&lt;termQuery&gt; or
     *        &lt;field&gt;:&lt;rangeQuery&gt;
     */
    public NavigatorGroupAppliedSearchVersion1(String fieldQuery, int type, boolean included) {
        // format: <fieldname>:<value>, field cannot contain ":".
        int pos = fieldQuery.indexOf(':');
        // A position of -1 means there is no colon and 0 means the field name is empty; both are
        // rejected. Only the first colon splits, so the value may itself contain colons.
        if (pos <= 0) {
            throw new IllegalArgumentException("Expected field query of the form <field>:<value>."
                    + " Got: " + fieldQuery);
        } else {
            // Example: "price:[10;20]" gives field "price" and value "[10;20]".
            m_field = fieldQuery.substring(0, pos);
            m_value = fieldQuery.substring(pos + 1);
        }
        // m_type and m_value must be set before the switch below, because getMinValue and
        // getMaxValue read them while m_filter is still unassigned.
        m_type = type;
        m_included = included;
        // navigator types: 1 = date, 3 = double, 5 = integer, 6 = keyword
        switch (type) {
            case 1:
                SimpleDateFormat dateFormater = NavigatorGroup.createIso8601Format();
                // A date that does not match the ISO 8601 format becomes an IllegalStateException
                // that keeps the ParseException as its cause.
                try {
                    switch (getRangeType(type, m_value)) {
                        case 2:
                            // With no minimum, the lower-bound argument is the current time and
                            // its two following flags are false, while the parsed maximum gets
                            // true flags; the open-maximum case below does the same the other way
                            // round.
                            m_filter = new RangeOperator(m_field, new Date(), false, false, dateFormater.parse(getMaxValue()),
                                    true, true, true);
                            break;
                        case 3:
                            m_filter = new RangeOperator(m_field, dateFormater.parse(getMinValue()), true, true, new Date(),
                                    false, false, true);
                            break;
                        default:
                            m_filter = new RangeOperator(m_field, dateFormater.parse(getMinValue()), true, true, dateFormater
                                    .parse(getMaxValue()), true, true, true);
                            break;
                    }
                } catch (ParseException pe) {
                    IllegalStateException ise = new IllegalStateException("Unable to serialize a date navigator group "
                            + "refinement due to a date parsing error.");
                    ise.initCause(pe);
                    throw ise;
                }
                break;
            case 3:
                switch (getRangeType(type, m_value)) {
                    case 2:
                        // Numeric ranges follow the same pattern: a missing minimum passes 0, and
                        // a missing maximum passes Double.MAX_VALUE or Integer.MAX_VALUE, each
                        // with false flags.
                        m_filter = new RangeOperator(m_field, 0D, false, false, getMaxValueAsDouble(), true, true, true);
                        break;
                    case 3:
                        m_filter = new RangeOperator(m_field, getMinValueAsDouble(), true, true, Double.MAX_VALUE, false,
                                false, true);
                        break;
                    default:
                        m_filter = new RangeOperator(m_field, getMinValueAsDouble(), true, true, getMaxValueAsDouble(), true,
                                true, true);
                        break;
                }
                break;
            case 5:
                switch (getRangeType(type, m_value)) {
                    case 2:
                        // The Integer from getMaxValueAsInteger is unboxed here, so a bound that
                        // is not an integer throws NumberFormatException out of this constructor.
                        m_filter = new RangeOperator(m_field, 0, false, false, getMaxValueAsInteger(), true, true, true);
                        break;
                    case 3:
                        m_filter = new RangeOperator(m_field, getMinValueAsInteger(), true, true, Integer.MAX_VALUE, false,
                                false, true);
                        break;
                    default:
                        m_filter = new RangeOperator(m_field, getMinValueAsInteger(), true, true, getMaxValueAsInteger(),
                                true, true, true);
                        break;
                }
                break;
            case 6:
                // Keyword values choose the operator by prefix. A caret followed by a quote strips
                // two characters from each end and a bare caret strips one; both build a
                // BoundaryOperator.
                if (m_value.startsWith("^\"")) {
                    // we have a boundary operator:
                    m_filter = new BoundaryOperator(m_field, m_value.substring(2, m_value.length() - 2), true, true, included);
                } else if (m_value.startsWith("^")) {
                    // we have a boundary operator:
                    m_filter = new BoundaryOperator(m_field, m_value.substring(1, m_value.length() - 1), true, true, included);
                } else if (m_value.startsWith("\"")) {
                    // A quoted value such as "red car" in quotes becomes a phrase filter on red
                    // car; the PhraseOperator constructor rejects a phrase that still contains a
                    // double quote.
                    m_filter = new PhraseOperator(m_field, m_value.substring(1, m_value.length() - 1), included);
                } else {
                    // Any other keyword value is passed whole to a TermsOperator.
                    m_filter = new TermsOperator(m_field, m_value, 2, included);
                }
                break;
            default:
                // Only the type codes 1, 3, 5 and 6 are accepted.
                throw new IllegalArgumentException("Unknown Navigator type: " + type);
        }
    }

    /**
     * Version 1 queries carry no display names, so both names are empty strings.
     */
    public String getDisplayName() {
        return "";
    }

    public String getNavigatorDisplayName() {
        return "";
    }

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
        return getRangeType(m_type, m_value);
    }

    public String getFieldName() {
        return m_field;
    }

    public int getType() {
        return m_type;
    }

    /**
     * Recomputed from the raw value on each call rather than read from m_filter.
     */
    public String getMinValue() {
        return getMinValue(m_type, m_value);
    }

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

    public Date getMinValueAsDate() throws ParseException {
        String value = getMinValue();
        if (value == null) {
            return null;
        } else {
            return NavigatorGroup.createIso8601Format().parse(value);
        }
    }

    public String getMaxValue() {
        return getMaxValue(m_type, m_value);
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
     * Hashes the raw text, not the filter, so instances built from the same query, type and
     * inclusion hash alike.
     */
    public int hashCode() {
        int prime = 37;
        return m_type ^ m_field.hashCode() ^ m_value.hashCode() ^ (m_included ? prime : 0);
    }

    public boolean equals(Object obj) {
        // Two version 1 groups are equal only when type, inclusion, field and raw value text all
        // match exactly.
        if (obj instanceof NavigatorGroupAppliedSearchVersion1) {
            NavigatorGroupAppliedSearchVersion1 other = (NavigatorGroupAppliedSearchVersion1) obj;
            return m_type == other.m_type && m_included == other.m_included && m_field.equals(other.m_field)
                    && m_value.equals(other.m_value);
        }
        // Against a NavigatorGroupApplied, equality rests on the built filter instead, and display
        // names play no part.
        if (!(obj instanceof NavigatorGroupApplied))
            return false;
        if (m_type != ((NavigatorGroupApplied) obj).getType())
            return false;
        if (m_included != ((NavigatorGroupApplied) obj).isIncluded())
            return false;
        return m_filter.equals(((NavigatorGroupApplied) obj).getSearchOperator());
    }

    /**
     * Get the type of range: 1 = not a range, 2 = no minimum, 3 = no maximum,
     * 4 = both bounds.
     */
    private int getRangeType(int type, String value) {
        // Classifies by bracket text alone. For the three range types, a leading "[;" means no
        // minimum (2), a trailing ";]" or ";>" means no maximum (3) and anything else has both
        // bounds (4); keyword types give 1. For example "[;20]" gives 2, and "[;]" also gives 2
        // because the start is checked first.
        switch (type) {
            case 1:
            case 3:
            case 5:
                if (value.startsWith("[;")) {
                    return 2;
                } else if (value.endsWith(";]") || value.endsWith(";>")) {
                    return 3;
                } else {
                    return 4;
                }
            default:
                return 1;
        }
    }

    /**
     * Get the minimum value.
     */
    private String getMinValue(int type, String value) {
        switch (type) {
            case 1:
            case 3:
            case 5:
                if (value.startsWith("[;")) {
                    return null;
                } else {
                    // Takes the characters between the opening character and the first semicolon,
                    // so "[10;20]" yields "10"; the opening character is skipped whatever it is.
                    return value.substring(1, value.indexOf(';'));
                }
            default:
                // Keyword values serve unchanged as both minimum and maximum.
                return value;
        }
    }

    /**
     * Get the maximum value.
     */
    private String getMaxValue(int type, String value) {
        switch (type) {
            case 1:
            case 3:
            case 5:
                if (value.endsWith(";]") || value.endsWith(";>")) {
                    return null;
                } else {
                    // Takes the text after the first semicolon up to the last character, leaving
                    // that character out, so both "[10;20]" and "[;20]" yield "20".
                    return value.substring(value.indexOf(';') + 1, value.length() - 1);
                }
            default:
                return value;
        }
    }
}
