/*
 * Builds a java.security.Principal from a class name by reflection, loading the class through the
 * current thread's context class loader. loadClass chooses a public constructor and creates the
 * object. createPrincipal then checks the object's type, and it turns each checked reflection
 * failure into a logged warning and a null return.
 */
package no.zenlara.foundation.security.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates principals by reflection from a class name.
 *
 */
public class PrincipalFactory {

	/** The logging interface */
	private static final Log LOGGER
		= LogFactory.getLog(PrincipalFactory.class);

	 /**
	  * Callers get null instead of one of the checked reflection exceptions, so a missing or
	  * unusable principal class must be handled as a null result.
	  */
	 public static Principal createPrincipal(String type, String name, String qualifier) {
		try {
			//load the class and create new instance
			Object newPerm = loadClass(type, name, qualifier);
			if (newPerm instanceof Principal) {
				return (Principal) newPerm;
			} else {
				LOGGER.warn(new StringBuffer()
					.append("Class ").append(type)
					.append("is not of type java.security.Principal.")
					.toString());
			}
		} catch (ClassNotFoundException cnfe) {
			LOGGER.warn(new StringBuffer()
				.append("Unable to create Permission: ").append(type)
				.toString(),
				cnfe);
		} catch (InstantiationException ie) {
			LOGGER.warn(new StringBuffer()
				.append("Unable to instanciate interface or abstract class: ")
				.append(type)
				.toString(),
				ie);
		} catch (IllegalAccessException iae) {
			LOGGER.warn(new StringBuffer()
				.append("Unable to call constructor on Permission: ")
				.append(type)
				.toString(),
				iae);
		} catch (InvocationTargetException ite) {
			LOGGER.warn(new StringBuffer()
				.append("Unable to initialize Permission: ")
				.append(type)
				.toString(),
				ite);
		}

		return null;
	}

	private static Object loadClass(String className, String name, String qualifier)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException,
		InvocationTargetException {

		Class newClass = Thread.currentThread().getContextClassLoader().loadClass(className);

		//find constructor...
		int defaultConstructorIndex = -1;
		int singleParamConstructorIndex = -1;
		int twoParamConstructorIndex = -1;

		// Only public constructors are considered, and a parameter matches when its type name
		// equals java.lang.String, ignoring case.
		Constructor [] constructors = newClass.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			Class [] paramTypes = constructors[i].getParameterTypes();

			if (paramTypes.length == 0) {
				defaultConstructorIndex = i;
			} else if (paramTypes.length == 1) {
				if (paramTypes[0].getName().compareToIgnoreCase("java.lang.string") == 0) {
					singleParamConstructorIndex = i;
				}
			} else if (paramTypes.length == 2) {
				if (paramTypes[0].getName().compareToIgnoreCase("java.lang.string") == 0 &&
					paramTypes[1].getName().compareToIgnoreCase("java.lang.string") == 0) {
					twoParamConstructorIndex = i;
				}
			}
		}

		Object newInstance = null;
		// The order of preference is two-String, then one-String, then no-argument. If both
		// (String) and (String, String) exist, the object is built as new C(name, qualifier).
		// qualifier is dropped only when there is no two-String constructor, and both values are
		// dropped when only the no-argument one exists.
		if (twoParamConstructorIndex != -1) {
			Object [] params = new Object[2];
			params[0] = name;
			params[1] = qualifier;

			newInstance = constructors[twoParamConstructorIndex].newInstance(params);
		} else if (singleParamConstructorIndex != -1) {
			Object [] params = new Object[1];
			params[0] = name;

			newInstance = constructors[singleParamConstructorIndex].newInstance(params);
		} else if (defaultConstructorIndex != -1) {
			newInstance = constructors[defaultConstructorIndex].newInstance(null);
		} else {
			// This is reported as IllegalAccessException, so createPrincipal logs it with the
			// other constructor-access failures.
			throw new IllegalAccessException(new StringBuffer()
				.append("Unable to find a suitable constructor to create an instance of the class \"")
				.append(className)
				.append("\"").toString());
		}

		return newInstance;
	}
}
