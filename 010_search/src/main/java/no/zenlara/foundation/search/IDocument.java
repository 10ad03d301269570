package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

/**
* Search result document. A document is a row in the search result (i.e. a hit).
* @see ISearchResults
**/
public interface IDocument
{
  /*
  ** Get the value of the name field
  **
  ** @return The value of the name field if it exists, null otherwise
  */
  String getName();

  /*
  ** Get the value of the title field
  **
  ** @return The value of the title field if it exists, null otherwise
  */
  String getTitle();

  /*
  ** Get the id of this document
  **
  ** @return The document id
  */
  String getId();

  /*
  ** Get the URI to the document, for use as link.
  **
  ** @return Document uri
  */
  String getUrl();

  /*
  ** Get the rank for this document.
  **
  ** @return The rank for this document
  */
  long getRank();

  /*
  ** Get the size of this document
  **
  ** @return The size as a long
  */
  long getSize();

  /*
  ** Gets the content type of this document
  **
  ** @return The content type as a string
  */
  String getContentType();

  /*
  ** Get the encoding of this document, if any
  **
  ** @return The encoding as a string
  */
  String getEncoding();

  /*
  ** Get the language of this document, if any
  **
  ** @return The language string
  */
  String getLanguage();

  /*
  ** Get the collection of this document
  **
  ** @return The collection of this document
  */
  String getCollection();

  /*
  ** Get the value of a field.
  **
  ** @param field The name of the field to retrieve
  **
  ** @return The field value
  */
  String getFieldValue( String field );

  /*
  ** Get the value of a field as integer, as named by fieldName.
  **
  ** @param fieldName Name of field to get value from
  **
  ** @return The field value as an Integer
  ** @throws NumberFormatException if the string cannot be parsed as an integer
  */
  Integer getFieldValueAsInteger( String fieldName ) throws NumberFormatException;

  /*
  ** Get the value of a field as double, as named by fieldName.
  **
  ** @param fieldName Name of field to get value from
  **
  ** @return The field value as a Double
  ** @throws NumberFormatException if the string cannot be parsed as a double
  */
  Double getFieldValueAsDouble( String fieldName ) throws NumberFormatException;

  /*
  ** Get the value of a field as date, as named by fieldName.
  **
  ** @param fieldName Name of field to get value from
  **
  ** @return The field value as a Date
  ** @exception ParseException if the string cannot be parsed as a date
  */
  Date getFieldValueAsDate( String fieldName ) throws ParseException;

  /*
  ** Get the values of a multivalued field.
  **
  ** @param field The name of the field to retrieve.
  **
  ** @return An array with all values
  */
  String[] getFieldValues( String field );

  /*
  ** Checks if this document contains the specified field
  ** @param field Name of field to check
  ** @return True if the field exists, otherwise false.
  */
  boolean hasField( String field );

  /*
  ** Get the keywords for this document
  */
  Iterator getKeywords();

  /*
  ** Check if the user is authorized for this document
  ** @return True if the document is authorized, otherwise false.
  */
  boolean isAuthorized();

  /*
  ** Check if two documents are the same.
  */
  boolean isSameDocument( IDocument document );

}
