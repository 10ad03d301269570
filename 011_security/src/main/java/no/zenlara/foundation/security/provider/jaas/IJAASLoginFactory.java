/*
 * Declares the factory contract whose one method hands out a login module.
 */
package no.zenlara.foundation.security.provider.jaas;

public interface IJAASLoginFactory 
{
	IJAASLoginModule getLoginContext();
}
