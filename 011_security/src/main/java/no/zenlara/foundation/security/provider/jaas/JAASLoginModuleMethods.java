/*
 * Names the login module methods that the wrapper factory and wrapper look up by reflection on the
 * configured class.
 */
package no.zenlara.foundation.security.provider.jaas;

class JAASLoginModuleMethods 
{
	public final static String INIT_METHOD = "initialize";

	public final static String LOGIN_METHOD = "login";

	public final static String COMMIT_METHOD = "commit";

	public final static String ABORT_METHOD = "abort";

	public final static String LOGOUT_METHOD = "logout";
}
