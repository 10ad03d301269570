/*
 * Builds ISearch objects in three ways: empty, rebuilt from a serialized form plus refinement
 * tokens, or combined from several searches with operators. The rebuild overloads funnel into one
 * another: strings become bytes through SearchBase.getSerializationBytes, a single token becomes a
 * one-element array, arrays become lists, and all end in SearchBase.createSearch. Combination
 * calls check their inputs and then build a StackedSearch.
 */
package no.zenlara.foundation.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * <code>SearchFactoryImpl</code> is a class used internally by the search package to create objects that implement the
 * ISearch interface. Clients should not call this class directly but use the more stable SearchFactory methods.
 * <p>
 *
 * @see no.zenlara.foundation.search.ISearchFactory
 */
public class SearchFactoryImpl implements ISearchFactory {
  public ISearch createSearch() {
    return new Search();
  }

  public ISearch createSearch( byte[] serializedSearch ) {
    // The cast to String[] selects the array overload, which then passes a null token collection
    // on rather than an empty list.
    return createSearch( serializedSearch, (String[])null );
  }

  public ISearch createSearch( String serializedSearch ) {
    return createSearch( serializedSearch, (String[])null );
  }

  public ISearch createSearch( byte[] serializedSearch, String refinementToken ) {
    // A single token, even a null one, is wrapped in a one-element array, so the collection passed
    // on is never null here.
    return createSearch( serializedSearch, new String[]{ refinementToken } );
  }

  public ISearch createSearch( String serializedSearch, String refinementToken ) {
    return createSearch( serializedSearch, new String[]{ refinementToken } );
  }

  public ISearch createSearch( byte[] serializedSearch, String[] refinementTokens ) {
    Collection tokens = refinementTokens == null ? null : Arrays.asList( refinementTokens );
    return createSearch( serializedSearch, tokens );
  }

  public ISearch createSearch( String serializedSearch, String[] refinementTokens ) {
    // String input is turned into bytes first so that both input kinds share the byte-array path.
    return createSearch( SearchBase.getSerializationBytes( serializedSearch ), refinementTokens );
  }

  public ISearch createSearch( byte[] serializedSearch, Collection refinementTokens ) {
    return SearchBase.createSearch( serializedSearch, refinementTokens );
  }

  public ISearch createSearch( String serializedSearch, Collection refinementTokens ) {
    return createSearch( SearchBase.getSerializationBytes( serializedSearch ), refinementTokens );
  }

  public ISearch createSearch( ISearch initial, int operator, ISearch other ) {
    // Wraps the one search and one operator in single-element lists so that the general overload
    // does all the checks.
    return createSearch( initial,
                         Arrays.asList( new ISearch[]{ other } ),
                         Arrays.asList( new Integer[]{ new Integer( operator ) } ) );
  }

  public ISearch createSearch( ISearch initial, Collection searches, Collection operators ) {
    // instanceof is false for null, so a null initial search is rejected here as well.
    if( !( initial instanceof SearchBase ) ) {
      throw new IllegalArgumentException( "Argument initial is not one of the Search API implementations of ISearch." );
    }

    // Searches and operators are paired by position, so their counts must match.
    if( searches.size() != operators.size() ) {
      throw new IllegalArgumentException( "Searches and operators collection must have the same number of elements." );
    }

    for( Iterator iter = searches.iterator(); iter.hasNext(); ) {
      Object search = iter.next();
      // A null element fails this test too.
      if( !( search instanceof ISearch ) ) {
        throw new IllegalArgumentException( "Only ISearch objects are allowed in the searches collection." );
      }
      if( !( search instanceof SearchBase ) ) {
        throw new IllegalArgumentException( "The searches collection can only contain Search API implementations of ISearch." );
      }
    }

    for( Iterator iter = operators.iterator(); iter.hasNext(); ) {
      // Only the type of each operator is checked here, not its value.
      if( !( iter.next() instanceof Integer ) ) {
        throw new IllegalArgumentException( "Only Integer objects are allowed in the operators collection." );
      }
    }

    return new StackedSearch( (SearchBase)initial, searches, operators );
  }
}
