/*
 * Adds JAAS-derived principals to a subject's principal set. Once a Map has been set and
 * afterPropertiesSet has run, addPrincipals looks the subject up in that map. When the subject
 * maps to a JAASLoginModuleWrapper, it copies the principals of the wrapped JAAS Subject, plus a
 * JAASSubjectPrincipal for that Subject, into the caller's set.
 */
package no.zenlara.foundation.security.provider.jaas;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import no.zenlara.foundation.security.internal.JAASSubjectPrincipal;
import no.zenlara.foundation.security.provider.IPrincipalDecorator;
import no.zenlara.foundation.security.provider.ISubject;

import org.springframework.beans.factory.InitializingBean;

public class JAASLoginModuleWrapperPrincipalDecorator 
	implements IPrincipalDecorator, InitializingBean {
	private Map m_subjectMap;
	/**
	 * Set only by afterPropertiesSet; addPrincipals refuses to run while this is false.
	 */
	private boolean m_initialized = false;

	public JAASLoginModuleWrapperPrincipalDecorator() {
	}

	public void setSubjectMap(Map subjectMap) {
		m_subjectMap = subjectMap;
	}

	public void afterPropertiesSet() throws IllegalStateException {
		if (m_subjectMap == null) {
			m_initialized = false;
			throw new IllegalStateException("You must specify subjectMap.");
		}

		m_initialized = true;
	}

	/**
	 * Fills the caller's set in place and always returns null. A subject absent from the map, or
	 * mapped to any other type, leaves the set unchanged.
	 */
	public Date addPrincipals(ISubject subject, Set principals) {
		if (!m_initialized) 
			throw new IllegalStateException("You must call afterPropertiesSet " + "first.");

		if (m_subjectMap.containsKey(subject)) {
			Object obj = m_subjectMap.get(subject);

			if (obj instanceof JAASLoginModuleWrapper) {
				JAASLoginModuleWrapper lm = (JAASLoginModuleWrapper) obj;

				// Copy the principals of the wrapped JAAS Subject.
				Subject jaasSubject = lm.getJAASSubject();
				Iterator prinIter = jaasSubject.getPrincipals().iterator();

				while (prinIter.hasNext()) 
					principals.add(prinIter.next());

				// Also add the JAAS Subject itself, wrapped as a principal.
				principals.add(new JAASSubjectPrincipal(
					lm.getJAASProviderClassName(), lm.getJAASSubject()));
			}
		}

		return null;
	}
}
