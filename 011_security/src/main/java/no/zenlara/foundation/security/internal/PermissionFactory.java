package no.zenlara.foundation.security.internal;

import java.io.FilePermission;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.PropertyPermission;

import javax.security.auth.AuthPermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to construct new Permission objects from string values.
 * 
 * AuthPermission, FilePermission, RuntimePermission, PropertyPermission,
 * SecurityPermission and SocketPermission are recognized directly; other
 * types are loaded by class name.
 * 
 * For file permissions, you can use the ${variable} notation to insert the
 * value of system properties into permission objects, and ${/} for the file
 * separator.
 */

public class PermissionFactory {
    /**
     * Marker that opens a ${name} placeholder in file permission names. Its two characters are
     * skipped when the name is cut out.
     */
    private static final String BEGIN_REPLACEMENT = "${";
    private static final String END_REPLACEMENT = "}";
    /**
     * Inside the braces, "/" stands for the file.separator property, so "${/}" becomes "\" on
     * Windows and "/" elsewhere.
     */
    private static final String FILE_SEPARATOR_REPLACEMENT = "/";
    private static final String FILE_SEPARATOR_PROPERTY = "file.separator";
    private static final Log LOGGER = LogFactory.getLog(PermissionFactory.class);

    /**
     * Creates and initializes a new Permission object.
     * 
     * @param type
     *            the type of the permission to create.
     * @param name
     *            the name of the permission to pass to constructor.
     * @param action
     *            the action of the permission to pass to constructor.
     * 
     * @return a new, initialized Permission object, or null if an error
     *         occurred.
     */

    public static Permission createPermission(String type, String name, String action) {
        // Built-in types match in any letter case, by short or fully qualified name. For example,
        // "FILEPERMISSION" and "java.io.FilePermission" both give a FilePermission. A null type
        // throws NullPointerException.
        String normType = type.toLowerCase();

        // Depending on which type of Permission object, we create the different
        // types with the two string values.
        if (normType.equals("authpermission") || normType.equals("javax.security.auth.authpermission")) {
            return new AuthPermission(name, action);
        } else if (normType.equals("filepermission") || normType.equals("java.io.filepermission")) {
            // Check if we should substitute any part of the file name with a
            // system variable.
            int replacementParamIndex = name.indexOf(BEGIN_REPLACEMENT);

            // Names without "${" are used unchanged.
            if (replacementParamIndex != -1) {
                StringBuffer expandedFilename = new StringBuffer();

                // Start probing for replacement parameters
                int startSplit = 0;
                int replacementParamEndIndex;

                // As long as we have more replacements to process, we iterate.
                while (replacementParamIndex != -1) {
                    // Copy string between start split and replacement index to
                    // buffer.
                    expandedFilename.append(name.substring(startSplit, replacementParamIndex));

                    // The closing brace is searched for from the placeholder's start, so the first
                    // "}" after "${" ends it.
                    replacementParamEndIndex = name.indexOf(END_REPLACEMENT, replacementParamIndex);

                    // Check if the parameters is correct.
                    if (replacementParamEndIndex != -1) {
                        // We found the end of the replacement string.
                        String replacementParam = name.substring(replacementParamIndex + 2, replacementParamEndIndex);

                        // Check if this is the standard file.separator property
                        // that we can represent by the '/'.
                        if (replacementParam.equals(FILE_SEPARATOR_REPLACEMENT)) {
                            expandedFilename.append(System.getProperty(FILE_SEPARATOR_PROPERTY));
                        } else {
                            String replacementValue = System.getProperty(replacementParam);

                            // An unset or empty property keeps the placeholder as written. For
                            // example, "${nope}/f" stays "${nope}/f", which makes the unresolved
                            // part visible.
                            if (replacementValue != null && replacementValue.length() > 0) {
                                // Append the actual replacement value.
                                expandedFilename.append(replacementValue);
                            } else {
                                // Just append the ${ and }, so that we see that
                                // there is something wrong.
                                expandedFilename.append(BEGIN_REPLACEMENT);
                                expandedFilename.append(replacementParam);
                                expandedFilename.append(END_REPLACEMENT);
                            }
                        }

                        // Probe for more replacements.
                        startSplit = replacementParamEndIndex + 1;
                        // Scanning resumes just past the "}". For example, with user.home set to
                        // "/h" and a separator of "/", "${user.home}${/}x" becomes "/h/x".
                        replacementParamIndex = name.indexOf(BEGIN_REPLACEMENT, startSplit);
                    } else {
                        // Missing ending in parameter string, copy rest of
                        // string to buffer and flag we won't get more
                        expandedFilename.append(name.substring(replacementParamIndex));
                        // -1 marks that everything has been copied, so no tail is appended below.
                        startSplit = -1;
                        replacementParamIndex = -1;
                    }
                }

                // Append any last string part.
                if (startSplit == 0) {
                    return new FilePermission(name, action);
                } else if (startSplit > 0 && startSplit < name.length()) {
                    expandedFilename.append(name.substring(startSplit));
                }

                return new FilePermission(expandedFilename.toString(), action);
            } else {
                return new FilePermission(name, action);
            }
        } else if (normType.equals("runtimepermission") || normType.equals("java.lang.runtimepermission")) {
            return new RuntimePermission(name, action);
        } else if (normType.equals("propertypermission") || normType.equals("java.util.propertypermission")) {
            return new PropertyPermission(name, action);
        } else if (normType.equals("securitypermission") || normType.equals("java.security.securitypermission")) {
            return new SecurityPermission(name, action);
        } else if (normType.equals("socketpermission") || normType.equals("java.net.socketpermission")) {
            return new SocketPermission(name, action);
        } else {
            // Either a custom permission or invalid permission type.
            try {
                // Load the class that represents the permission.
                Object newPerm = loadClass(type, name, action);

                // Check if it extends the Permission class.
                if (newPerm instanceof Permission) {
                    // It is a valid permission class
                    return (Permission) newPerm;
                }

                LOGGER.warn("Class " + type + "is not of type java.security.Permission.");
            } catch (ClassNotFoundException cnfe) {
                // Log the error.
                LOGGER.warn("Unable to create Permission: " + type, cnfe);
            } catch (InstantiationException ie) {
                // Log the error.
                LOGGER.warn("Unable to instanciate interface or abstract class: " + type, ie);
            } catch (IllegalAccessException iae) {
                // Log the error.
                LOGGER.warn("Unable to call constructor on Permission: " + type, iae);
            } catch (InvocationTargetException ite) {
                // Log the error.
                LOGGER.warn("Unable to initialize Permission: " + type, ite);
            }

            // Every failure on this path gives null. Exceptions from the built-in constructors
            // above are not caught and reach the caller.
            return null;
        }
    }

    /**
     * Handles the loading of a specified Permission object.
     * 
     * The class is loaded through the context class loader of the current
     * thread.
     * 
     * @param className
     *            the class to load.
     * @param name
     *            the String name to send to the constructor of the loaded
     *            class.
     * @param action
     *            the action string to use on the created instance.
     * 
     * @exception ClassNotFoundException
     *                thrown if the specified class is not available or if an
     *                error occurred during load.
     * @exception IllegalAccessException
     *                thrown if no suitable constructor was found or it could
     *                not be called.
     */

    private static Object loadClass(String className, String name, String action)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        // Load the class using the underlying class loader
        Class newClass = Thread.currentThread().getContextClassLoader().loadClass(className);
        // Only public constructors are considered. The preference is (String, String), then
        // (String), then no arguments. The single-string form drops the action, and the
        // no-argument form drops both name and action.
        Constructor[] constructors = newClass.getConstructors();
        int defaultConstructorIndex = -1;
        int twoParamConstructorIndex = -1;
        int singleParamConstructorIndex = -1;

        // Check all constructors and look for a constructor which fits our
        // needs.
        for (int i = 0; i < constructors.length; i++) {
            Class[] paramTypes = constructors[i].getParameterTypes();

            if (paramTypes.length == 0) {
                defaultConstructorIndex = i;
            } else if (paramTypes.length == 1) {
                // The type name is compared ignoring case against "java.lang.string", so only
                // String parameters qualify.
                if (paramTypes[0].getName().equalsIgnoreCase("java.lang.string")) {
                    singleParamConstructorIndex = i;
                }
            } else if (paramTypes.length == 2) {
                if (paramTypes[0].getName().equalsIgnoreCase("java.lang.string")
                        && paramTypes[1].getName().equalsIgnoreCase("java.lang.string")) {
                    twoParamConstructorIndex = i;
                }
            }
        }

        // Check if we found a two string constructor.
        Object newInstance = null;

        // The two-string constructor wins whenever one exists, even if the others are also
        // present.
        if (twoParamConstructorIndex != -1) {
            // Create a the new instance of the class and initialize it using
            // the two string constructor.
            LOGGER.debug("Calling two string constructor on class: " + className);

            Object[] params = new Object[2];
            params[0] = name;
            params[1] = action;

            newInstance = constructors[twoParamConstructorIndex].newInstance(params);
        } else if (singleParamConstructorIndex != -1) {
            // Initilaize using single-param constructor.
            LOGGER.debug("Calling single string constructor on class: " + className);

            Object[] params = new Object[1];
            params[0] = name;

            newInstance = constructors[singleParamConstructorIndex].newInstance(params);
        } else if (defaultConstructorIndex != -1) {
            // Only a default constructor
            LOGGER.debug("Calling no parameter constructor on class: " + className);

            // A null argument array is accepted for a constructor that takes no parameters.
            newInstance = constructors[defaultConstructorIndex].newInstance(null);
        } else {
            // Failed to find a constructor.
            throw new IllegalAccessException("Unable to find a suitable constructor to create an instance"
                    + " of the class \"" + className + "\"");
        }

        return newInstance;
    }
}
