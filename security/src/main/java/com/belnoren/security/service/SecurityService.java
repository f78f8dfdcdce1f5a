/*
 * Declares the security operations reached through one type: translating provider groups into
 * UserPermission sets, filling in a principal's domains and condition codes, permission checks,
 * managing roles, groups and advisees, user lookups, properties at global, application, group and
 * user scope, and the current authentication. Many lookup signatures match UserLookupService,
 * whose provider-chaining form appears in UserLookupServiceUtil.
 */
package com.belnoren.security.service;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.MethodPermission;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.model.UserServiceCapability;

import java.util.List;
import java.util.Set;

/**
 * Service layer API for BelnoRen Security.
 * 
 *
 */
public interface SecurityService {
	/**
	 * Four fixed strings, one per CRUD action; interface fields are implicitly public static
	 * final, so callers can use them without any implementation instance.
	 */
	public static final String APP_FN_CAN_READ = "CAN_READ";
	public static final String APP_FN_CAN_UPDATE = "CAN_UPDATE";
	public static final String APP_FN_CAN_CREATE = "CAN_CREATE";
	public static final String APP_FN_CAN_DELETE = "CAN_DELETE";

	/**
	 * Same signature as UserLookupService.getCapability, whose chained form in
	 * UserLookupServiceUtil returns the first non-null capability.
	 */
	public abstract UserServiceCapability getCapability();

	/**
	 * Given a list of external roles from the provider, translate the roles
	 * into a set of UserPermissions that this application can recognize
	 * 
	 * @param authorities
	 *            list of external roles
	 * @return set of UserPermissions that can be assigned to the user in this
	 *         application
	 */
	public abstract Set<UserPermission> translateProviderGroupsToApplicationRoles(
			List<String> authorities);

	/**
	 * Both take the principal and return void, so whatever they produce can reach the caller only
	 * by changing that principal object.
	 */
	public abstract void setDomainsForUser(
			BelnoRenPrincipal userDetails);
	
	public abstract void populateConditionCodes(
			BelnoRenPrincipal userDetails);

	/**
	 * Find the user permissions for the role name provided
	 * 
	 * @return set of user permissions for a given role
	 */
	public abstract Set<UserPermission> findPermissionsForRole(String name);

	/**
	 * Both compare the permissions a method requires with those a user holds and answer with a
	 * single boolean.
	 */
	public abstract boolean hasPermission(Set<MethodPermission> methodPerms,
			Set<UserPermission> userPerms);

	public abstract boolean hasRestrictedPermission(
			Set<MethodPermission> methodPerms, Set<UserPermission> userPerms);

	/**
	 * No user argument is passed, unlike most other lookups here, so the implementation decides
	 * which user the returned Access describes.
	 */
	public abstract Access getAccessRightsForUser(String methodName,
			ActionType action);

	public Set<String> getApplications();

	public Set<String> getRolesForApplication(String application);
	
	public Set<String> getRolesForGroup(String group) ;

	public Set<String> getAppFunctionsForApplication(String name);

	/**
	 * Uses the same three-part app function key as doesUserHaveAppFn and lookupUsersByAppFn, but
	 * checks a group instead of a user.
	 */
	public boolean doesGroupHaveAppFn(String group, String app_fn,
			String app_fn_crud, String app_fn_crud_val);

	public Set<String> getGroupsForRole(String role);

	public void deleteRole(String role);

	/**
	 * Takes a List, while findPermissionsForRole returns a Set, so a caller that reads and saves a
	 * role's permissions must convert between the two.
	 */
	public void savePermissions(String roleName,
			List<UserPermission> permissionList);

	public List<BelnoRenUser> lookupAllUsers();

	public List<BelnoRenUser> lookupUsers(String where, String orderby);

	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName);

	/**
	 * Single-user lookups; lookupUsersBySisId below returns every match for the same key as a
	 * list.
	 */
	public BelnoRenUser lookupUserByUsername(String username);

	public BelnoRenUser lookupUserBySisId(String sisId);

	public List<BelnoRenUser> lookupUsersBySisId(String sisId);

	public List<BelnoRenUser> lookupUsersByEmail(String email);
	
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud,
			String app_fn_crud_val);

	public boolean doesUserHaveAppFn(String username, String app_fn,
			String app_fn_crud, String app_fn_crud_val);

	public abstract void deleteUser(BelnoRenUser user);

	public abstract void saveUser(BelnoRenUser user);

	/**
	 * Advisees come back as plain strings, while advisors come back as full BelnoRenUser objects.
	 */
	public List<String> lookupAdvisees(String user);

	public List<BelnoRenUser> lookupAdvisors(String user);
	
	public void addAdvisee(String user, String advisee);
	
	public void removeAdvisee(String user, String advisee);

	public void addRoleToGroup(String targetGroup, String roleName);

	public void removeRoleFromGroup(String targetGroup, String roleName);
	
	/**
	 * Group membership can be read from either side, by user or by group, and changed through the
	 * add and remove pairs below.
	 */
	public List<String> getAllGroups();
	public List<String> getGroupsForUser(String username);
	public List<BelnoRenUser> getUsersForGroup(String group);
	public void addGroup(String group);
	public void deleteGroup(String group);
	public void addGroupMember(String username, String group);
	public void removeGroupMember(String username, String group);

	/**
	 * These four take no scope argument; the overloads below narrow by global, application, group
	 * or user scope, optionally with a property id.
	 */
	public abstract List<BelnoRenProperty> getProperties();
	public abstract void addProperty(BelnoRenProperty property);
	public abstract void updateProperty(BelnoRenProperty property);
	/**
	 * Removal needs only the Integer id, while add and update take the whole property object.
	 */
	public abstract void removeProperty(Integer id);

	public List<BelnoRenProperty> getGlobalProperties();
	public List<BelnoRenProperty> getGlobalProperties(String propertyId);
	public List<BelnoRenProperty> getApplicationProperties(String application);
	public List<BelnoRenProperty> getApplicationProperties(String applicationId, String propertyId);
	public List<BelnoRenProperty> getGroupProperties(String group);
	public List<BelnoRenProperty> getGroupProperties(String groupId, String propertyId);
	public List<BelnoRenProperty> getUserProperties(String username);
	public List<BelnoRenProperty> getUserProperties(String username, String propertyId);
	
	public abstract BelnoRenAuthentication getAuthentication();

}
