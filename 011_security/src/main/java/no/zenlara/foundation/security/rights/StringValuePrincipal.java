/*
 * Principal pairing a non-empty name with a String value that may be null.
 */
package no.zenlara.foundation.security.rights;

public class StringValuePrincipal implements IValuePrincipal {
	private String m_name;
	private String m_value;
	
	public StringValuePrincipal(String name, String value) {
		if (name == null) 
			throw new NullPointerException("The name parameter cannot be null.");

		if (name.length() == 0) 
			throw new IllegalArgumentException("The name parameter cannot be empty.");

		m_name = name;
		m_value = value;
	}

	public Object getValue() {
		return m_value;
	}

	/**
	 * Equal objects have identical names, so lower-casing the name here keeps equal objects'
	 * hashes equal while letting names that differ only in case share a hash.
	 */
	public int hashCode() {
		return m_name.toLowerCase().hashCode() ^ ((m_value != null) ? m_value.hashCode() : 0);
	}

	public boolean equals(Object obj) {
		if (obj instanceof StringValuePrincipal) {
			StringValuePrincipal copy = (StringValuePrincipal) obj;

			// Names must match exactly, unlike LDAPAttribute; values are compared with equals, and
			// two null values count as equal.
			if (copy.getName().equals(m_name)) 
				if (copy.getValue() != null) 
					return copy.getValue().equals(m_value);
			else if (m_value == null) 
				return true;
		}

		return false;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Renders as [class name: name=value], printing null for a missing value.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		ret.append(getClass().getName());
		ret.append(": ");
		ret.append(m_name);
		ret.append("=");
		ret.append(m_value);
		ret.append("");
		ret.append("]");
		return ret.toString();
	}
}
