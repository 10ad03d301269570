/*
 * Declares a search back end. executeSearch takes an identifier, four SearchOperator parts
 * (filter, query, scope and order) and an untyped argument map, and returns an IQueryResult. The
 * other methods describe one named view: its searchable, sort and all fields, its taxonomy field,
 * field type codes and navigator info. supportsScope tells callers whether the provider handles
 * scope.
 */
package no.zenlara.foundation.search.provider;

import java.io.IOException;
import java.util.Map;

import no.zenlara.foundation.search.INavigatorInfo;
import no.zenlara.foundation.search.SearchException;
import no.zenlara.foundation.search.SearchOperator;

public interface ISearchProvider
{
  IQueryResult executeSearch(
    String identifier,
    SearchOperator filter,
    SearchOperator query,
    SearchOperator scope,
    SearchOperator order,
    Map args)
    throws SearchException;

  String[] getSearchViews()
    throws SearchException;

  String[] getSearchableFields(String view)
    throws SearchException, IOException;

  String[] getSortFields(String view)
    throws SearchException, IOException;

  /**
   * This method returns the name of the taxonomy field, or null if the
   * given view is not configured with a taxonomy.
   */
  String getTaxonomyField(String view)
    throws SearchException, IOException;

  String[] getAllFields(String view)
    throws SearchException, IOException;

  /**
   * The field type comes back as an int code, not an object.
   */
  int getFieldType(String view, String field)
    throws SearchException, IOException;

  INavigatorInfo[] getNavigatorInfo(String view)
    throws SearchException, IOException;

  boolean supportsScope();
}
