/*
 * Adds a user search operator to SearchBase, kept in m_userSearch. It is serialized as a 0/1
 * presence flag followed by the operator's serialized string. When reading, a 0 flag together with
 * serializer version 1 instead means field-to-terms pairs and a type code, which are rebuilt into
 * an operator tree. A type 1 refinement rewrites the user operator and each system operator; other
 * types are left to SearchBase.
 */
package no.zenlara.foundation.search;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Search extends SearchBase
{
    private SearchOperator m_userSearch = null;

    public Search()
    {
	
    }

    protected Search(Serializer serializer) throws IOException
    {
    	super(serializer);
    	// Runs after super(serializer) has read SearchBase's own data, so this class's data
    	// follows it in the stream.
    	deserialize(serializer);
    }

    protected int getSearchTypeCode()
    {
    	return SEARCHTYPE_SEARCH;
    }

    protected void reset()
    {
    	super.reset();
    }


    protected void serialize(Serializer serializer) throws IOException
    {
    	// This flag is the value deserialize reads first to choose between the operator form and
    	// the version 1 layout.
    	serializer.writeValue((m_userSearch == null ? 0 : 1));
    	if (m_userSearch != null)
    		serializer.writeString(m_userSearch.serialize());
    }

    @SuppressWarnings("unchecked")
	private void deserialize(Serializer serializer) throws IOException
    {
    	boolean useSearchFilter = (serializer.readValue() == 1);
    	// The version 1 layout is a field count, then that many field and terms string pairs, then
    	// one type code that applies to every pair.
    	if (useSearchFilter == false && serializer.getVersion() == 1)
    	{
    		 Map searchTerms = new HashMap();
             int numFields = serializer.readValue();
             for (int i = 0; i < numFields; i++)
             {
                 String field = serializer.readString();
                 // An empty field becomes a null key. A repeated field overwrites the earlier
                 // entry, and entries are later visited in HashMap order.
                 if (field.length() == 0)
                     field = null;
                 String terms = serializer.readString();
                 searchTerms.put(field, terms);
             }
             int type = serializer.readValue();
             
     	    Iterator termsIter = searchTerms.entrySet().iterator();
     	    List filters = new ArrayList();
     	    while (termsIter.hasNext())
     	    {
     	    	Map.Entry curEntry = (Map.Entry)termsIter.next();
     	    	switch (type)
     	    	{
     	    	// Type 3 turns each entry into a PhraseOperator with its field and terms as read,
     	    	// without trimming.
     	    	case 3:
     	    		filters.add(new PhraseOperator(
     	    				(String)curEntry.getKey(),
     	    				(String)curEntry.getValue(),
     	    				true));
     	    		break;
     	    		
     	    	default:
     	    		
     	    		String curFieldName = null;
     	    		if (curEntry.getKey() != null)
    					curFieldName = ((String)curEntry.getKey()).trim();

         	    	String curTerms = ((String)curEntry.getValue()).trim();
         	    	
         	    	// Convert to FQL if contains terms from FQL
         	    	if (curTerms.matches(".*[\"\\^\\$\\+\\-\\(\\)].*"))
         	    	{
         	    		// contains "^" or "$" or native FAST tokens, treat as FQL
    					try
    					{
    						// Terms with any quote, ^, $, +, -, ( or ) character are parsed as a
    						// query, so for example "foo -bar" goes here while "foo bar" becomes a
    						// plain TermsOperator.
    						SearchOperator tempFilter = SearchLanguageConverter.fromFastSimpleQueryLanguage(
    								curTerms,
    								type,
    								true);
    						
    						// A non-empty field name is applied to the parsed operators through
    						// replaceFieldNameInFilters.
    						if (curFieldName != null && curFieldName.length() > 0)
    						{
    							filters.add(
    									SearchLanguageConverter.replaceFieldNameInFilters(tempFilter, curFieldName));
    						}
    						else // no field name
    						{
    							filters.add(tempFilter);
    						}
    						
    					} catch (ParseException pe)
    					{
    						// Parse failures are rethrown unchecked, so a bad stored query stops
    						// deserialization.
    						throw new RuntimeException(
    								"Unable to parse previously serialized search.", pe);
    					}
         	    	}
         	    	else // no FQL tokens, plain terms operator
         	    	{
                     TermsOperator tempFilter = new TermsOperator(
                    		 curFieldName,
                    		 curTerms,
                    		 type,
                    		 true);
                     filters.add(tempFilter);
         	    	}
     	    		break;
     	    	}
     	    }
     	    
     	    // Several operators are combined with a union for type 1 and an intersection for other
     	    // types. A single operator is used as it is, and none gives null.
     	    if (filters.size() > 1)
     	    {
     	    	switch(type)
     	    	{
     	    	case 1:
         	    	m_userSearch = new UnionOperator(filters, true);
     				break;
     				
     			default:
     	        	m_userSearch = new IntersectionOperator(filters, true);
     				break;
     	    	}
     	    } else if (filters.size() == 1)
     	    {
     	    	m_userSearch = (SearchOperator)filters.get(0);    	    	
     	    } else {
     	    	m_userSearch = null;
     	    }
    	} else if (useSearchFilter == true)
    	{
    		m_userSearch = SearchOperator.deserialize(serializer.readString());
    	}
    }
    
    public void setUserSearch(SearchOperator filter)
    {
        m_userSearch = filter;
    }

    public SearchOperator getUserSearch()
    {
        return m_userSearch;
    }
    
    protected void applyRefinement(SearchRefinement refinement)
	{
    	if (refinement.getType() == 1)
    	{
    		// The user search becomes null if the refinement drops it.
    		if (m_userSearch != null)
    			setUserSearch(m_userSearch.applyRefinement(refinement));
    		
    		// Remove every system operator and re-add the refined ones
    		SearchOperator[] systemSearchOperators = getSystemSearchOperators();
    		List newSystemSearchOperators = new ArrayList();
    		int i;
    		for (i = 0; i < systemSearchOperators.length; i++)
    		{
    			// Each operator is removed while still unchanged, since applyRefinement may change
    			// it in place and return the same object. Operators whose refinement returns null
    			// are not added back.
    			removeSystemSearchOperator(systemSearchOperators[i]);
    			SearchOperator changed = systemSearchOperators[i].applyRefinement(refinement);
    			if (changed != null)
    				newSystemSearchOperators.add(changed);
    		}
    		// Refined operators are added back only after every original has been removed.
    		for (i = 0; i < newSystemSearchOperators.size(); i++)
    		{
    			addSystemSearchOperator((SearchOperator)newSystemSearchOperators.get(i));
    		}
    	} else {
    		super.applyRefinement(refinement);
    	}
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines SearchBase's hash with the user search's hash, using 0 when it is null.
		result = prime * result
				+ ((m_userSearch == null) ? 0 : m_userSearch.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class is compared, so an instance of a subclass never equals a plain Search.
		if (getClass() != obj.getClass())
			return false;
		Search other = (Search) obj;
		if (m_userSearch == null) {
			if (other.m_userSearch != null)
				return false;
		} else if (!m_userSearch.equals(other.m_userSearch))
			return false;
		return true;
	}
}
