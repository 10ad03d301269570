/*
 * Converts a tree of search operators into a query string in FAST syntax. convertFilter is the
 * entry point: it wraps an excluded operator in "andnot (...)" and hands the rest to
 * convertIncluded, which picks a converter by runtime type. The union, intersection and composite
 * converters call back into convertFilter or convertIncluded for each child, put each non-empty
 * child result in parentheses and skip empty ones. Terms and proximity operators share
 * generateAdvancedFilterQuery, which splits a term string on spaces. Every method is static and no
 * state is kept between calls.
 */
package no.zenlara.foundation.search;

import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 *  FastAdvancedFilterConverter is a utility class containing static methods that are called 
 *  internally by the FastSearchEngine API. The methods can be used 
 *  to convert between Advanced Filters and FAST Strings.
 */
final class FastAdvancedFilterConverter {

  /**
   * Query tokens; the converters surround binary operators with single spaces.
   */
  static final String FIELD_SEPARATOR = ":";  
  static final String OR_OPERATOR = "or";  
  static final String AND_OPERATOR = "and";
  /**
   * Used both as a binary joiner and as a leading prefix for excluded operators.
   */
  static final String NOT_OPERATOR = "andnot";  
  static final String NEAR_OPERATOR = "near";    
  static final String ONEAR_OPERATOR = "onear";
  static final String BEGIN_BOUNDARY = "^";
  static final String END_BOUNDARY = "$";  
  
  /**
   * All members are static, so no instances are made.
   */
  private FastAdvancedFilterConverter() {
  }

  /**
   * converts a filter to a FAST-format query string
   * 
   * @param filter  The filter to convert
   * 
   * @return The FAST formatted query string.
   * 
   * @throws UnsupportedOperationException Thrown unless the supplied filter can be 
   *          converted to a query string with FAST syntax.  
   */  
  public static String convertFilter(SearchOperator filter) {
    // An excluded operator (include false, as a NotOperator of an included one) converts as
    // "andnot (...)"; inside an intersection the intersection writes the "andnot" itself.
    return filter.isInclude() ? convertIncluded(filter)
        : new StringBuffer().append(NOT_OPERATOR).append(" (").append(convertIncluded(filter)).append(")").toString();
  }

  /**
   * The first instanceof test that matches wins, so the order of these branches decides the
   * converter for an operator that fits several of the tested types.
   */
  private static String convertIncluded(SearchOperator filter) {

    if (filter instanceof TermsOperator) {

      return convertSimpleFilter((TermsOperator) filter);

    } else if (filter instanceof BoundaryOperator) {

      return convertBoundaryFilter((BoundaryOperator) filter);

    } else if (filter instanceof ProximityOperator) {

      return convertProximityFilter((ProximityOperator) filter);

    } else if (filter instanceof PhraseOperator) {

      // handle a phrase search
      if (((PhraseOperator) filter).getField() != null
          && ((PhraseOperator) filter).getField().length() > 0) {
        // With a field the result is field:"terms", for example title:"big house"; the terms are
        // inserted verbatim.
        return new StringBuffer()
        .append(((PhraseOperator) filter).getField())
        .append(FIELD_SEPARATOR).append("\"")
        .append(((PhraseOperator) filter).getTerms()).append("\"")
        .toString();
      } else {
        return new StringBuffer()
        .append("\"")
        .append(((PhraseOperator) filter).getTerms()).append("\"")
        .toString();
      }

    } else if (filter instanceof UnionOperator) {

      return convertUnionFilter((UnionOperator) filter);

    } else if (filter instanceof IntersectionOperator) {

      return convertIntersectionFilter((IntersectionOperator) filter);

    } else if (filter instanceof CompositeOperator) {

      return convertCompositeFilter((CompositeOperator) filter);

    } else if (filter instanceof RangeOperator) {

      return convertRangeFilter((RangeOperator) filter);

    } else if (filter instanceof HierarchyOperator) {

      return convertHierarchyFilter((HierarchyOperator) filter);

    } else if (filter instanceof NotOperator) {

      // Only the wrapped operator is converted here; any "andnot" comes from the caller through
      // isInclude.
      return convertIncluded(((NotOperator) filter).getSearchOperator());

    } else if (filter instanceof AdvancedFilter) {
    	
      // An AdvancedFilter already carries a ready query string, which is returned unchanged.
      return ((AdvancedFilter) filter).getSearch();
      
    } else {

      // Reached for any operator type not tested above.
      throw new UnsupportedOperationException(
          "FastAdvancedFilterConverter does not support the "
          + "specified filter: " + filter.toString());

    }
  }

  private static String convertSimpleFilter(TermsOperator filter) {
	  // Type 2 joins the words with "and", type 3 is rejected, and every other type value joins
	  // them with "or".
	  switch (filter.getType()) {
	  case 2:
		  // all terms
		  return generateAdvancedFilterQuery(filter.getField(), filter.getTerms(), AND_OPERATOR);
	  case 3:
		  throw new UnsupportedOperationException("This is no longer available.");
	  default:
		  // any term
		  return generateAdvancedFilterQuery(filter.getField(), filter.getTerms(), OR_OPERATOR);
	  }

  }
  
  /**
   * Each space-separated word becomes field:word, or just word when field is null or empty, and
   * words are joined by " oper ". Example: field "title", terms " a  b", oper "and" gives "title:a
   * and title:b". Runs of spaces yield no empty words, only the space character separates words,
   * and empty or all-space terms give "".
   */
  private static String generateAdvancedFilterQuery(String field, String terms, String oper) {
	  StringBuffer query = new StringBuffer();
	  boolean addField = false;
	  boolean addedFirstTerm = false;
	  if ( field != null && field.length() > 0 ) addField = true;
	  char[] termChars = terms.toCharArray();
	  int termStartIndex = 0;
	  int i=0;
	  // A word is written when the space that ends it is reached; termStartIndex marks where the
	  // current word began.
	  for (i=0; i<termChars.length; i++) {
		  if ( termChars[i] == ' ' ) {
			  if (termStartIndex != i) {
				  if ( addedFirstTerm ) {
					  query.append(' ');
					  query.append(oper);
					  query.append(' ');
				  }
				  if ( addField ) {
					  query.append(field);
					  query.append(FIELD_SEPARATOR);  
				  }
				  // now add the term
				  for (int j=termStartIndex; j<i;j++) {
					  query.append(termChars[j]);
				  }
				  addedFirstTerm = true;
			  }
			  // The next word can start only after this space.
			  termStartIndex = i+1;
		  }
	  }
	  // After the loop i equals the length, so this writes a final word that has no trailing
	  // space.
	  if (termStartIndex != i) {
		  if ( addedFirstTerm ) {
			  query.append(' ');
			  query.append(oper);
			  query.append(' ');
		  }
		  if ( addField ) {
			  query.append(field);
			  query.append(FIELD_SEPARATOR);  
		  }
		  // now add the term
		  for (int j=termStartIndex; j<i;j++) {
			  query.append(termChars[j]);
		  }
	  }
	  return query.toString();
  }
  

  /**
   * Children go through convertFilter, so an excluded child shows up as "andnot (...)" inside the
   * or list. Example: children a and b give "(a) or (b)"; empty child results are skipped so no
   * dangling "or" appears, and if all are empty the result is "".
   */
  private static String convertUnionFilter(UnionOperator filter) {
    StringBuffer query = new StringBuffer();
    boolean first = true;
    Iterator iter = filter.getSearchOperators().iterator();
    while (iter.hasNext()) {
      SearchOperator innerFilter = (SearchOperator) iter.next();
      String search = convertFilter(innerFilter);
      if (search.length() > 0) {
        if (!first) {
          query.append(" ");
          query.append(OR_OPERATOR);
          query.append(" ");
        }
        first = false;
        query.append("(");
        query.append(search);
        query.append(")");
      }
    }
    return query.toString();
  }

  /**
   * Children are converted without their exclusion, and this method writes "and" or "andnot"
   * itself based on each child's isInclude. Example: included a then excluded b gives "(a) andnot
   * (b)"; excluded b first gives "andnot (b) and (a)".
   */
  private static String convertIntersectionFilter(IntersectionOperator filter) {
    StringBuffer query = new StringBuffer();
    boolean first = true;
    Iterator iter = filter.getSearchOperators().iterator();
    while (iter.hasNext()) {
      SearchOperator innerFilter = (SearchOperator) iter.next();
      String search = convertIncluded(innerFilter);
      if (search.length() > 0) {
        String oper = AND_OPERATOR;
        if (!innerFilter.isInclude()) {
          oper = NOT_OPERATOR;
        }
        if (!first) {
          query.append(" ");
          query.append(oper);
          query.append(" ");
        } else if (!innerFilter.isInclude()) {
          query.append(oper);
          query.append(" ");
        }
        first = false;
        query.append("(");
        query.append(search);
        query.append(")");
      }
    }
    return query.toString();
  }

  /**
   * Operator codes index this table: 0 none, 1 and, 2 or, 3 andnot. The code read after a child
   * joins it to the next non-empty child, so children A, B with codes [2] give "(A) or (B)". An
   * empty child still consumes its code, a short code list reuses the last code read, and a code
   * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  private static String convertCompositeFilter(CompositeOperator filter) {
    String[] operators = new String[] {"", " " + AND_OPERATOR + " ",
        " " + OR_OPERATOR + " ", " " + NOT_OPERATOR + " "};
    StringBuffer query = new StringBuffer();
    Iterator filterIter = filter.getSearchOperators().iterator();
    Iterator operatorIter = filter.getOperators().iterator();
    boolean first = true;
    int previousOperator = 0;
    while (filterIter.hasNext()) {
      SearchOperator innerFilter = (SearchOperator) filterIter.next();
      String innerFilterQuery = convertFilter(innerFilter);
      if (innerFilterQuery.length() > 0) {
        if (!first) {
          query.append(operators[previousOperator]);
        }
        query.append("(");
        query.append(innerFilterQuery);
        query.append(")");
        first = false;
      }
      if (operatorIter.hasNext()) {
        // The codes must be Integer objects, or the cast throws ClassCastException.
        previousOperator = ((Integer) operatorIter.next()).intValue();
      }
    }
    return query.toString();
  }

  /**
   * Example: field "title" with both matchStart and matchEnd gives title:^"terms"$; without a
   * field the prefix is left out.
   */
  private static String convertBoundaryFilter(BoundaryOperator filter) {

    StringBuffer query = new StringBuffer();

    if (filter.getField() != null && filter.getField().length() > 0) {

      query.append(filter.getField());
      query.append(FIELD_SEPARATOR);
    }

    if (filter.matchStart()) {
      query.append(BEGIN_BOUNDARY);
    }

    query.append("\"");
    query.append(filter.getTerms());
    query.append("\"");

    if (filter.matchEnd()) {
      query.append(END_BOUNDARY);
    }

    return query.toString();
  }

  private static String convertRangeFilter(RangeOperator filter) {
    // Expression is of type:
    // price:[;20]
    // price:[10;20]
    // price:[10;]
    String min = null;
    String max = null;
    // Type 3 formats bounds as doubles, type 4 as dates in the ISO 8601 format from
    // NavigatorGroup, and any other type as integers; a missing bound stays null.
    switch (filter.getType()) {
    case 3:
      // Floating point
      if (filter.hasMinValue()) {
        min = Double.toString(filter.getMinValueAsDouble());
      }
      if (filter.hasMaxValue()) {
        max = Double.toString(filter.getMaxValueAsDouble());
      }
      break;
    case 4:
      // Date
      SimpleDateFormat dateFormat = NavigatorGroup.createIso8601Format();
      if (filter.hasMinValue()) {
        min = dateFormat.format(filter.getMinValueAsDate());
      }
      if (filter.hasMaxValue()) {
        max = dateFormat.format(filter.getMaxValueAsDate());
      }
      break;
    default:
      // Integer
      if (filter.hasMinValue()) {
        min = Integer.toString(filter.getMinValueAsInteger());
      }
      if (filter.hasMaxValue()) {
        max = Integer.toString(filter.getMaxValueAsInteger());
      }
      break;
    }
    // Do we have x <= y <= z (min <= value <= max)
    if (filter.minValueInclusive() && filter.maxValueInclusive() 
        && filter.hasMinValue() && filter.hasMaxValue()) {
      // Both bounds present and inclusive give a single closed range, for example price:[10;20].
      return new StringBuffer().append(filter.getField()).append(FIELD_SEPARATOR).append("[").append(min)
      .append(";").append(max).append("]").toString();
    }
    // Otherwise, collect tokens

    StringBuffer query = new StringBuffer();
    // Otherwise each present bound is written on its own: an inclusive minimum as price:[10;] and
    // an exclusive one as price:>10.
    if (filter.hasMinValue()) {
      query.append(filter.getField());
      query.append(FIELD_SEPARATOR);      
      // We got min value
      query.append(filter.minValueInclusive() ? 
          (new StringBuffer().append("[").append(min).append(";]").toString()) 
          : (new StringBuffer().append(">").append(min).toString()));
    }
    if (filter.hasMaxValue()) {
      // We got max value
      if (filter.hasMinValue()) {
        // Two separate bounds are joined with "and", for example "price:>10 and price:[;20]"; with
        // no bounds the result is "".
        query.append(" " + AND_OPERATOR + " ");
      }
      query.append(filter.getField());
      query.append(FIELD_SEPARATOR);      
      // An inclusive maximum is written as [;max] and an exclusive one as <max.
      query.append(filter.maxValueInclusive() ? 
          (new StringBuffer().append("[;").append(max).append("]").toString()) 
          : ("<" + max));
    }

    return query.toString();

  };
  
  private static String convertProximityFilter(ProximityOperator filter) {
	  String oper = NEAR_OPERATOR;
	  if ( filter.isOrdered() ) {
		  oper = ONEAR_OPERATOR;
	  }
	  // The operator becomes near/N or onear/N, where N is the number of extra terms allowed.
	  // Example: ordered, N 2, no field, terms "a b" gives "a onear/2 b".
	  oper = new StringBuffer().append(oper).append("/").append(filter.getExtraTermsAllowed()).toString();
	  return generateAdvancedFilterQuery(filter.getField(), filter.getTerms(), oper);
  }

  /**
   * Subtree values come first, then parent values, each as field:value, and all are joined with
   * "or" without parentheses. Example: subtree x and parent y give "sf:x or pf:y", where sf and pf
   * are the two fields; with no values the result is "".
   */
  private static String convertHierarchyFilter(HierarchyOperator filter) {
	    StringBuffer query = new StringBuffer();
	    boolean first = true;

	    Iterator iter = filter.getSubtrees().iterator();
	    while (iter.hasNext()) {
	      String value = (String) iter.next();
	      if (!first) {
	        query.append(" ");
	        query.append(OR_OPERATOR);
	        query.append(" ");
	      }
	      query.append(filter.getSubtreeField());
	      query.append(":");
	      query.append(value);
	      first = false;
	    }
	    Iterator parentIter = filter.getParents().iterator();
	    while (parentIter.hasNext()) {
	      String value = (String) parentIter.next();
	      if (!first) {
	        query.append(" ");
	        query.append(OR_OPERATOR);
	        query.append(" ");
	      }
	      query.append(filter.getParentField());
	      query.append(":");
	      query.append(value);
	      first = false;
	    }
	    return query.toString();
  }
}
