/*
 * Turns directory entries into BelnoRenUser objects and answers group and app-function checks for
 * them. Name, email and advisee searches build a filter with {0}/{1} placeholders, run it against
 * each configured search base on a read-only context from contextSource, and close that context in
 * finally. Username and sisid lookups go through the two LdapUserSearch beans instead. Entries
 * from name, email, username and sisid lookups are mapped by getBelnoRenUser, which drops any
 * entry lacking the username attribute. Permission checks take group names from
 * ldapAuthoritiesPopulator and ask securityService about each group. Operations with no directory
 * equivalent return an empty list or false.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.authorization.BelnoRenLdapAuthoritiesPopulator;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;
import com.belnoren.security.service.UserLookupService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Implementation of UserLookupService that looks up users in an LDAP directory.
 * 
 */
public class LdapUserLookupService implements UserLookupService {

	private Logger logger = Logger.getLogger(LdapUserLookupService.class);
	
	@Autowired
	private DomainService domainService;
	
	/**
	 * Used to get capability for this bean.
	 */
	@Autowired
	private SecurityService securityService;
	
	/**
	 * Source of group names for getGroupsForUser, and so for every app-function check.
	 */
	private BelnoRenLdapAuthoritiesPopulator ldapAuthoritiesPopulator;
	/**
	 * Hands out a fresh read-only DirContext per filter search; each search method closes it
	 * itself.
	 */
	private DefaultSpringSecurityContextSource contextSource;
	/**
	 * Used by lookupUserByUsername unless useAlternateLdapUserName is set.
	 */
	private LdapUserSearch userSearch;
	/**
	 * Used by lookupUserBySisId, and for usernames as well when useAlternateLdapUserName is true.
	 */
	private LdapUserSearch sisidSearch;
	private boolean useAlternateLdapUserName = false;
	/**
	 * True searches the whole subtree under each base; false searches only entries directly below
	 * it.
	 */
	private boolean searchSubtree = true;
	/**
	 * Filled only by setSearchBase; the filter searches iterate it directly, so it must be set
	 * before they run.
	 */
	private String[] searchBases;
	private String usernameField;
	private String firstNameField;
	private String lastNameField;
	private String emailField;
	private String sisidField;
	private String advisorNameField;
	/**
	 * Extra filter that name searches AND onto the name terms; null adds nothing.
	 */
	private String nameResultLimitingFilter;
	
	public UserServiceCapability getCapability() {
		return securityService.getCapability();
	}
	
	/**
	 * Returns the shared immutable empty list, so callers cannot add to the result.
	 */
	public List<BelnoRenUser> lookupAllUsers() {
		logger.debug("The lookupAllUsers() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}
	public List<BelnoRenUser> lookupUsers(String where, String orderby) {
		logger.debug("The lookupUsers() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}
	/**
	 * Prefix-matches first and/or last name across all search bases and collects every mappable
	 * entry; a null name is left out of the filter.
	 */
	public List<BelnoRenUser> lookupUserByName(String firstName,
			String lastName) {
		List<BelnoRenUser> list  = new ArrayList<BelnoRenUser>();

		logger.debug("Searching for users by name using first and last name values: " +
				firstName + " and " + lastName );

		SearchControls searchControls = new SearchControls();
		int searchScope = SearchControls.SUBTREE_SCOPE;
		if (!searchSubtree) searchScope = SearchControls.ONELEVEL_SCOPE; // one level below the search base
		searchControls.setSearchScope(searchScope);
		
		// The placeholders are bound to the values in attrs at search time, so JNDI escapes the
		// user input; the trailing * makes each term a prefix match.
		String firstNameQuery = "(" + firstNameField + "={0}*)";
		String lastNameQuery =  "(" + lastNameField + "={1}*)";
		
		StringBuffer query = new StringBuffer();
		boolean isAndFilter = false;
		// && binds tighter than ||, so the AND wrapper is used when both names are given, or when
		// one is given together with the limiting filter. Example: first "Jo", last null, no
		// filter gives "(givenName={0}*)" for a givenName field; first "Jo" plus filter
		// "(objectClass=person)" gives "(&(givenName={0}*)(objectClass=person))". With both names
		// null the query is just the filter, or empty if there is none.
		if(firstName != null && lastName != null || (firstName != null || lastName != null) && nameResultLimitingFilter != null) {
			isAndFilter = true;
			query.append("(&");
		}
		if(firstName != null) {
			query.append(firstNameQuery);
		}
		if(lastName != null) {
			query.append(lastNameQuery);
		}
		if(nameResultLimitingFilter != null) {
			query.append(nameResultLimitingFilter);
		}
		if(isAndFilter) {
			query.append(")");
		}

		// These are filter arguments, not returned attribute names: index 0 fills {0}, index 1
		// fills {1}.
		String[] attrs = {firstName, lastName };
		logger.debug("Retrieving users using query string: " + query.toString());
		DirContext context = contextSource.getReadOnlyContext();
		try {
			for (String searchBase:searchBases){	
				logger.debug("Performing lookupUserByName() with search base = " + searchBase);
				NamingEnumeration<SearchResult> enumeration = context.search(searchBase, query.toString(), attrs, searchControls);
				// An empty base is only logged; the loop still moves on to the next base.
				if (!enumeration.hasMore()) {
					logger.debug("Search failed in the search base: " + searchBase);
				}
				while (enumeration.hasMore()) {
					SearchResult result = enumeration.next();
					BelnoRenUser user = getBelnoRenUser(result.getAttributes());
					if (user !=null){
						list.add(user);
						logger.debug("Retrieved user: " + user.toString() + " in search base: " + searchBase);
					}
				}	
			}
			return list;
		} catch (NamingException e) {
			logger.warn(e.getMessage(), e);
			// On failure, users found in earlier bases are still returned; null comes back only
			// when nothing was collected, so callers must handle null as well as an empty list.
			if (list != null && list.size()>0) return list;
			return null;
		} finally {
			LdapUtils.closeContext(context);
		}

	}
	/**
	 * Returns null rather than throwing for a missing entry, an unmappable entry or any search
	 * error.
	 */
	public BelnoRenUser lookupUserByUsername(String username) {
		// With this flag set, the given name is treated as an sisid and resolved by sisidSearch.
		if (useAlternateLdapUserName){
			return lookupUserBySisId(username);
		}

		logger.debug("Retrieving LDAP user using username: " + username);
		
		try {
			DirContextOperations lud = userSearch.searchForUser(username);

			if (lud == null) {
				logger.debug("Could not find LDAP user: " + username);
				return null;
			}

			BelnoRenUser user = getBelnoRenUser(lud.getAttributes());
			if (user == null) return null;

			logger.debug("Retrieved LDAP user: " + user.toString());
			return user;
		} catch (IncorrectResultSizeDataAccessException notFound){
			logger.warn("User not found in any Search Base.");
			logger.warn(notFound);
			return null;
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return null;
		}

	}
	/**
	 * sisId must be non-null: the trim in the first log call runs outside the try block. Leading
	 * and trailing spaces are removed before searching.
	 */
	public BelnoRenUser lookupUserBySisId(String sisId) {
		logger.debug("Retrieving LDAP user using sisid: " + sisId.trim());
		
		try {
			DirContextOperations lud = sisidSearch.searchForUser(sisId.trim());
			
			if (lud == null) {
				logger.debug("Could not find LDAP user: " + sisId.trim());
				return null;
			}
			
			BelnoRenUser user = getBelnoRenUser(lud.getAttributes());
			if (user == null) return null;
			
			logger.debug("Retrieved LDAP user: " + user.toString());
			return user;
		} catch (Exception e){
			logger.warn("User not found in Search Bases.");
			logger.warn(e);
			return null;
		}
	}
	/**
	 * Wraps the single sisid lookup in a list of zero or one user.
	 */
	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		BelnoRenUser user = lookupUserBySisId(sisId);
		List<BelnoRenUser> list  = new ArrayList<BelnoRenUser>();
		if (user != null) list.add(user);
		return list;
	}
	/**
	 * Prefix-matches the email attribute across all bases; disabled, returning an empty list, when
	 * setEmailField received an empty value.
	 */
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		if (this.emailField == null) {
			logger.warn("LookupUsersByEmail is not configured. Returning Empty List.");
			return new ArrayList<BelnoRenUser>();
		}

		List<BelnoRenUser> list  = new ArrayList<BelnoRenUser>();
		logger.debug("Searching for users by email using email value: " + email );

		SearchControls searchControls = new SearchControls();
		int searchScope = SearchControls.SUBTREE_SCOPE;
		if (!searchSubtree) searchScope = SearchControls.ONELEVEL_SCOPE; // one level below the search base
		searchControls.setSearchScope(searchScope);

		String query = "(" + emailField + "={0}*)";
		String[] attrs = {email};
		logger.debug("Retrieving users using query string: " + query);
		DirContext context = contextSource.getReadOnlyContext();
		try {
			for (String searchBase:searchBases){	
				logger.debug("Performing lookupUsersByEmail() with search base = " + searchBase);
				NamingEnumeration<SearchResult> enumeration = context.search(searchBase, query, attrs, searchControls);
				if (!enumeration.hasMore()) {
					logger.debug("Search failed in the search base: " + searchBase);
				}
				while (enumeration.hasMore()) {
					SearchResult result = enumeration.next();
					BelnoRenUser user = getBelnoRenUser(result.getAttributes());
					if (user !=null){
						list.add(user);
						logger.debug("Retrieved user: " + user.toString() + " in search base: " + searchBase);
					}
				}	
			}
			return list;
		} catch (NamingException e) {
			logger.warn(e.getMessage(), e);
			// Unlike lookupUserByName, any failure returns null and discards users already found
			// in earlier bases.
			return null;
		} finally {
			LdapUtils.closeContext(context);
		}
	}
	/**
	 * Exact-matches the advisor attribute against the given username and returns the advisees'
	 * usernames, not user objects.
	 */
	public List<String> lookupAdvisees (String username){
		if (advisorNameField == null) {
			logger.warn("lookupAdvisees is not configured. Returning Empty List.");
			return new ArrayList<String>();
		}

		List<String> list  = new ArrayList<String>();
		logger.debug("Searching for advisees by username: " + username );

		SearchControls searchControls = new SearchControls();
		int searchScope = SearchControls.SUBTREE_SCOPE;
		if (!searchSubtree) searchScope = SearchControls.ONELEVEL_SCOPE; // one level below the search base
		searchControls.setSearchScope(searchScope);

		// No trailing *, so only entries whose advisor value equals the username match.
		String query = "(" + advisorNameField + "={0})";
		String[] attrs = {username};
		logger.debug("Retrieving users using query string: " + query);
		DirContext context = contextSource.getReadOnlyContext();
		try {
			for (String searchBase:searchBases){	
				logger.debug("Performing lookupAdvisees() with search base = " + searchBase);
				NamingEnumeration<SearchResult> enumeration = context.search(searchBase, query, attrs, searchControls);
				if (!enumeration.hasMore()) {
					logger.debug("Search failed in the search base: " + searchBase);
				}
				while (enumeration.hasMore()) {
					SearchResult result = enumeration.next();
					// No returning attributes are set in searchControls, so each result carries
					// all attributes, including the username field.
					String user = (String)result.getAttributes().get(usernameField).get();
					list.add(user);
					logger.debug("Retrieved user: " + user + " in search base: " + searchBase);
				}	
			}
		} catch (NamingException e) {
			// Errors are only logged; the method falls through and returns whatever was collected,
			// never null.
			logger.warn(e.getMessage(), e);
		} finally {
			LdapUtils.closeContext(context);
		}
		
		return list;
	}
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		logger.debug("The lookupAdvisors() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}
	public List<String> getGroupsForUser(String username) {
		logger.debug("calling getGroupsForUser() with username [" + username + "]");
		
		// Null result from the populator is turned into an empty list, so callers can always
		// iterate.
		List<String> groups = ldapAuthoritiesPopulator.searchLdapRoles(null, username);
		if (groups == null) {
			groups = Collections.emptyList();
		}
		return groups;
	}
	public List<BelnoRenUser> getUsersForGroup(String group) {
		logger.debug("The getUsersForGroup() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}
	public List<DProg> getUserDProgs(String sisid) {
		logger.debug("The getUserDProgs() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}
	/**
	 * Does not search the directory: it returns only the currently authenticated user, and only
	 * when that user has the app function, giving a list of zero or one.
	 */
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val) {
		logger.debug(new StringBuilder().append("calling lookupUsersByAppFn() for appfn [").append(app_fn).append("]")
			.append("app_fn_crud [").append(app_fn_crud).append("] app_fn_crud_val[").append(app_fn_crud_val).append("]").toString());
		
		List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		
		SecurityContext context = SecurityContextHolder.getContext();
		// Requires a BelnoRenAuthentication with a BelnoRenPrincipal in the security context;
		// other authentication types fail this cast.
		BelnoRenAuthentication auth = (BelnoRenAuthentication)context.getAuthentication();
		BelnoRenUser user = ((BelnoRenPrincipal)auth.getPrincipal()).getUser();
		
		// verify that the logged in user has the given app function
		if(doesUserHaveAppFn(user.getUsername(), app_fn, app_fn_crud, app_fn_crud_val)) {
			logger.debug("The current user has the appropriate app function, so it will be returned by lookupUsersByAppFn()");
			users.add(user);
		}		
		return users;
	} 	
	public List<BelnoRenUser> lookupUsersByAppFnAndDomain(
			String app_fn, String app_fn_crud, String app_fn_crud_val,
			Domain domain) {
		logger.debug("The lookupUsersByAppFnAndDomain() function cannot be implemented for LDAP.");
		return Collections.emptyList();
	}

	/**
	 * True as soon as any one of the user's groups has the app function; no groups means false.
	 */
	public boolean doesUserHaveAppFn(String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {
		logger.debug(new StringBuilder().append("calling doesUserHaveAppFn() with username[").append(username)
			.append("] appfn [").append(app_fn).append("]")
			.append("app_fn_crud [").append(app_fn_crud).append("] app_fn_crud_val[").append(app_fn_crud_val).append("]").toString());
		
		// get all user's groups
		List<String> userGroups = getGroupsForUser(username);
		
		logger.debug("groups checked in doesUserHaveAppFn: " +  userGroups);
		
		for(String group : userGroups) {
			// you only need one group to have the right app function
			boolean groupHasAppFn = securityService.doesGroupHaveAppFn(group, app_fn, app_fn_crud, app_fn_crud_val);
			if(groupHasAppFn) {
				return true;
			}
		}
		return false;
	}

	public boolean doesUserHaveAppFnAndDomain(String username, String app_fn,
			String app_fn_crud, String app_fn_crud_val, Domain domain) {
		logger.debug("The doesUserHaveAppFnAndDomain() function cannot be implemented for LDAP.");
		return false;
	}
	
	/**
	 * Maps an entry to a user, defaulting sisid, names and email to ""; returns null when the
	 * username attribute is missing or unreadable.
	 */
	private BelnoRenUser getBelnoRenUser(Attributes attributes) {
		BelnoRenUser user = new BelnoRenUser();
		try {
			// If reading the value throws, setSisId is never called here, so the sisid keeps
			// whatever default the new user has.
			if (attributes.get(sisidField) != null) user.setSisId((String)attributes.get(sisidField).get());
			else {
				user.setSisId("");
				logger.debug("The sisidField attribute is null. Setting it to blank");
			}
		} catch (NamingException e) {
			logger.debug(e.getMessage(), e);
		}
		user.setFirstName("");
		try{
			// A null or empty field name leaves the blank default in place; read errors below are
			// ignored for the same reason.
			if (firstNameField!=null && firstNameField.length()>0){
				Attribute attr = attributes.get(firstNameField);
				if (attr!=null) user.setFirstName((String)attr.get());
			}
		} catch (NamingException e){}

		user.setLastName("");
		try{
			if (lastNameField!=null && lastNameField.length()>0){
				Attribute attr = attributes.get(lastNameField);
				if (attr!=null) user.setLastName((String)attr.get());
			}
		} catch (NamingException e){}

		
		user.setEmail("");
		try{
			if (emailField!=null && emailField.length()>0){
				Attribute attr = attributes.get(emailField);
				if (attr!=null) user.setEmail((String)attr.get());
			}
		} catch (NamingException e){}

		try {
			// When the entry lacks usernameField, get returns null and the chained get throws
			// NullPointerException, which the generic catch turns into a null result.
			String username = (String)attributes.get(usernameField).get();
			logger.debug("Creating BelnoRenUser for: " + username);
			user.setUsername(username);
		} catch (NamingException e) {
			logger.debug(e.getMessage(), e);
			logger.debug("The usernameField attribute is null. Not Returning Student " +
					user.getFirstName() + " " + user.getLastName() + ", " +
					user.getSisId());
			return null;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			logger.debug("The usernameField attribute is null. Not Returning Student " +
					user.getFirstName() + " " + user.getLastName() + ", " +
					user.getSisId());
			return null;
		}
		
		return user;
	}

	public void setDomainService(DomainService domainService) {
		this.domainService = domainService;
	}

	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}
	public void setContextSource(DefaultSpringSecurityContextSource contextSource) {
		this.contextSource = contextSource;
	}
	
	public void setUserSearch(LdapUserSearch userSearch) {
		this.userSearch = userSearch;
	}

	public LdapUserSearch getUserSearch() {
		return userSearch;
	}

	public void setSisidSearch(LdapUserSearch sisidSearch) {
		this.sisidSearch = sisidSearch;
	}

	public LdapUserSearch getSisidSearch() {
		return sisidSearch;
	}
	public boolean isUseAlternateLdapUserName() {
		return useAlternateLdapUserName;
	}
	public void setUseAlternateLdapUserName(boolean useAlternateLdapUserName) {
		this.useAlternateLdapUserName = useAlternateLdapUserName;
	}
	public void setUsernameField(String usernameField) {
		this.usernameField = usernameField;
	}
	public String getUsernameField() {
		return usernameField;
	}
	public void setSisidField(String sisidField) {
		this.sisidField = sisidField;
	}
	public String getSisidField() {
		return sisidField;
	}	
	public void setFirstNameField(String firstNameField) {
		this.firstNameField = firstNameField;
	}
	public String getFirstNameField() {
		return firstNameField;
	}
	public void setLastNameField(String lastNameField) {
		this.lastNameField = lastNameField;
	}
	public String getLastNameField() {
		return lastNameField;
	}
	/**
	 * Empty input is stored as null, which disables lookupUsersByEmail and skips email mapping in
	 * getBelnoRenUser.
	 */
	public void setEmailField(String emailField) {
		if (StringUtils.isEmpty(emailField))
			this.emailField = null;
		else this.emailField = emailField;
	}
	public String getEmailField() {
		return emailField;
	}
	/**
	 * Empty input is stored as null, which disables lookupAdvisees.
	 */
	public void setAdvisorNameField(String advisorNameField) {
		if (StringUtils.isEmpty(advisorNameField))
			this.advisorNameField = null;
		else this.advisorNameField = advisorNameField;
	}
	public String getAdvisorNameField() {
		return advisorNameField;
	}

	/**
	 * Several bases are given in one string separated by "/", e.g.
	 * "ou=staff,dc=x/ou=students,dc=x" becomes two bases searched in that order; null input
	 * throws.
	 */
	public void setSearchBase(String searchBase) {
		String[] searchBases = searchBase.split("/");
		this.searchBases = searchBases;
	}

	public void setLdapAuthoritiesPopulator(
			BelnoRenLdapAuthoritiesPopulator ldapAuthoritiesPopulator) {
		this.ldapAuthoritiesPopulator = ldapAuthoritiesPopulator;
	}

	public BelnoRenLdapAuthoritiesPopulator getLdapAuthoritiesPopulator() {
		return ldapAuthoritiesPopulator;
	}

	/**
	 * Appended verbatim inside the name query, so it has to be a complete parenthesized filter
	 * such as "(objectClass=person)".
	 */
	public void setNameResultLimitingFilter(String nameResultLimitingFilter) {
		this.nameResultLimitingFilter = nameResultLimitingFilter;
	}

	public String getNameResultLimitingFilter() {
		return nameResultLimitingFilter;
	}
}
