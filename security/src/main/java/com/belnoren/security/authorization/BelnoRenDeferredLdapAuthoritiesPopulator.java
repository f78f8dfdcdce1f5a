/*
 * Builds the Spring Security authorities for a user who has authenticated against LDAP.
 * getGrantedAuthorities may first swap the login name for a value of a configured attribute on the
 * user's entry. getLdapAuthorities then collects group names from the entry's own attributes or,
 * if there are none, from a group search under each configured base. Search results are prefixed
 * and upper-cased as configured, and a match with a deferred group replaces the whole list with
 * the user's authorities from a database-backed UserDetailsService. A default group is appended
 * when the result is empty or maps to no application permissions.
 */
package com.belnoren.security.authorization;

import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.SecurityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class BelnoRenDeferredLdapAuthoritiesPopulator extends BelnoRenLdapAuthoritiesPopulator implements
		LdapAuthoritiesPopulator {
	private static final Log logger = LogFactory.getLog(BelnoRenDeferredLdapAuthoritiesPopulator.class);

	/**
	 * Source of the read-only contexts for the group search; when null, getLdapAuthorities never
	 * searches and relies on the user's entry alone.
	 */
	private DefaultSpringSecurityContextSource contextSource;

	/**
	 * One set of controls reused by every call to searchLdapRoles, which resets its scope and
	 * returned attributes each time.
	 */
	private SearchControls searchControls = new SearchControls();

	/**
	 * Maps group names to application permissions in getDefaultAuthority; when null, that check is
	 * skipped and the default group is added only to an empty list.
	 */
	@Autowired
	private	SecurityService securityService;

	protected UserDetailsService daoUserDetailsService;
	/**
	 * Bases to search under, split from a '/'-separated setting; null turns the group search off,
	 * and a single '' means one search from the context source's base.
	 */
	private String[] groupSearchBases;
	/**
	 * Attribute names split from a ','-separated setting; they are read from the user's entry and
	 * are also the attributes the group search returns.
	 */
	private String[] groupAttributes;
	/**
	 * Group names that hand role lookup to daoUserDetailsService; they are compared
	 * case-insensitively with the converted search results.
	 */
	private String[] deferredLdapGroups;
	/**
	 * Filter for the group search, where {0} is replaced by the username and {1} by the user's DN.
	 */
	private String groupSearchFilter;
	private String rolePrefix;
	private String defaultUserGroup;
	/**
	 * Attribute of the user's entry whose first value replaces the login name in
	 * getGrantedAuthorities.
	 */
	private String alternateUserNameAttribute;

	private boolean searchSubtree = true;
	private boolean convertToUpperCase = false;
	/**
	 * When false, the user's entry is not read for group attributes and roles come only from the
	 * search.
	 */
	private boolean checkUserProfileForGroup = true;

	public Collection<GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
		logger.debug("Attempting to load LDAP Authorities for user[" + username + "]");

		// Only the first value is used, so values [a1, a2] give a1; a missing or empty attribute
		// leaves the login name unchanged.
		if (alternateUserNameAttribute != null) {
			String[] values = userData.getStringAttributes(alternateUserNameAttribute);
			if (values != null && values.length > 0) {
				logger.debug("Alternate Username Attribute[" + alternateUserNameAttribute
						+ "] Values = " + Arrays.asList(values));
				String alternateUserName = values[0];
			    if (alternateUserName != null) {
			    	logger.debug("Converted LDAP Username from [" + username + "] to ["
			    			+ alternateUserName + "]");
			    	username = alternateUserName;
			    }
			}
		}

		return getLdapAuthorities(userData, username);
	}

	/**
	 * Roles read from the user's own entry are used as they are: the prefix, upper-casing and
	 * deferred-group check happen only in searchLdapRoles, which runs only when the entry yields
	 * no roles and a context source is set.
	 */
	@SuppressWarnings("unchecked")
	public List<GrantedAuthority> getLdapAuthorities(DirContextOperations userData, String username) {
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		List<String> roles = new ArrayList<String>();

		if (checkUserProfileForGroup) {
			// groupAttributes must be set whenever this branch runs, since it is iterated
			// directly.
			for (String groupRoleAttribute : groupAttributes) {
				String[] values = userData.getStringAttributes(groupRoleAttribute);
				if (values != null && values.length > 0) {
					logger.debug("Group Role Attribute[" + groupRoleAttribute + "] Values = "
							+ Arrays.asList(values));
					roles.addAll(Arrays.asList(values));
				}
			}
		} else {
			logger.debug("Skipping check of LDAP user profile for group attribute(s)");
		}

		// The entry's full DN is passed so the filter can match group members by DN through {1}.
		if (roles.size() == 0 && contextSource != null) {
			roles = searchLdapRoles(userData.getNameInNamespace(), username);
		}

		for (String role : roles) {
			authorities.add(new GrantedAuthorityImpl(role));
		}

		// Checked after all roles are in place, so the default group is judged against the final
		// list and is added at most once.
		GrantedAuthority defaultAuthority = getDefaultAuthority(authorities);
		if (defaultAuthority != null) {
			authorities.add(defaultAuthority);
		}

		return authorities;
	}

	/**
	 * Runs one search per base and pools every value of every returned attribute from every
	 * matching entry, keeping duplicates across bases and attributes. A NamingException on one
	 * base is printed and the loop moves on to the next base, keeping the roles already found.
	 */
	@SuppressWarnings("unchecked")
	public List<String> searchLdapRoles(String userDn, String username) {
		List<String> roles = new ArrayList<String>();
		
		if (groupSearchBases == null) {
			return roles;
		}

		// Set on every call because the controls are a shared field.
		int searchScope = searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
		searchControls.setSearchScope(searchScope);
		searchControls.setReturningAttributes(groupAttributes);

		String[] searchParameters = new String[] { username, userDn };
		for (String groupSearchBase : groupSearchBases) {
			logger.debug("Searching for user roles with parameters [" + Arrays.asList(searchParameters)
					+ "] and filter [" + groupSearchFilter + "] in search base ["
					+ groupSearchBase + "]");
			DirContext context = null;
			try {
				context = contextSource.getReadOnlyContext();
				NamingEnumeration<SearchResult> results = context.search(groupSearchBase, groupSearchFilter,
						searchParameters, searchControls);

				if (!results.hasMore()) {
					logger.debug("No user roles found for groupAttributes "
							+ Arrays.asList(groupAttributes) + " in groupSearchBase [" + groupSearchBase
							+ "]");
				} else {
					while (results.hasMore()) {
						NamingEnumeration<?> returnedAttributes = results.next().getAttributes().getAll();
						while (returnedAttributes.hasMore()) {
							Attribute returnedAttribute = (Attribute) returnedAttributes.next();
							NamingEnumeration<?> attributeValues = returnedAttribute.getAll();
							List<String> attributeRoles = new ArrayList<String>();
							while (attributeValues.hasMore()) {
								String value = (String) attributeValues.next();
								attributeRoles.add(value);
							}
							logger.debug("User roles found for groupAttribute ["
									+ returnedAttribute.getID() + "]:" + attributeRoles);
							roles.addAll(attributeRoles);
						}
					}
				}
			} catch (NamingException e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so each base's context is released even when the search
				// throws.
				LdapUtils.closeContext(context);
			}

		}

		// Example: prefix 'ROLE_' with upper-casing turns 'admins' into 'ROLE_ADMINS'; the prefix
		// goes on first, so it is upper-cased too.
		List<String> convertedRoles = new ArrayList<String>();
		for (String role : roles) {
			logger.debug("Attempting to convert role: " + role);
			if (rolePrefix != null) {
				role = rolePrefix + role;
				logger.debug("Added prefix to role: " + role);
			}

			if (convertToUpperCase) {
				role = role.toUpperCase();
				logger.debug("Converted role to uppercase: " + role);
			}
			convertedRoles.add(role);
		}

		logger.debug("Roles from LDAP search: " + convertedRoles);

		// Deferral is checked against the converted names, so deferred groups must be written as
		// they look after prefixing, though case does not matter.
		if (deferredLdapGroups != null && deferredLdapGroups.length > 0) {
			return getDeferredRoles(convertedRoles, username);
		}

		return convertedRoles;
	}
	
	/**
	 * Returns the LDAP roles unchanged unless at least one matches a deferred group, and then
	 * returns only the database authorities, keeping no LDAP role. Example: deferred [ROLE_EXT]
	 * with LDAP roles [ROLE_EXT, ROLE_A] gives the database list alone.
	 */
	private List<String> getDeferredRoles(List<String> ldapRoles, String username) {
		List<String> daoRoles = new ArrayList<String>();
		boolean searchDaoRoles = false;

		// An empty list cannot match any deferred group, so it is returned at once.
		if (CollectionUtils.isEmpty(ldapRoles)) {
			return ldapRoles;
		}

		logger.debug("Comparing deferredLdapGroups [" + Arrays.asList(deferredLdapGroups) + "] to ldap roles [" + ldapRoles + "]");
		for (String group : deferredLdapGroups) {
			for (String role : ldapRoles) {
				if (StringUtils.equalsIgnoreCase(group, role)) {
					logger.debug("Found matching deferred LDAP group [" + group + "], so database will be searched for groups.");
					searchDaoRoles = true;
					break;
				}
			}
			// Leaves the outer loop as soon as one match is found.
			if (searchDaoRoles) {
				break;
			}
		}

		if (!searchDaoRoles) {
			logger.debug("No deferred LDAP groups were used. Will use the LDAP groups");
			return ldapRoles;
		} else {
			logger.debug("Attempting to load DAO Authorities for user[" + username + "]");
			// Looked up under the username passed to searchLdapRoles, which may be the alternate
			// name; any exception from the service, including one for an unknown user, reaches the
			// caller.
			UserDetails daoUserDetails = daoUserDetailsService.loadUserByUsername(username);
			logger.debug("Found DAO authorities " + daoUserDetails.getAuthorities() + " for user[" + username + "]");
			for (GrantedAuthority auth : daoUserDetails.getAuthorities()) {
				daoRoles.add(auth.getAuthority());
			}
		}

		return daoRoles;
	}

	/**
	 * Returns the default group when authorities is empty, or when securityService is set and
	 * translates the authority names into no permissions; returns null if defaultUserGroup is
	 * unset or neither case holds.
	 */
	private GrantedAuthority getDefaultAuthority(Collection<GrantedAuthority> authorities) {
		boolean addDefaultAuthority = false;

		if (authorities.size() == 0) {
			addDefaultAuthority = true;
		} else if (securityService != null) {
			List<String> userGroups = new ArrayList<String>();
			for (GrantedAuthority authority : authorities) {
				userGroups.add(authority.getAuthority());
			}

			Set<UserPermission> userPermissions = securityService.translateProviderGroupsToApplicationRoles(
					userGroups);
			if (userPermissions.size() == 0) {
				addDefaultAuthority = true;
			}
		}

		if (addDefaultAuthority && defaultUserGroup != null) {
			GrantedAuthority defaultAuthority = new GrantedAuthorityImpl(defaultUserGroup);
			return defaultAuthority;
		}

		return null;
	}

	public void setContextSource(DefaultSpringSecurityContextSource contextSource) {
		Assert.notNull(contextSource, "ContextSource must not be null");
		this.contextSource = contextSource;
	}

	public void setGroupSearchBase(String groupSearchBase) {
		Assert.notNull(groupSearchBase, "The groupSearchBase (name to search under) must not be null.");

		// An empty value yields one base of '' so the search runs from the context source's base;
		// this branch logs that base, so setContextSource must be called first.
		if (groupSearchBase.length() == 0) {
			logger.info("GroupSearchBase not set. Searches will be performed from the root: "
					+ contextSource.getBaseLdapPathAsString());
			this.groupSearchBases = new String[1];
			this.groupSearchBases[0] = "";
		} else {
			// Example: 'ou=groups/ou=roles' gives two bases, searched in that order.
			String[] groupSearchBases = groupSearchBase.split("/");
			logger.debug("groupSearchBases = " + Arrays.asList(groupSearchBases));
			this.groupSearchBases = groupSearchBases;
		}
	}

	public void setGroupSearchFilter(String groupSearchFilter) {
		Assert.notNull(groupSearchFilter, "The groupSearchFilter must not be null.");
		this.groupSearchFilter = groupSearchFilter;
	}

	public void setGroupAttribute(String groupAttribute) {
		Assert.notNull(groupAttribute, "The groupRoleAttribute must not be null.");

		// An empty value leaves groupAttributes as it was.
		if (groupAttribute.length() != 0) {
			String[] groupAttributes = groupAttribute.split(",");
			logger.debug("groupAttributes = " + Arrays.asList(groupAttributes));
			this.groupAttributes = groupAttributes;
		}
	}

	public void setConvertToUpperCase(boolean convertToUpperCase) {
		this.convertToUpperCase = convertToUpperCase;
	}

	public void setRolePrefix(String rolePrefix) {
		this.rolePrefix = rolePrefix;
	}

	public void setSearchSubtree(boolean searchSubtree) {
		this.searchSubtree = searchSubtree;
	}

	public void setDefaultUserGroup(String defaultUserGroup) {
		this.defaultUserGroup = defaultUserGroup;
	}

	public void setCheckUserProfileForGroup(boolean checkUserProfileForGroup) {
		logger.debug("Setting checkUserProfileForGroup to [" + checkUserProfileForGroup + "]");
		this.checkUserProfileForGroup = checkUserProfileForGroup;
	}

	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}

	public void setDeferredLdapGroups(String deferredLdapGroupsString) {
		// An empty value leaves deferral as it was; names are '/'-separated, so 'ext/partners'
		// gives two groups.
		if (deferredLdapGroupsString.length() != 0) {
			String[] deferredLdapGroups = deferredLdapGroupsString.split("/");
			logger.debug("deferredLdapGroups = " + Arrays.asList(deferredLdapGroups));
			this.deferredLdapGroups = deferredLdapGroups;
		}
	}

	public void setDaoUserDetailsService(UserDetailsService daoUserDetailsService) {
		this.daoUserDetailsService = daoUserDetailsService;
	}

	public void setAlternateUserNameAttribute(String alternateUserNameAttribute) {
		this.alternateUserNameAttribute = alternateUserNameAttribute;
	}
}
