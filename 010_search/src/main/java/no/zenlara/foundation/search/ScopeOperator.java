/*
 * Holds an optional field, a non-empty list of scope names, a return-scope flag and an optional
 * nested operator, on top of SearchOperator's include flag. The public constructors check the
 * scope names and turn an empty field into null. The package-private constructors rebuild an
 * instance from a Serializer or from another instance. implementerSerialize writes the field, the
 * colon-joined scopes, the flag and the nested operator's serialized string, in that order, and
 * the Serializer constructor reads them back in the same order.
 */
package no.zenlara.foundation.search;

import java.io.IOException;

public class ScopeOperator extends SearchOperator
{
	private String m_field;
	private String[] m_scopes;
	private boolean m_returnScope;
	private SearchOperator m_scopeOperator;
	
	public ScopeOperator(String field, String scope, SearchOperator scopeOperator, boolean include)
	{
		this(field, scope, scopeOperator, false, include);
	}
	
	public ScopeOperator(String field, String scope, SearchOperator scopeOperator, boolean returnScope, boolean include)
	{
		this(field, new String[] { scope }, scopeOperator, returnScope, include);
	}

	public ScopeOperator(String field, String[] scopes, SearchOperator scopeOperator, boolean returnScope, boolean include)
	{
		super(include);
		if (scopes == null || scopes.length == 0)
			throw new IllegalArgumentException("scopes parameter must not be null or empty.");
		for (int i = 0; i < scopes.length; i++)
		{
			String scope = scopes[i];
			if (scope == null || scope.length() == 0)
				throw new IllegalArgumentException("scopes parameter must contain all non-empty strings.");
			
			// A colon is rejected because the scopes are stored as one colon-joined string and
			// split on ':' when read back, so a colon inside a name would come back as extra
			// scopes.
			if (scope.indexOf(':') >= 0)
				throw new IllegalArgumentException(
						"scopes parameter cannot contain a scope with a colon character. "
								+ "Use nested scope operators instead.");
		}
		m_field = field;
		if (m_field != null && m_field.length() == 0)
			m_field = null;
		m_scopes = scopes;
		m_returnScope = returnScope;
		// A nested operator built with include set to false is refused, so any stored nested
		// operator reports isInclude() as true.
		if (scopeOperator != null && scopeOperator.isInclude() == false)
			throw new IllegalArgumentException("ScopeOperator only allows a scopeOperator which includes matching results.");
		m_scopeOperator = scopeOperator;
	}
	
	ScopeOperator(Serializer serializer) throws IOException
	{
		super(serializer);
		m_field = serializer.readString();
		// An absent field is written as an empty string, so an empty string read back means null.
		if (m_field.length() == 0)
			m_field = null;
		String scope = serializer.readString();
		// For example, the stored string "a:b" becomes the array ["a", "b"].
		m_scopes = scope.split(":");
		m_returnScope = serializer.readBoolean();
		String ser = serializer.readString();
		m_scopeOperator = null;
		// An empty string marks that no nested operator was written.
		if (ser.length() > 0)
			m_scopeOperator = SearchOperator.deserialize(ser);
	}
	
	ScopeOperator(ScopeOperator toCopy)
	{
		super(toCopy);
		m_field = toCopy.getField();
		// The scopes array is the same array the source holds, while the nested operator is
		// duplicated through its own copy().
		m_scopes = toCopy.getScopes();
		m_returnScope = toCopy.getReturnScope();
		m_scopeOperator = toCopy.getSearchOperator() != null ? toCopy.getSearchOperator().copy() : null;
	}
	
	public String getField()
	{
		return m_field;
	}
	
	public String getScope()
	{
		// Returns the last scope, so for ["a", "b"] this gives "b".
		return m_scopes[m_scopes.length - 1];		
	}

	public String[] getScopes()
	{
		return m_scopes;
	}
	
	public boolean getReturnScope()
	{
		return m_returnScope;
	}

	public SearchOperator getSearchOperator()
	{
		return m_scopeOperator;
	}

	public SearchOperator copy()
	{
		return new ScopeOperator(this);
	}

	private String getScopeList()
	{
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < m_scopes.length; i++)
		{
			if (i > 0)
				list.append(':');
			list.append(m_scopes[i]);
		}
		return list.toString();
	}
	
	void implementerSerialize(Serializer serializer) throws IOException
	{
		if (m_field != null)
			serializer.writeString(m_field);
		else
			serializer.writeString("");
		serializer.writeString(getScopeList());
		serializer.writeBoolean(m_returnScope);
		if (m_scopeOperator != null)
			serializer.writeString(m_scopeOperator.serialize());
		else
			serializer.writeString("");
	}

	char getImplementerFilterType()
	{
		return 'O';
	}

	/**
	 * Delegates to the nested operator and passes on a null result, which drops this whole
	 * operator. Otherwise it stores the refined nested operator in this instance and returns this
	 * instance, so it changes in place.
	 */
	SearchOperator applyRefinement(SearchRefinement refinement)
	{
		if (m_scopeOperator == null)
			return this;
		SearchOperator changed = m_scopeOperator.applyRefinement(refinement);
		if (changed == null)
			return null;
		m_scopeOperator = changed;
		return this;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ScopeOperator))
			return false;
		
		ScopeOperator filter = (ScopeOperator)obj;
		if (!super.equals(obj))
			return false;
		if (getSearchOperator() != null)
		{
			if (!getSearchOperator().equals(filter.getSearchOperator()))
				return false;
		} else {
			if (filter.getSearchOperator() != null)
				return false;
		}
		if (getField() != null)
		{
			if (!getField().equals(filter.getField()))
				return false;
		} else {
			if (filter.getField() != null)
				return false;
		}
		// Scopes are compared by their joined form, so two separate arrays holding the same names
		// in the same order are equal.
		if (!getScopeList().equals(filter.getScopeList()))
			return false;
		if (getReturnScope() != filter.getReturnScope())
			return false;
		return true;
	}

	public int hashCode()
	{
		int fieldHash = getField() != null ? getField().hashCode() : 0;
		int searchOperatorHash = getSearchOperator() != null ? getSearchOperator().hashCode() : 0;
		
		// The parts are combined with XOR, and the return-scope flag only flips the lowest bit.
		return super.hashCode()
			^ fieldHash
			^ getScopeList().hashCode()
			^ (getReturnScope() ? 1 : 0)
			^ searchOperatorHash;
	}

	public String toString()
	{
		return new StringBuffer()
			.append("ScopeOperator ")
			.append(getField())
			.append(":(scope=\"")
			.append(getScopeList())
			.append("\", returnScope=\"")
			.append(getReturnScope() ? "yes" : "no")
			.append("\"):")
			.append(getSearchOperator() != null
					? new StringBuffer().append("(").append(getSearchOperator().toString()).append(") ").toString() : " ")
			.append(super.toString())
			.toString();
	}
}
