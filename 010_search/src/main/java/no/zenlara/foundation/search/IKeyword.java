package no.zenlara.foundation.search;

/*
** Keyword for a SearchResults.
**
** @see ISearchResults#getKeywords(int,int,int,Comparator)
**/
public interface IKeyword
{
  /*
  ** Get the search term for this keyword
  */
  String getSearchTerm();

  /*
  ** Get the score
  */
  double getScore();

  /*
  ** Check if this Keyword has been applied on parent search
  ** @return True if this Keyword is applied
  */
  boolean isApplied();

  /*
  ** Check if this keyword is included in parent search
  ** @return True if this keyword will be included in search
  */
  boolean isIncluded();

  /*
  ** Create a refinement adder string that adds this Keyword as active filter
  ** @param included Should be this Keyword included as filter?
  ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
  */
  String getApplyKeywordRefinement(boolean included);
}
