/*
 * Backs security decisions and administration for users, groups, roles, permissions and
 * properties, mostly forwarding to a SecurityDao set through setSecurityDao. Its own logic works
 * on permissions. getAccessRightsForUser reads the current authentication from Spring's
 * SecurityContextHolder and picks the strongest access for an app function. hasPermission and
 * hasRestrictedPermission compare a method's required permissions with a user's granted ones by
 * app function name, ignoring case. setDomainsForUser and populateConditionCodes store lookup
 * results as named properties on a principal, where other code such as the domain service reads
 * them back.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.dao.SecurityDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.MethodPermission;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.SecurityService;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The default implementation of the SecurityService interface.
 */
public class DefaultSecurityService implements SecurityService {

	/**
	 * Each dao-backed method throws NullPointerException until setSecurityDao has run.
	 */
	private SecurityDao securityDao;

	@Override
	public UserServiceCapability getCapability() {
		// Constant result that does not consult the dao.
		return UserServiceCapability.WRITE;
	}

	@Override
	public Set<UserPermission> translateProviderGroupsToApplicationRoles(List<String> groups) {
		return securityDao.getRolesForGroups(groups);
	}

	@Override
	public void setDomainsForUser(BelnoRenPrincipal user) {
		// The user's list is extended in place with group domains, so it must be mutable; a domain
		// held by both the user and a group appears twice.
		List<Domain> domains = securityDao.findDomainsByUser(user);

		for (String group : user.getGroups()) {
			domains.addAll(securityDao.findDomainsByGroup(group));
		}
		// Stored under "domains", the key DefaultDomainService.isUserDomainPrivileged reads.
		user.addProperty("domains", domains);
	}

	@Override
	public void populateConditionCodes(BelnoRenPrincipal user) {
		// Condition codes are stored under "conditionCode" on the principal.
		user.addProperty("conditionCode", securityDao.findConditionCodesForUser(user));
	}

	/**
	 * Lookup the permissions of a role based on its name.
	 * 
	 * @param roleName
	 * @return the permissions granted to the role
	 */
	@Override
	public Set<UserPermission> findPermissionsForRole(String roleName) {
		return securityDao.getPermissionsForRole(roleName);
	}

	/**
	 * 
	 * Given an app function, will return the level of access the user has for that app function.
	 */
	@Override
	public Access getAccessRightsForUser(String appFn, ActionType crud) {
		// Requires the current Spring authentication to be a BelnoRenAuthentication.
		BelnoRenAuthentication auth = (BelnoRenAuthentication) SecurityContextHolder.getContext().getAuthentication();

		// Starts at NONE; a FULL match returns at once and a RESTRICTED match only raises NONE, so
		// RESTRICTED then FULL for the same function gives FULL, RESTRICTED alone gives
		// RESTRICTED, and no matching permission gives NONE.
		Access access = Access.NONE;

		for (UserPermission perm : auth.getUserPermissions()) {
			// Null-safe, case-insensitive comparison of app function names.
			if (StringUtils.equalsIgnoreCase(perm.getAppFunction(), appFn)) {
				Access tmp = perm.getAccessForType(crud);
				if (tmp == Access.FULL) {
					return Access.FULL;
				} else if (tmp == Access.RESTRICTED) {
					access = Access.RESTRICTED;
				}
			}
		}

		return access;
	}

	@Override
	public boolean hasPermission(Set<MethodPermission> methodPermission, Set<UserPermission> userPermissions) {
		// Each required app function must appear among the user permissions, and each same-named
		// user permission must pass checkAccessForGivenPermission. An empty requirement set
		// returns true; an empty user set with any requirement returns false.
		for (MethodPermission methodAction : methodPermission) {
			boolean match = false;
			for (UserPermission userAction : userPermissions) {
				if (StringUtils.equalsIgnoreCase(userAction.getAppFunction(), methodAction.getAppFunction())) {
					match = true;
					// One failing same-named user permission denies access even if another of the
					// same name would pass.
					if (!methodAction.checkAccessForGivenPermission(userAction)) {
						return false;
					}
				}
			}

			// A requirement with no same-named user permission denies access.
			if (!match) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean hasRestrictedPermission(Set<MethodPermission> methodPermissions, Set<UserPermission> userPermissions) {
		// True as soon as any name-matched user permission gives RESTRICTED for any action type
		// the method lists; otherwise false, including for empty sets.
		for (MethodPermission methodPermission : methodPermissions) {
			for (UserPermission userPermission : userPermissions) {
				if (StringUtils.equalsIgnoreCase(userPermission.getAppFunction(), methodPermission.getAppFunction())) {
					for (ActionType action : methodPermission.getActionTypes()) {
						if (userPermission.getAccessForType(action).equals(Access.RESTRICTED)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public Set<String> getApplications() {
		return securityDao.getApplications();
	}

	@Override
	public Set<String> getRolesForApplication(String application) {
		return securityDao.getRolesForApplication(application);
	}

	@Override
	public Set<String> getRolesForGroup(String group) {
		return securityDao.getRolesForGroup(group);
	}

	@Override
	public Set<String> getAppFunctionsForApplication(String application) {
		return securityDao.getAppFunctions(application);
	}

	@Override
	public boolean doesGroupHaveAppFn(String group, String app_fn, String app_fn_crud, String app_fn_crud_val) {
		return securityDao.doesGroupHaveAppFn(group, app_fn, app_fn_crud, app_fn_crud_val);
	}

	@Override
	public Set<String> getGroupsForRole(String role) {
		return securityDao.getGroupsForRole(role);
	}

	@Override
	public void deleteRole(String role) {
		securityDao.deleteRole(role);
	}

	@Override
	public void savePermissions(String role, List<UserPermission> permissions) {
		securityDao.savePermissions(role, permissions);
	}

	@Override
	public List<BelnoRenUser> lookupAllUsers() {
		return securityDao.lookupAllUsers();
	}

	@Override
	public List<BelnoRenUser> lookupUsers(String where, String orderby) {
		// The where and orderby strings reach the dao unchanged.
		return securityDao.lookupUsers(where, orderby);
	}

	@Override
	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName) {
		return securityDao.lookupUserByName(firstName, lastName);
	}

	@Override
	public BelnoRenUser lookupUserByUsername(String username) {
		return securityDao.lookupUserByUsername(username);
	}

	@Override
	public BelnoRenUser lookupUserBySisId(String sisId) {
		return securityDao.lookupUserBySisId(sisId);
	}

	@Override
	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		return securityDao.lookupUsersBySisId(sisId);
	}

	@Override
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		return securityDao.lookupUsersByEmail(email);
	}

	@Override
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val) {

		return securityDao.lookupUsersByAppFn(app_fn, app_fn_crud, app_fn_crud_val);
	}

	@Override
	public boolean doesUserHaveAppFn(String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {
		return securityDao.doesUserHaveAppFn(username, app_fn, app_fn_crud, app_fn_crud_val);
	}

	@Override
	public void deleteUser(BelnoRenUser user) {
		securityDao.deleteUser(user);
	}

	@Override
	public void saveUser(BelnoRenUser user) {
		securityDao.saveUser(user);
	}

	@Override
	public List<String> lookupAdvisees(String username) {
		return securityDao.lookupAdvisees(username);
	}

	@Override
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		return securityDao.lookupAdvisors(studentUsername);
	}

	@Override
	public void addAdvisee(String username, String advisee) {
		securityDao.addAdvisee(username, advisee);
	}

	@Override
	public void removeAdvisee(String username, String advisee) {
		securityDao.removeAdvisee(username, advisee);
	}

	@Override
	public void addRoleToGroup(String group, String role) {
		securityDao.addRoleToGroup(group, role);
	}

	@Override
	public void removeRoleFromGroup(String group, String role) {
		securityDao.removeRoleFromGroup(group, role);
	}

	@Override
	public List<String> getAllGroups() {
		return securityDao.getAllGroups();
	}

	@Override
	public List<String> getGroupsForUser(String username) {
		return securityDao.getGroupsForUser(username);
	}

	@Override
	public List<BelnoRenUser> getUsersForGroup(String group) {
		return securityDao.getUsersForGroup(group);
	}

	@Override
	public void addGroup(String groupName) {
		securityDao.addGroup(groupName);
	}

	@Override
	public void deleteGroup(String groupName) {
		securityDao.deleteGroup(groupName);
	}

	@Override
	public void addGroupMember(String username, String group) {
		securityDao.addGroupMember(username, group);
	}

	@Override
	public void removeGroupMember(String username, String group) {
		securityDao.removeGroupMember(username, group);
	}

	@Override
	public List<BelnoRenProperty> getProperties() {
		return securityDao.getProperties();
	}

	@Override
	public void addProperty(BelnoRenProperty property) {
		securityDao.addProperty(property);
	}

	@Override
	public void updateProperty(BelnoRenProperty property) {
		securityDao.updateProperty(property);
	}

	@Override
	public void removeProperty(Integer mappingId) {
		// Properties are removed by mapping id, not by property name.
		securityDao.removeProperty(mappingId);
	}

	@Override
	public List<BelnoRenProperty> getGlobalProperties() {
		return securityDao.getGlobalProperties();
	}

	@Override
	public List<BelnoRenProperty> getGlobalProperties(String propertyId) {
		return securityDao.getGlobalProperties(propertyId);
	}

	@Override
	public List<BelnoRenProperty> getApplicationProperties(String applicationId) {
		return securityDao.getApplicationProperties(applicationId);
	}

	@Override
	public List<BelnoRenProperty> getApplicationProperties(String applicationId, String propertyId) {
		return securityDao.getApplicationProperties(applicationId, propertyId);
	}

	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId) {
		return securityDao.getGroupProperties(groupId);
	}

	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId, String propertyId) {
		return securityDao.getGroupProperties(groupId, propertyId);
	}

	@Override
	public List<BelnoRenProperty> getUserProperties(String userId) {
		return securityDao.getUserProperties(userId);
	}

	@Override
	public List<BelnoRenProperty> getUserProperties(String userId, String propertyId) {
		return securityDao.getUserProperties(userId, propertyId);
	}

	@Override
	public BelnoRenAuthentication getAuthentication() {
		// Returns the Spring context authentication cast to BelnoRenAuthentication, as
		// DefaultDomainService expects.
		return (BelnoRenAuthentication) SecurityContextHolder.getContext().getAuthentication();
	}

	public void setSecurityDao(SecurityDao securityDao) {
		// Must run before any dao-backed method is used.
		this.securityDao = securityDao;
	}

}
