package com.belnoren.security.authorization;

import java.util.List;

/**
 * Base of the BelnoRen LDAP authorities populators: the LDAP user lookup services
 * ask it for the groups (roles) of a user.
 */
public abstract class BelnoRenLdapAuthoritiesPopulator {

	/**
	 * Searches the directory for the roles of the user.
	 * 
	 * @param userDn the DN of the user, if known
	 * @param username the login name of the user
	 * @return the roles found, converted as configured
	 */
	public abstract List<String> searchLdapRoles(String userDn, String username);
}
