/*
 * Turns spelling-correction query transformations into a suggestion object. The static factory
 * gathers "original->corrected" pairs into a map and returns null when there are none. The
 * constructor walks a copy of the user search to build one change-term refinement per correction
 * found in each term operator. It then applies those refinements to that copy, which becomes the
 * corrected search. The same refinements also feed the single refinement token handed back to
 * callers.
 */
package no.zenlara.foundation.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.zenlara.foundation.search.provider.IQueryTransformation;
import no.zenlara.foundation.search.provider.IQueryTransformations;

/**
     * Contains a spell check suggestion, and is used for generating new search refinements
     */
final class SpellCheckSuggestion implements ISpellCheckSuggestion {
    private final SearchRefinement[] m_changeTermRefinements;
    private final SearchOperator m_modifiedUserSearch;

    private SpellCheckSuggestion(Map corrections, SearchOperator userSearch){
        List changeTermRefinements = new ArrayList();
        SearchOperator modifiedUserSearch = userSearch.copy();
        // Refinements are collected from the copy before any are applied, so each term lookup sees
        // the original spelling rather than an already corrected one.
        getChangeTermRefinements(changeTermRefinements, corrections, modifiedUserSearch);
        m_changeTermRefinements = new SearchRefinement[changeTermRefinements.size()];
        for (int i = 0; i < m_changeTermRefinements.length; i++){
            m_changeTermRefinements[i] = (SearchRefinement)changeTermRefinements.get(i);
        }

        // The copy is corrected in place, so the caller's userSearch object is not the one passed
        // to applyRefinement.
        m_modifiedUserSearch = applySpellCheckRefinement(m_changeTermRefinements, modifiedUserSearch);
    }

    static SpellCheckSuggestion createSpellCheckSuggestion(IQueryTransformations queryTransformations, SearchOperator userSearch){
        Map corrections = new HashMap();
        Iterator iter = queryTransformations.getSuggestions("SpellingCorrection").iterator();
        while (iter.hasNext()){
            IQueryTransformation suggestion = (IQueryTransformation)iter.next();
            final int idSpellCorrection = 4;
            // Only suggestions whose message ID is 4 are read; the rest of the SpellingCorrection
            // group is ignored.
            if ( suggestion.getMessageID() == idSpellCorrection){
                // the custom text has the form "original->corrected"
                String spellCorrection = suggestion.getCustom();
                int separatorIndex = spellCorrection.indexOf("->");
                if (separatorIndex != -1){
                    // For "teh->the", separatorIndex is 3, so the key is "teh" and the value
                    // starts at index 5, giving "the". If the same original appears twice, the
                    // later put overwrites the earlier one.
                    corrections.put(spellCorrection.substring(0, separatorIndex), spellCorrection.substring(separatorIndex + 2));
                }
            }
        }
        // An empty map yields null, which getSpellCheckSuggestion passes on to its caller
        // unchanged.
        if (corrections.size() > 0){
            return new SpellCheckSuggestion(corrections, userSearch);
        }else{
            return null;
        }
    }

    public String getSpellCheckRefinement(){
        // All change-term refinements are wrapped into one spell-check refinement, so a single
        // token carries every correction.
        return SearchRefinementFactory.spellCheck(getSpellCheckChangeTermRefinements()).createToken();
    }

    public SearchOperator getCorrectedUserSearch(){
        return m_modifiedUserSearch;
    }

    static SearchOperator applySpellCheckRefinement(SearchRefinement[] corrections, SearchOperator userSearch){
        SearchOperator modifiedUserSearch = userSearch;
        // Refinements are applied in array order to the same operator object, which is also the
        // one returned.
        for (int i = 0; i < corrections.length; i++){
            modifiedUserSearch.applyRefinement(corrections[i]);
        }
        return modifiedUserSearch;
    }

    SearchRefinement[] getSpellCheckChangeTermRefinements(){
        return m_changeTermRefinements;
    }

    /**
    * Recursively traverse the operators and add change term refinements
    */
    private void getChangeTermRefinements(List changeTermRefinements, Map corrections, SearchOperator currentOperator){

        // Go through, and apply if actual term.

        if ( currentOperator instanceof GroupingOperator ){
            List innerOperators = ((GroupingOperator)currentOperator).getSearchOperators();
            for (int i = 0; i < innerOperators.size(); i++){
                getChangeTermRefinements(changeTermRefinements, corrections, (SearchOperator)innerOperators.get(i));
            }
        }else if ( currentOperator instanceof AbstractTermOperator ){
            AbstractTermOperator curTerms = (AbstractTermOperator) currentOperator;
            Iterator correctionIter = corrections.entrySet().iterator();
            while(correctionIter.hasNext()){
                Map.Entry correction = (Map.Entry)correctionIter.next();
                // A refinement is added for each correction whose original term occurs in this
                // operator, so a word found in several term operators yields several refinements.
                // Operators of any other type add nothing.
                if ( curTerms.getTermOffset((String) correction.getKey()) != -1){
                    changeTermRefinements.add(SearchRefinementFactory.changeTerm(curTerms, (String) correction.getKey(), (String) correction.getValue()));
                }
            }
        }else if ( currentOperator instanceof ScopeOperator ){
            getChangeTermRefinements(changeTermRefinements, corrections, ((ScopeOperator)currentOperator).getSearchOperator());
        }else if ( currentOperator instanceof NotOperator ){
            getChangeTermRefinements(changeTermRefinements, corrections, ((NotOperator)currentOperator).getSearchOperator());
        }

    }

}
