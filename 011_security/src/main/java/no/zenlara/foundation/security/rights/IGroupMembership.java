package no.zenlara.foundation.security.rights;

/**
 * A group membership named by a group name and by the provider it came from.
 */
public interface IGroupMembership {
	/**
	 * Return the name of the group represented by this IGroupMembership
	 * instance.
	 * 
	 * @return As described.
	 */
	String getGroupName();

	/**
	 * Returns the name of the provider from which the IGroupMembership
	 * object originated.
	 * 
	 * @return As described.
	 */
	String getProviderName();
}
