package no.zenlara.foundation.security.provider.jaas;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a helper class, which really just is a wrapper for a java.util.Map. In addition
 * this class will allow the adding of entries.
 * Several of the Map operations only throw UnsupportedOperationException, so be careful with
 * that.
 */
public class JAASLoginModuleWrapperHelper implements Map {
	/**
	 * Backing map, keyed by identity: a subject's equals and hashCode change with its principals
	 * and credentials. Only size, isEmpty, containsKey, get, put, remove, keySet and hashCode reach
	 * it. Every other Map operation throws UnsupportedOperationException.
	 */
	private Map m_subjectMap = new IdentityHashMap();

	public JAASLoginModuleWrapperHelper() {
	}

	public int hashCode() {
		return m_subjectMap.hashCode();
	}

	public int size() {
		return m_subjectMap.size();
	}

	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	public void clear() {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	public boolean isEmpty() {
		return m_subjectMap.isEmpty();
	}

	public boolean containsKey(Object key) {
		return m_subjectMap.containsKey(key);
	}

	public Set entrySet() {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	/**
	 * Always throws, so comparing this map with any object fails instead of returning false.
	 */
	public boolean equals(Object obj) {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	public Collection values() {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	public void putAll(Map map) {
		throw new UnsupportedOperationException("This functionality is not " + "supported.");
	}

	public Object put(Object key, Object value) {
		return m_subjectMap.put(key, value);
	}

	/**
	 * Returns the backing map's live key view, so removing keys through it also removes the
	 * entries here.
	 */
	public Set keySet() {
		return m_subjectMap.keySet();
	}

	public Object get(Object key) {
		return m_subjectMap.get(key);
	}

	public Object remove(Object key) {
		return m_subjectMap.remove(key);
	}
}
