package com.belnoren.security.service;

import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;

import java.util.List;

/**
 * Interface for the User Lookup Service Provider.
 * 
 *
 */
public interface UserLookupService {

	public abstract UserServiceCapability getCapability();

	public List<BelnoRenUser> lookupAllUsers();

	public List<BelnoRenUser> lookupUsers(String where, String orderby);

	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName);

	/**
	 * lookup a single user via the username
	 * 
	 * @param username
	 * @return
	 */
	public BelnoRenUser lookupUserByUsername(String username);

	/**
	 * lookup a single user via the sis sys_id
	 * 
	 * @param sys_id
	 * @return
	 */
	public BelnoRenUser lookupUserBySisId(String sys_id);
	
	/**
	 * Returns a list so callers can treat it like the other lookups. The LDAP implementation wraps
	 * lookupUserBySisId and so yields at most one user.
	 */
	public List<BelnoRenUser> lookupUsersBySisId(String sys_id);

	public List<BelnoRenUser> lookupUsersByEmail(String email);

	/**
	 * lookup an advisor's advisees via the advisor's username
	 * 
	 * @param username
	 * @return
	 */
	public List<String> lookupAdvisees(String username);

	/**
	 * lookup the advisors assigned to a single student
	 * 
	 * @param studentUsername
	 * @return
	 */
	public List<BelnoRenUser> lookupAdvisors(
			String studentUsername);

	/**
	 * lookup groups for a given user
	 * 
	 * @param username
	 * @return
	 */
	public List<String> getGroupsForUser(String username);
	
	/**
	 * lookup all users within a given group
	 * 
	 * @param group
	 * @return
	 */
	public List<BelnoRenUser> getUsersForGroup(String group);

	/**
	 * lookup user's DProgs
	 * 
	 * @param sysId
	 * @return
	 */
	public List<DProg> getUserDProgs(String sysId);

	/**
	 * lookup users based on AppFn/AppFnCrud/AppFnCrudVal permissions
	 * 
	 * @return
	 */
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val);

	/**
	 * Narrows lookupUsersByAppFn to users who hold a domain matching the given one. The LDAP
	 * implementation always returns an empty list here, and always returns false from
	 * doesUserHaveAppFnAndDomain.
	 */
	public List<BelnoRenUser> lookupUsersByAppFnAndDomain(String app_fn, String app_fn_crud, String app_fn_crud_val, Domain domain);
	
	public boolean doesUserHaveAppFn(String username, String app_fn, String app_fn_crud, String app_fn_crud_val);

	public boolean doesUserHaveAppFnAndDomain(String username, String app_fn, String app_fn_crud, String app_fn_crud_val, Domain domain);

}
