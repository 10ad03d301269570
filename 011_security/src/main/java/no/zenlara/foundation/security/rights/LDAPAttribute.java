/*
 * Name/value principal for an attribute, with a non-empty name and any value, including null.
 */
package no.zenlara.foundation.security.rights;

public class LDAPAttribute implements IValuePrincipal {
	private String m_name;
	private Object m_value;
	
	public LDAPAttribute(String name, Object value) {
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
	 * The name is lower-cased to agree with the case-insensitive name test in equals; a null value
	 * adds nothing to the hash.
	 */
	public int hashCode() {
		return m_name.toLowerCase().hashCode() ^ ((m_value != null) ? m_value.hashCode() : 0);
	}

	public boolean equals(Object obj) {
		if (obj instanceof LDAPAttribute) {
			LDAPAttribute copy = (LDAPAttribute) obj;

			// When the names are equal ignoring case, a non-null value in obj is compared with
			// equals. When obj's value is null, the result is true only if this value is null too.
			if (copy.getName().compareToIgnoreCase(m_name) == 0) 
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

	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		ret.append(getClass().getName());
		ret.append(": ");
		ret.append(m_name);
		ret.append(" (");
		ret.append((m_value != null) ? m_value.getClass().getName() : "null");
		ret.append(")");
		ret.append("]");
		return ret.toString();
	}
}
