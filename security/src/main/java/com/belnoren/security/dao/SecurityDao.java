/*
 * Declares the persistence operations the security layer relies on: group-to-role and permission
 * mapping, domains and condition codes per user, user lookup and storage, advisor links, group
 * membership and named properties. It holds no state and declares no required order of calls.
 */
package com.belnoren.security.dao;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.ConditionCode;
import com.belnoren.security.model.UserPermission;

import java.util.List;
import java.util.Set;

public interface SecurityDao {

	/**
	 * The single-group form yields role names as strings, while the list form yields
	 * UserPermission objects.
	 */
	Set<String> getRolesForGroup(String group);

	Set<UserPermission> getRolesForGroups(List<String> groups);

	List<Domain> findDomainsByUser(BelnoRenPrincipal user);

	List<Domain> findDomainsByGroup(String group);

	List<ConditionCode> findConditionCodesForUser(BelnoRenPrincipal user);


	Set<UserPermission> getPermissionsForRole(String id);
	
    Set<String> getApplications();

	Set<String> getRolesForApplication(String application);

	Set<String> getAppFunctions(String application);

    /**
     * Uses the same application, function and level triple as doesUserHaveAppFn and
     * lookupUsersByAppFn, but checks a group instead of a user.
     */
    boolean doesGroupHaveAppFn(String id, String app, String fn, String level);

	Set<String> getGroupsForRole(String role);

	void deleteRole(String roleName);

	void savePermissions(String role, List<UserPermission> permissions);

	List<BelnoRenUser> lookupAllUsers();
	
	/**
	 * Takes the filter and the sort order as two separate strings rather than typed criteria.
	 */
	List<BelnoRenUser> lookupUsers(String where, String orderby);
	
	List<BelnoRenUser> lookupUserByName(String firstName, String lastName);

	BelnoRenUser lookupUserByUsername(String username);
	
	/**
	 * The list form below can return several users for one SIS id, where this form returns just
	 * one.
	 */
	BelnoRenUser lookupUserBySisId(String sisGuid);

	List<BelnoRenUser> lookupUsersBySisId(String sisGuid);

	List<BelnoRenUser> lookupUsersByEmail(String email);

	List<BelnoRenUser> lookupUsersByAppFn(String app, String fn, String level);

    boolean doesUserHaveAppFn(String user, String app, String fn, String level);

	void deleteUser(BelnoRenUser user);

	void saveUser(BelnoRenUser user);

	/**
	 * Advisees come back as usernames while advisors come back as full user records; the add and
	 * remove calls take the advisor before the advisee.
	 */
	List<String> lookupAdvisees(String username);
	
	List<BelnoRenUser> lookupAdvisors(String username);

	void addAdvisee(String advisor, String advisee);
	
	void removeAdvisee(String advisor, String advisee);

	void addRoleToGroup(String groupName, String role);

	void removeRoleFromGroup(String groupName, String role);

	List<String> getAllGroups();

	List<String> getGroupsForUser(String user);

	List<BelnoRenUser> getUsersForGroup(String group);

	void addGroup(String group);

	void deleteGroup(String group);

	/**
	 * Membership calls take the username before the group, the reverse of addRoleToGroup, which
	 * takes the group first.
	 */
	void addGroupMember(String username, String group);

	void removeGroupMember(String username, String group);

	List<BelnoRenProperty> getProperties();

	void addProperty(BelnoRenProperty property);

	void updateProperty(BelnoRenProperty property);

	/**
	 * Properties are added and updated as whole objects but removed by their Integer id alone.
	 */
	void removeProperty(Integer id);

	/**
	 * Each of the four scopes, global, application, group and user, has a plain lookup and an
	 * overload narrowed to one property name.
	 */
	List<BelnoRenProperty> getGlobalProperties();

	List<BelnoRenProperty> getGlobalProperties(String propertyName);

	List<BelnoRenProperty> getApplicationProperties(String applicationName);

	List<BelnoRenProperty> getApplicationProperties(String applicationName, String propertyName);

	List<BelnoRenProperty> getGroupProperties(String groupName);

	List<BelnoRenProperty> getGroupProperties(String groupName, String propertyName);

	List<BelnoRenProperty> getUserProperties(String username);

	List<BelnoRenProperty> getUserProperties(String username, String propertyName);
	
}
