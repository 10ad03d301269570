package no.zenlara.foundation.search;

/**
* The INavigatorInfo interface describes a navigator defined for a search view.
*
* @see INavigator
*/
public interface INavigatorInfo
{
  /*
  ** String navigator
  */
  public static final int TYPE_STRING = 1;

  /*
  ** Numeric navigator
  */
  public static final int TYPE_NUMERIC = 2;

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
  ** Get the Type field for this navigator
  */
  int getType();

  /*
  ** Get the Unit for this navigator
  */
  String getUnit();

  /*
  ** Get resolution for this navigator
  */
  String getResolution();


  /*
  ** Get label format for first label
  */
  String getLabelFormatFirst();

  /*
  ** Get label format for middle labels
  */
  String getLabelFormatMiddle();

  /*
  ** Get label format for last label
  */
  String getLabelFormatLast();
}
