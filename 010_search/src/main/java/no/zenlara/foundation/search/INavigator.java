package no.zenlara.foundation.search;

import java.util.Iterator;

/**
* Navigator, used in document navigation for a document collection.
*
* For taxonomy-fields, the Cluster structure should be used.
*
* @see ICluster
* @see INavigatorInfo
* @see ISearchResults#getDefaultCluster
**/
public interface INavigator {

    /** 
    * Navigator type datetime
    */
    public static final int TYPE_DATETIME = 1;

    /** 
    * Navigator type number, as double
    */
    public static final int TYPE_DOUBLE = 3;

    /** 
    * Navigator type number, as integer
    */
    public static final int TYPE_INTEGER = 5;

    /** 
    * Navigator type string
    */
    public static final int TYPE_STRING = 6;


    /*
    ** Get the Name field for this navigator
    */
    String getName();

    /*
    ** Get the DisplayName field for this navigator
    */
    String getDisplayName();

    /*
    ** Get the FieldName field for this navigator
    */
    String getFieldName();

    /*
    ** Get the total number of hits for this navigator
    */
    int getHitCount();

    /*
    ** Get the score for this navigator
    */
    double getScore();

    /*
    ** Get the type for this navigator
    */
    int getType();

    /*
    ** Get the unit for this navigator
    */
    String getUnit();

    /*
    ** Get the min value for this navigator
    */
    double getMinValue();

    /*
    ** Get the mean value for this navigator
    */
    double getMeanValue();

    /*
    ** Get the max value for this navigator
    */
    double getMaxValue();

    /*
    ** Get the number of groups for this navigator
    */
    int getGroupCount();

    /*
    ** Get an iterator of INavigatorGroups for this
    ** Navigator.
    */
    Iterator getGroups();
}
