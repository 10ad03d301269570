package no.zenlara.foundation.search;

/**
 * Pairs a corrected user search with the refinement producing it.
 */
public interface ISpellCheckSuggestion
{
  /**
  * Get the refinement that will create the corrected search from user search 
  */
  String getSpellCheckRefinement();


  /**
  * Get corrected user search to display on GUI
  */
  SearchOperator getCorrectedUserSearch();
}
