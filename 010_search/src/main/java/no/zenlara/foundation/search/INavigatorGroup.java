package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.Date;

/**
* The INavigatorGroup represents a group (value or range) within a navigator.
*
* The range of a group can be accessed by:
*
*   navigatorGroup.getFieldName();
*   navigatorGroup.getType();
*   navigatorGroup.getMinValueAs<Type>();
*   navigatorGroup.getMaxValueAs<Type>();
*/


public interface INavigatorGroup
{

    /* No range.
    */
    public static final int RANGETYPE_NORANGE = 1;

    /* Low endpoint.
    */
    public static final int RANGETYPE_LOWENDPOINT = 2;

    /* Middle range.
    */
    public static final int RANGETYPE_MIDDLE = 4;

    /* High endpoint
    */
    public static final int RANGETYPE_HIGHENDPOINT = 3;



    /*
    ** Get the display name for this navigator group
    */
    String getDisplayName();

    /*
    ** Get the navigator DisplayName for this navigator group
    */
    String getNavigatorDisplayName();

    /*
    ** Get the number of documents for this navigator group
    ** @return The number of documents in the navigation step
    */
    int getDocumentCount();

    /*
    ** Get normalized number of documents (related to total number
    ** of documents in search result)
    */
    double getDocumentRatio();

    /*
    ** Check if this navigatorgroup has been applied on parent search
    ** @return True if this navigatorgroup is applied
    */
    boolean isApplied();

    /*
    ** Check if this navigatorgroup is included in parent search
    ** @return True if this navigatorgroup will be included in search
    */
    boolean isIncluded();

    /*
    ** Returns the type of range.
    ** @see INavigatorGroup#RANGETYPE_NORANGE
    ** @see INavigatorGroup#RANGETYPE_LOWENDPOINT
    ** @see INavigatorGroup#RANGETYPE_MIDDLE
    ** @see INavigatorGroup#RANGETYPE_HIGHENDPOINT
    */
    int getRangeType();

    /*
    ** Get the FieldName field for this navigatorgroup
    */
    String getFieldName();


    /*
    ** Get the Type field for this navigator group
    */
    int getType();

    /*
    ** Get the min value
    ** @return A string representation of the minimum value, depends on type
    */
    String getMinValue();

    /*
    ** Get the minimum value as integer (for numeric navigators)
    ** @return An integer representation of the minimum value
    ** @throws NumberFormatException If cannot parse value as int
    */
    public Integer getMinValueAsInteger() throws NumberFormatException;

    /*
    ** Get the minimum value as double (for numeric navigators)
    ** @return A double representation of the minimum value
    ** @throws NumberFormatException If cannot parse value as double
    */
    public Double getMinValueAsDouble() throws NumberFormatException;

    /*
    ** Get the minimum value as date (for date/time navigators)
    ** @return A Date representation of the minimum value
    ** @throws ParseException If cannot parse value as date
    */
    public Date getMinValueAsDate() throws ParseException;


    /*
    ** Get the max value
    ** @return A string representation of the maximum value, depends on type
    */
    String getMaxValue();

    /*
    ** Get the maximum value as integer (for numeric navigators)
    ** @return An integer representation of the maximum value
    ** @throws NumberFormatException If cannot parse value as int
    */
    public Integer getMaxValueAsInteger() throws NumberFormatException;

    /*
    ** Get the maximum value as double (for numeric navigators)
    ** @return A double representation of the maximum value
    ** @throws NumberFormatException If cannot parse value as double
    */
    public Double getMaxValueAsDouble() throws NumberFormatException;

    /*
    ** Get the maximum value as date (for date/time navigators)
    ** @return A Date representation of the maximum value
    ** @throws ParseException If cannot parse value as date
    */
    public Date getMaxValueAsDate() throws ParseException;


    /*
    ** Get the INavigator for this INavigatorGroup
    */
    INavigator getNavigator();

    /*
    ** Create a refinement adder string that adds this INavigatorGroup as active filter
    ** @param included Should be this INavigatorGroup included as filter?
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getApplyNavigatorGroupRefinement(boolean included);


    /*
    ** Create a refinement adder string that removes this INavigatorGroup from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getRemoveNavigatorGroupRefinement();

    /**
    * Returns the search operator associated with this NavigatorGroup.
    * @return The search operator for this group.
    */
    public SearchOperator getSearchOperator();

}
