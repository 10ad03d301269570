package no.zenlara.foundation.search.provider;

import java.util.Date;

/**
 * Modifiers in FAST WST databases always also remembers their containing navigator. Besides the most common
 * ones, which have a direct map to SearchOperators (String, range, etc.) there are two exotics: custom and distance.
 * <p/>
 * Beware that Modifiers might be detached from their container Navigator if and when they become invalid due to reloads
 * of the model in use by the search - cachers of Modifiers should use isDetached() to make sure any cached Modifiers
 * are usable.
 */
public interface IModifier {
    INavigator getNavigator();

    String getField();

    String getScope();

    String getAttribute();

    String getName();

    int getCount();

    double getDocumentRatio();

    /**
     * Pairs with isDetached; as the type comment says, cached modifiers should be checked with
     * isDetached before use.
     */
    IModifier detach();

    boolean isDetached();

    boolean isType(int type);

    String getTerms();

    /**
     * Range bounds are boxed. hasMinValue and hasMaxValue tell whether a bound exists, and
     * inclusiveMin and inclusiveMax tell whether the bound itself lies in the range.
     */
    Date getMinValueAsDate();

    Date getMaxValueAsDate();

    Integer getMinValueAsInteger();

    Integer getMaxValueAsInteger();

    Double getMinValueAsDouble();

    Double getMaxValueAsDouble();

    boolean inclusiveMin();

    boolean inclusiveMax();

    boolean hasMinValue();

    boolean hasMaxValue();

    boolean boundaryMatchStart();

    boolean boundaryMatchEnd();

    boolean isPhrase();
}
