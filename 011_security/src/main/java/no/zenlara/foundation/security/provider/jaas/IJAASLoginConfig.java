/*
 * Declares an interface with no members, so it adds a type but no behavior.
 */
package no.zenlara.foundation.security.provider.jaas;

public interface IJAASLoginConfig 
{
}
