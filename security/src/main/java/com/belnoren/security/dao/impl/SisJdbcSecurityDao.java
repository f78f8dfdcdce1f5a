package com.belnoren.security.dao.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.dao.SecurityDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.ConditionCode;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.model.UserServiceCapability;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * This is an implementation of the SecurityDao that allows us to use the SIS for getting
 * information about users but do not support any of the other operations.
 *
 */
public class SisJdbcSecurityDao implements SecurityDao {

	/** Logger **/
	protected Logger logger = Logger.getLogger(SisJdbcSecurityDao.class);

	/** The Spring Jdbc Template. **/
	protected JdbcTemplate jdbcTemplate;

	/** The SQL Query used to find ALL users in the SIS. **/
	private String lookupAllUsersQuery;

	/** The SQL Query used to find users in the SIS based on some user-specified modifications. **/
	private String lookupUsersQuery;
	
	/** The SQL Query used to find users in the SIS based on their name. **/
	private String lookupUserByNameQuery;

	/** The SQL Query used to find a user in the SIS based on their username. **/
	private String lookupUserByUsernameQuery;

	/** The SQL Query used to find a user in the SIS based on their SIS ID. **/
	private String lookupUserBySisIdQuery;

	/** The SQL Query used to find users in the SIS based on their SIS ID. **/
	private String lookupUsersBySisIdQuery;
	
	/** The SQL Query used to find users in the SIS based on their email. **/
	private String lookupUsersByEmailQuery;

	/** The SQL Query used to find all advisees of a user. **/
	private String lookupAdviseesQuery;

	/** The SQL Query used to find all advisors of a user. **/
	private String lookupAdvisorsQuery;

	/**
	 * @return the capability of this user service
	 */
	public UserServiceCapability getCapability() {
		// Only the lookup methods query the database; every other SecurityDao operation here logs
		// and either does nothing or returns an empty or false result, which matches a read-only
		// capability.
		return UserServiceCapability.READ;
	}

	/**
	 * Look up ALL of the BelnoRenUsers in the system using the lookupAllUsersQuery.
	 * @return a list of BelnoRenUser objects that ALL have the same fields populated
	 */
	@Override
	public List<BelnoRenUser> lookupAllUsers() {
		logger.debug("calling lookupAllUsers()");
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupAllUsersQuery)) {
			logger.trace("lookupAllUsersQuery: " + lookupAllUsersQuery);
			// Each row is mapped by column name, so the configured query must select user_id,
			// first_name, last_name, stu_id, email, password and notes. If a column is missing,
			// getString throws an SQLException, which JdbcTemplate rethrows as a Spring
			// DataAccessException.
			jdbcTemplate.query(lookupAllUsersQuery, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();
					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));	
					
					users.add(user);
				}
			});
			logger.debug("completed lookupAllUsers of BelnoRenUser, found "+users.size()+" user(s)");
			logger.debug("users found: " + users);
			// Either branch hands back a list, empty when no rows matched. Callers never receive
			// null from this method.
			if (users.size() > 0) {
				return users;
			} else {
				return new ArrayList<BelnoRenUser>();
			}
		} else {
			// A blank or unset query is treated as "no users" instead of an error.
			logger.info("LookupAllUsersQuery is null/empty. Returning Empty User List.");
			return new ArrayList<BelnoRenUser>();
		}
	}

	/**
	 * Look up BelnoRenUsers using a user defined 'where' clause.
	 * @param where - The SQL that will be appended to the lookupUsersQuery
	 * @param orderby - The SQL column and optional 'desc' - result rows will be ordered by this
	 * @return a list of BelnoRenUsers based on the where clause
	 */
	@Override
	public List<BelnoRenUser> lookupUsers(String where, String orderby) {
		logger.debug("calling lookupUsers()");
		String sql = lookupUsersQuery;
		if (StringUtils.isNotBlank(where)) {
			// The fragment is joined with " AND ", so lookupUsersQuery must already contain a
			// WHERE clause. ORDER BY is appended after it so that the clauses come in valid SQL
			// order.
			sql += " AND " + where;
		}
		if (StringUtils.isNotBlank(orderby)) {
			sql +=" ORDER BY "+orderby;
		}
		
		
		
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		// This tests the configured query, not sql. sql is already non-blank whenever where or
		// orderby was given, even if no query is configured.
		if (StringUtils.isNotBlank(lookupUsersQuery)) {
			logger.trace("lookupUsers: " + sql);
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();

					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));

					users.add(user);
				}
			});
			logger.debug("completed lookupUsers of BelnoRenUser, found "+users.size()+" user(s)");
			logger.debug("users found: " + users);
			if (users.size() > 0) {
				return users;
			} else {
				return new ArrayList<BelnoRenUser>();
			}
		} else {
			logger.info("LookupUsersQuery is null/empty. Returning Empty User List.");
			return new ArrayList<BelnoRenUser>();
		}
	}

	/**
	 * Look up BelnoRenUsers whose first and/or last name start with the given values.
	 * @param firstName - The first name of the user
	 * @param lastName - The last name of the user
	 * @return a list of BelnoRenUsers matching the given name(s)
	 */
	@Override
	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName) {
		// Each branch below always replaces both arrays, because the earlier check guarantees at
		// least one of the three name cases holds.
		Object[] parameters = new Object[0];
		int[] types = null;

		String sql = lookupUserByNameQuery;
		logger.debug("calling lookupUserByName() with firstName ["+firstName+"] and lastName ["+lastName+"]");
		// This check comes before the query is built, so a blank name pair throws even when no
		// name query is configured.
		if (StringUtils.isBlank(lastName) && StringUtils.isBlank(firstName)) {
			throw new IllegalArgumentException("A last or first name must be present for a name search.");
		}
		
		StringBuffer where = new StringBuffer();
		// The last-name placeholder is always appended before the first-name one, and the
		// parameter arrays below depend on that order.
		if (StringUtils.isNotBlank(lastName)) {
			where.append(" UPPER(last_name) like ? ");
		}
		if (StringUtils.isNotBlank(firstName)) {
			if (where.length() > 0) {
				where.append("AND");
			}
			where.append(" UPPER(first_name) like ? ");
		}
		
		// At least one name is non-blank past the check above, so this is always true and " AND "
		// is always appended. The configured query must therefore already end in a WHERE
		// condition.
		if (StringUtils.isNotBlank(where.toString())) {
			sql += " AND " + where.toString();
		}
		
		// The values are bound by position, so this order must match the order in which the
		// placeholders were appended to the where clause above. For example, lastName "smi" and
		// firstName "jo" bind "SMI%" then "JO%".
		if(StringUtils.isNotBlank(lastName) && StringUtils.isNotBlank(firstName) ){
			// both supplied, so we must add two parameters to the array, the last name first
			parameters = new Object[]{lastName.toUpperCase() + "%", firstName.toUpperCase() + "%"};
			types = new int[]{Types.VARCHAR,Types.VARCHAR};
		} else if(StringUtils.isNotBlank(lastName) && StringUtils.isBlank(firstName) ){
			// just lastName, so we must add one parameter to the array
			parameters = new Object[]{lastName.toUpperCase() + "%"};
			types = new int[]{Types.VARCHAR};
		} else if(StringUtils.isBlank(lastName) && StringUtils.isNotBlank(firstName) ){
			// just firstName, so we must add one parameter to the array
			parameters = new Object[]{firstName.toUpperCase() + "%"};
			types = new int[]{Types.VARCHAR};
		}
		
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupUserByNameQuery)) {
			logger.trace("lookupUserByName: " + sql);
			logger.trace("Parameters: " + parameters.toString());
			jdbcTemplate.query(sql, parameters, types, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();
		
					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));
		
					users.add(user);
				}
			});
		
			return users;
		} else {
			// Unlike most list lookups in this class, a missing name query gives null rather than
			// an empty list, so callers must check for null.
			logger.info("lookupUserByNameQuery is null/empty. Returning Null.");
			return null;
		}
	}

	/**
	 * Look up a BelnoRenUser using the users NetId.
	 * @param username - The user's netId
	 * @return the BelnoRenUser with the passed in username
	 */
	@Override
	public BelnoRenUser lookupUserByUsername(String username) {
		logger.debug("calling lookupUserByUsername() with username ["+username+"]");
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupUserByUsernameQuery)) {
			logger.trace("lookupUserByUsernameQuery: " + lookupUserByUsernameQuery);
			// trimToEmpty turns a null username into "", so the query still runs and binds an
			// empty string instead of failing. Trimming and upper-casing mean " jdoe " is bound as
			// "JDOE".
			logger.trace("Parameters: " + StringUtils.upperCase(StringUtils.trimToEmpty(username)));
			jdbcTemplate.query(lookupUserByUsernameQuery, new Object[] { StringUtils.upperCase(StringUtils
					.trimToEmpty(username)) }, new int[] { Types.VARCHAR }, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();

					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));

					users.add(user);
					}
				});
				// The guard avoids building the users string for the debug line when debug logging
				// is off.
				if (logger.isDebugEnabled()) {
					logger.debug("completed lookup of BelnoRenUser by username ["+username+"], found "+users.size()+" user(s)");
					logger.debug("users found: " + users);
				}
				// Only the first row is kept when the query matches several users. With no match,
				// the result is null rather than an exception.
				if (users.size() > 0) {
					logger.debug("returning BelnoRenUser "+users.get(0));
					return users.get(0);
				} else {
					return null;
				}
		} else {
			logger.info("lookupUserByUsernameQuery is null/empty. Returning Null.");
			return null;
		}
	}

	/**
	 * Look up a BelnoRenUser using the users SIS Id.
	 * @param sisId - The user's sisId
	 * @return the BelnoRenUser with the passed in sisId
	 */
	@Override
	public BelnoRenUser lookupUserBySisId(String sisId) {
		logger.debug("calling lookupUserBySisId() with sisId ["+sisId+"]");
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupUserBySisIdQuery)) {
			logger.trace("lookupUserBySisIdQuery: " + lookupUserBySisIdQuery);
			// As with username, null becomes "" and the id is trimmed and upper-cased before
			// binding.
			logger.trace("Parameters: " + StringUtils.upperCase(StringUtils.trimToEmpty(sisId)));
			jdbcTemplate.query(lookupUserBySisIdQuery, new Object[] { StringUtils.upperCase(StringUtils
					.trimToEmpty(sisId)) }, new int[] { Types.VARCHAR }, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();

					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));

					users.add(user);
				}
			});

			// Returns the first matching row or null. Use lookupUsersBySisId when every match is
			// needed.
			if (users.size() > 0) {
				return users.get(0);
			} else {
				return null;
			}
		} else {
			logger.info("lookupUserBySisIdQuery is null/empty. Returning Null.");
			return null;
		}
	}

	/**
	 * Look up a list of BelnoRenUser using the users SIS Id.
	 * @param sisId - The user's sisId
	 * @return the BelnoRenUsers with the passed in sisId
	 */
	@Override
	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		logger.debug("calling lookupUsersBySisId() with sisId ["+sisId+"]");
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupUsersBySisIdQuery)) {
			logger.trace("lookupUsersBySisIdQuery: " + lookupUsersBySisIdQuery);
			// Same normalisation as lookupUserBySisId, but every matching row is returned. The
			// result is an empty list, never null, when nothing matches.
			logger.trace("Parameters: " + StringUtils.upperCase(StringUtils.trimToEmpty(sisId)));
			jdbcTemplate.query(lookupUsersBySisIdQuery, new Object[] { StringUtils.upperCase(StringUtils
					.trimToEmpty(sisId)) }, new int[] { Types.VARCHAR }, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();
		
					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));
		
					users.add(user);
				}
			});
		
			return users;
		} else {
			logger.info("lookupUsersBySisIdQuery is null/empty. Returning Empty List.");
			return new ArrayList<BelnoRenUser>();
		}
	}

	/**
	 * Look up a BelnoRenUser using the users email address.
	 * @param email - The email address to compare to
	 * @return a list of BelnoRenUser with the passed in email address
	 */
	@Override
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		logger.debug("calling lookupUserByEmail() with email ["+email+"]");
		// Only null and "" are rejected. A whitespace-only address passes this check and is bound
		// as that whitespace followed by "%".
		if(email == null || email.length() == 0 ){
			throw new IllegalArgumentException("An email address must be present for the search.");
		}
		
		// The address is lower-cased and given a trailing "%", so this is a prefix match. For
		// example, "JDoe" binds "jdoe%" and also matches "jdoe2@...". This is case-insensitive
		// only if the configured query lower-cases the email column.
		Object[] parameters = {email.toLowerCase() + "%"};
		int[] types = { Types.VARCHAR };

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupUsersByEmailQuery)) {
			logger.trace("lookupUsersByEmailQuery: " + lookupUsersByEmailQuery);
			logger.trace("Parameters: " + parameters.toString());
			jdbcTemplate.query(lookupUsersByEmailQuery, parameters, types, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();
		
					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					user.setPassword(results.getString("password"));
					user.setNotes(results.getString("notes"));
		
					users.add(user);
				}
			});
		
			return users;
		}else {
			logger.info("lookupUsersByEmailQuery is null/empty. Returning Empty List.");
			return new ArrayList<BelnoRenUser>();
		}
	}

	/**
	 * Look up all advisees that are currently assigned to this advisor.
	 * @param username - The username of the advisor
	 * @return the list of all current advisees for this advisor
	 */
	@Override
	public List<String> lookupAdvisees(String username) {
		logger.debug("calling lookupAdvisees() with username ["+username+"]");

		final List<String> users = new ArrayList<String>();

		if (StringUtils.isNotBlank(lookupAdviseesQuery)) {
			logger.trace("lookupAdviseesQuery: " + lookupAdviseesQuery);
			logger.trace("Parameters: " + StringUtils.upperCase(StringUtils.trimToEmpty(username)));
			// No SQL type array is passed here, so the JDBC driver infers the parameter type. The
			// username is trimmed and upper-cased as in the other username lookups.
			jdbcTemplate.query(lookupAdviseesQuery, new Object[] { StringUtils.upperCase(StringUtils
					.trimToEmpty(username)) }, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					// Only the advisee usernames are collected, read from the "USER_ID" column.
					// The query has to return that column.
					users.add(results.getString("USER_ID"));
				}
			});

			return users;
		} else {
			logger.info("lookupAdviseesQuery is null/empty. Returning Empty List.");
			return new ArrayList<String>();
		}
	}

	/**
	 * Look up all advisor that are currently assigned to this student.
	 * @param studentUsername - The username of the student
	 * @return the list of all current advisor for this student
	 */
	@Override
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		logger.debug("calling lookupAdvisors() with username ["+studentUsername+"]");
		// Unlike the other username lookups, the student username is bound exactly as given,
		// without trimming or upper-casing, and null is passed through as null.
		Object[] parameters = { studentUsername };
		int[] types = { Types.VARCHAR };
		
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		if (StringUtils.isNotBlank(lookupAdvisorsQuery)) {
			logger.trace("lookupAdvisorsQuery: " + lookupAdvisorsQuery);
			logger.trace("Parameters: " + parameters.toString());
			jdbcTemplate.query(lookupAdvisorsQuery, parameters, types, new RowCallbackHandler() {
				public void processRow(ResultSet results) throws SQLException {
					BelnoRenUser user = new BelnoRenUser();
		
					user.setUsername(results.getString("user_id"));
					user.setFirstName(results.getString("first_name"));
					user.setLastName(results.getString("last_name"));
					user.setSisId(results.getString("stu_id"));
					user.setEmail(results.getString("email"));
					// setPassword is never called here, so the advisors returned carry no password
					// value from this query.
					user.setNotes(results.getString("notes"));
		
					users.add(user);
				}
			});
		
			return users;
		} else {
			logger.info("lookupAdvisorsQuery is null/empty. Returning Empty List.");
			return new ArrayList<BelnoRenUser>();
		}
	}

	/**
	 * @param group
	 * @return a Set of all roles assigned to the group
	 */
	@Override
	public Set<String> getRolesForGroup(String group) {
		logger.debug("The getRolesForGroup() function cannot be implemented for SisJdbcSecurityDao.");
		// Collections.emptySet() is immutable, so callers of these unsupported methods cannot add
		// to the returned collection.
		return Collections.emptySet();
	}

	/**
	 * Obtain all of the permissions (application/functions) assigned to the set of passed in groups. If
	 * not permissions exist for the groups, then return an empty set.
	 * 
	 * @param groups
	 *            - the list of groups to return permissions for
	 * @return a Set of all permissions assigned to the group
	 */
	@Override
	public Set<UserPermission> getRolesForGroups(List<String> groups) {
		logger.debug("The getRolesForGroups() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Finds all domains that a given user is part of
	 * 
	 * @param user
	 *            the user
	 * @return list of <code>Domain</code>
	 */
	@Override
	public List<Domain> findDomainsByUser(BelnoRenPrincipal user) {
		logger.debug("The findDomainsByUser() function cannot be implemented for SisJdbcSecurityDao.");
		// Collections.emptyList() is immutable, so callers must copy the result before adding to
		// it.
		return Collections.emptyList();
	}

	/**
	 * Finds all domains that a given group is part of
	 * 
	 * @param groupId
	 *            the group
	 * @return list of <code>Domain</code>
	 */
	@Override
	public List<Domain> findDomainsByGroup(String groupId) {
		logger.debug("The findDomainsByGroup() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Finds all condition codes that a given user is part of
	 * 
	 * @param user
	 *            the user
	 * @return list of <code>ConditionCode</code>
	 */
	@Override
	public List<ConditionCode> findConditionCodesForUser(BelnoRenPrincipal user) {
		logger.debug("The findConditionCodesForUser() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Obtain all of the permissions (application/functions) assigned to the passed in role. If not
	 * permissions exist for the role, then return an empty set.
	 * 
	 * @param roleName
	 *            - the role to return permissions for
	 * @return a Set of all permissions assigned to the role
	 */
	@Override
	public Set<UserPermission> getPermissionsForRole(String roleName) {
		logger.debug("The getPermissionsForRole() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Obtain all of the applications.
	 * 
	 * @return a Set of all applications
	 */
	@Override
	public Set<String> getApplications() {
		logger.debug("The getApplications() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Obtain all of the roles for a given application
	 * 
	 * @return a Set of all roles assigned to the application
	 */
	@Override
	public Set<String> getRolesForApplication(String application) {
		logger.debug("The getRolesForApplication() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Obtain all of the functions for a given application
	 * 
	 * @return a Set of all functions assigned to the application
	 */
	@Override
	public Set<String> getAppFunctions(String application) {
		logger.debug("The getAppFunctions() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Find out if the group has an application/function security level on the database.
	 * 
	 * @param group
	 *            to check for
	 * @param app_fn
	 * @param app_fn_crud
	 * @param app_fn_crud_val
	 * @return 'true' if the user has access, 'false' if not.
	 */
	@Override
	public boolean doesGroupHaveAppFn(String group, String app_fn, String app_fn_crud, String app_fn_crud_val) {
		logger.debug("The doesGroupHaveAppFn() function cannot be implemented for SisJdbcSecurityDao.");
		// Always false, so any access check routed through this DAO denies the group.
		return false;
	}

	/**
	 * Get a list of groups that are assigned to the role.
	 * 
	 * @param role
	 *            - the role to use for the group lookup
	 * @return the set of groups assigned to the role
	 */
	@Override
	public Set<String> getGroupsForRole(String role) {
		logger.debug("The getGroupsForRole() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptySet();
	}

	/**
	 * Deletes the given role and the record from the database
	 * 
	 * @param role
	 *            the role
	 */
	@Override
	public void deleteRole(String role) {
		// Does nothing beyond logging. The call returns normally, so callers get no sign that
		// nothing was deleted.
		logger.debug("The deleteRole() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Saves the permissions for the given role
	 * 
	 * @param role
	 *            the role
	 * @param permissions
	 *            the upermissions to save
	 */
	@Override
	public void savePermissions(String role, List<UserPermission> permissions) {
		logger.debug("The savePermissions() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Finds all users that have an application/function security function on the database.
	 * 
	 * @param app_fn
	 * @param app_fn_crud
	 * @param app_fn_crud_val
	 * @return the list of users that have access
	 */
	@Override
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val) {
		logger.debug("The lookupUsersByAppFn() function cannot be implemented for SisJdbcSecurityDao.");
		// Always empty, regardless of the application function arguments.
		return Collections.emptyList();
	}

	/**
	 * Finds whether a user has an application/function security function on the database.
	 * 
	 * @param username
	 *            to check for
	 * @param app_fn
	 * @param app_fn_crud
	 * @param app_fn_crud_val
	 * @return 'true' if the user has access, 'false' if not.
	 */
	@Override
	public boolean doesUserHaveAppFn(String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {
		logger.debug("The doesUserHaveAppFn() function cannot be implemented for SisJdbcSecurityDao.");
		// Always false, so any access check routed through this DAO denies the user.
		return false;
	}

	/**
	 * Delete the passed in user from the database.
	 * 
	 * @param user
	 *            - the user to delete
	 */
	@Override
	public void deleteUser(BelnoRenUser user) {
		logger.debug("The deleteUser() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Creates or Updates a user. If the user exists, update it. If it does not exist, create it.
	 * 
	 * @param user
	 *            - the user to save in the database
	 */
	@Override
	public void saveUser(BelnoRenUser user) {
		// Does nothing beyond logging. The user is not written anywhere, and no exception tells
		// the caller so.
		logger.debug("The saveUser() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Adds the user as one of the passed in users advisees.
	 * 
	 * @param username
	 *            - the advisor to add the advisee to
	 * @param advisee
	 *            - the advisee to add
	 */
	@Override
	public void addAdvisee(String username, String advisee) {
		logger.debug("The addAdvisee() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Removes the user as one of the passed in users advisees.
	 * 
	 * @param username
	 *            - the advisor to remove the advisee from
	 * @param advisee
	 *            - the advisee to remove
	 */
	@Override
	public void removeAdvisee(String username, String advisee) {
		logger.debug("The removeAdvisee() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Adds a role to a group
	 * 
	 * @param group
	 * @param role
	 */
	@Override
	public void addRoleToGroup(String group, String role) {
		logger.debug("The addRoleToGroup() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Removes a role from a group
	 * 
	 * @param group
	 * @param role
	 */
	@Override
	public void removeRoleFromGroup(String group, String role) {
		logger.debug("The removeRoleFromGroup() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Get a list of all groups in the database.
	 * 
	 * @return the list of all groups
	 */
	@Override
	public List<String> getAllGroups() {
		logger.debug("The getAllGroups() function cannot be implemented for SisJdbcSecurityDao.");
		// No groups are ever reported by this DAO, so group-based lookups built on it find
		// nothing.
		return Collections.emptyList();
	}

	/**
	 * Get the list of groups for the user.
	 * 
	 * @param username
	 *            - the username to use for the group lookup
	 * @return the list of groups for the user
	 */
	@Override
	public List<String> getGroupsForUser(String username) {
		logger.debug("The getGroupsForUser() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Find all users that are members of the passed in group.
	 * 
	 * @param group
	 *            - the group to find all users for
	 * @return a set of all users that are members of the group
	 */
	@Override
	public List<BelnoRenUser> getUsersForGroup(String group) {
		logger.debug("The getUsersForGroup() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Add the passed in group to the database.
	 * 
	 * @param groupName - the group to add
	 */
	@Override
	public void addGroup(String groupName) {
		logger.debug("The addGroup() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Delete a group from the database.
	 * 
	 * @param groupName - the group to delete
	 */
	@Override
	public void deleteGroup(String groupName) {
		logger.debug("The deleteGroup() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Add the passed in user to the passed in group.
	 * 
	 * @param username - the username to add to the group
	 * @param group - the group to add the user to
	 */
	@Override
	public void addGroupMember(String username, String group) {
		logger.debug("The addGroupMember() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Remove the passed in user from the passed in group.
	 * 
	 * @param username - the username to remove from the group
	 * @param group - the group to remove the user from
	 */
	@Override
	public void removeGroupMember(String username, String group) {
		logger.debug("The removeGroupMember() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Find all properties. The map that is stored within the database is a very basic key/value pair, using the propertyID, so the
	 * easiest way to save and retrieve properties for a user is to access them from the Dao layer directly.
	 * 
	 * @return the list of all properties
	 */
	@Override
	public List<BelnoRenProperty> getProperties() {
		logger.debug("The getProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Add the passed in property to the database. The map that is stored within the database is a very basic key/value pair, using the
	 * propertyID, so the easiest way to save and retrieve properties for a user is to access them from the Dao layer directly.
	 * 
	 * @param property
	 *            - The property to add
	 */
	@Override
	public void addProperty(BelnoRenProperty property) {
		logger.debug("The addProperty() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Update an existing property in the database. The map that is stored within the database is a very basic key/value pair, using the
	 * propertyID, so the easiest way to save and retrieve properties for a user is to access them from the Dao layer directly.
	 * 
	 * @param property
	 *            - The property to update
	 */
	@Override
	public void updateProperty(BelnoRenProperty property) {
		logger.debug("The updateProperty() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * Delete a property from the database. The map that is stored within the database is a very basic key/value pair, using the
	 * propertyID, so the easiest way to save and retrieve properties for a user is to access them from the Dao layer directly.
	 * 
	 * @param mappingId
	 *            - The mapping id use to determine which row to delete.
	 */
	@Override
	public void removeProperty(Integer mappingId) {
		logger.debug("The removeProperty() function cannot be implemented for SisJdbcSecurityDao.");
	}

	/**
	 * 
	 * A <code>SecurityDao</code> implementation must implement this iff it can support multi-app capability and it uses DNS-style
	 * hierarchical levels to identify levels.
	 * 
	 * Get a list of only the global property values.
	 * 
	 * @return the list of BelnoRenProperty objects
	 */
	@Override
	public List<BelnoRenProperty> getGlobalProperties() {
		logger.debug("The getGlobalProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Append all of the global properties to the List.
	 * 
	 * @param propertyId
	 *            - If this value starts with a '.', then only properties that END with the propertyId will be returned. If it ends
	 *            with a '.' then only properties that START with the propertyId will be returned. If there is no '.', then only an
	 *            exact value will be found.
	 */
	@Override
	public List<BelnoRenProperty> getGlobalProperties(String propertyId) {
		logger.debug("The getGlobalProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Get a list of only the application level property values based on the ApplicationID.
	 * 
	 * @param applicationId
	 *            - The application to retrieve properties for.
	 * @return the list of BelnoRenProperty objects
	 */
	@Override
	public List<BelnoRenProperty> getApplicationProperties(String applicationId) {
		logger.debug("The getApplicationProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Append all of the application properties to the List.
	 * 
	 * @param propertyId
	 *            - If this value starts with a '.', then only properties that END with the propertyId will be returned. If it ends
	 *            with a '.' then only properties that START with the propertyId will be returned. If there is no '.', then only an
	 *            exact value will be found.
	 */
	@Override
	public List<BelnoRenProperty> getApplicationProperties(String applicationId, String propertyId) {
		logger.debug("The getApplicationProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * 
	 * A <code>SecurityDao</code> implementation must implement this iff it can support multi-app capability and it uses DNS-style
	 * hierarchical levels to identify levels.
	 * 
	 * Get a list of only the group level property values based on the GroupID.
	 * 
	 * @param groupId
	 *            - The group to retrieve properties for.
	 * @return the list of BelnoRenProperty objects
	 */
	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId) {
		logger.debug("The getGroupProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Append all of the group properties to the List.
	 * 
	 * @param propertyId
	 *            - If this value starts with a '.', then only properties that END with the propertyId will be returned. If it ends
	 *            with a '.' then only properties that START with the propertyId will be returned. If there is no '.', then only an
	 *            exact value will be found.
	 */
	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId, String propertyId) {
		logger.debug("The getGroupProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * 
	 * A <code>SecurityDao</code> implementation must implement this iff it can support multi-app capability and it uses DNS-style
	 * hierarchical levels to identify levels.
	 * 
	 * Get a list of only the user level property values based on the UserID.
	 * 
	 * @param userId
	 *            - The user to retrieve properties for.
	 * @return the list of BelnoRenProperty objects
	 */
	@Override
	public List<BelnoRenProperty> getUserProperties(String userId) {
		logger.debug("The getUserProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}

	/**
	 * Append all of the user properties to the List.
	 * 
	 * @param propertyId
	 *            - If this value starts with a '.', then only properties that END with the propertyId will be returned. If it ends
	 *            with a '.' then only properties that START with the propertyId will be returned. If there is no '.', then only an
	 *            exact value will be found.
	 */
	@Override
	public List<BelnoRenProperty> getUserProperties(String userId, String propertyId) {
		logger.debug("The getUserProperties() function cannot be implemented for SisJdbcSecurityDao.");
		return Collections.emptyList();
	}
	/**
	 * @return the lookupAllUsersQuery
	 */
	public String getLookupAllUsersQuery() {
		return lookupAllUsersQuery;
	}

	/**
	 * @param lookupAllUsersQuery the lookupAllUsersQuery to set
	 */
	public void setLookupAllUsersQuery(String lookupAllUsersQuery) {
		this.lookupAllUsersQuery = lookupAllUsersQuery;
	}

	/**
	 * @return the lookupUsersQuery
	 */
	public String getLookupUsersQuery() {
		return lookupUsersQuery;
	}

	/**
	 * @param lookupUsersQuery the lookupUsersQuery to set
	 */
	public void setLookupUsersQuery(String lookupUsersQuery) {
		this.lookupUsersQuery = lookupUsersQuery;
	}
	/**
	 * @return the lookupUserByNameQuery
	 */
	public String getLookupUserByNameQuery() {
		return lookupUserByNameQuery;
	}

	/**
	 * @param lookupUserByNameQuery the lookupUserByNameQuery to set
	 */
	public void setLookupUserByNameQuery(String lookupUserByNameQuery) {
		this.lookupUserByNameQuery = lookupUserByNameQuery;
	}

	/**
	 * @return the lookupUserByUsernameQuery
	 */
	public String getLookupUserByUsernameQuery() {
		return lookupUserByUsernameQuery;
	}

	/**
	 * @param lookupUserByUsernameQuery the lookupUserByUsernameQuery to set
	 */
	public void setLookupUserByUsernameQuery(String lookupUserByUsernameQuery) {
		this.lookupUserByUsernameQuery = lookupUserByUsernameQuery;
	}

	/**
	 * @return the lookupUserBySisIdQuery
	 */
	public String getLookupUserBySisIdQuery() {
		return lookupUserBySisIdQuery;
	}

	/**
	 * @param lookupUserBySisIdQuery the lookupUserBySisIdQuery to set
	 */
	public void setLookupUserBySisIdQuery(String lookupUserBySisIdQuery) {
		this.lookupUserBySisIdQuery = lookupUserBySisIdQuery;
	}

	/**
	 * @return the lookupUsersBySisIdQuery
	 */
	public String getLookupUsersBySisIdQuery() {
		return lookupUsersBySisIdQuery;
	}

	/**
	 * @param lookupUsersBySisIdQuery the lookupUsersBySisIdQuery to set
	 */
	public void setLookupUsersBySisIdQuery(String lookupUsersBySisIdQuery) {
		this.lookupUsersBySisIdQuery = lookupUsersBySisIdQuery;
	}

	/**
	 * @return the lookupUsersByEmailQuery
	 */
	public String getLookupUsersByEmailQuery() {
		return lookupUsersByEmailQuery;
	}

	/**
	 * @param lookupUsersByEmailQuery the lookupUsersByEmailQuery to set
	 */
	public void setLookupUsersByEmailQuery(String lookupUsersByEmailQuery) {
		this.lookupUsersByEmailQuery = lookupUsersByEmailQuery;
	}

	/**
	 * @return the lookupAdviseesQuery
	 */
	public String getLookupAdviseesQuery() {
		return lookupAdviseesQuery;
	}

	/**
	 * @param lookupAdviseesQuery the lookupAdviseesQuery to set
	 */
	public void setLookupAdviseesQuery(String lookupAdviseesQuery) {
		this.lookupAdviseesQuery = lookupAdviseesQuery;
	}

	/**
	 * @return the lookupAdvisorsQuery
	 */
	public String getLookupAdvisorsQuery() {
		return lookupAdvisorsQuery;
	}

	/**
	 * @param lookupAdvisorsQuery the lookupAdvisorsQuery to set
	 */
	public void setLookupAdvisorsQuery(String lookupAdvisorsQuery) {
		this.lookupAdvisorsQuery = lookupAdvisorsQuery;
	}

	/**
	 * @return the logger
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(Logger logger) {
		// Replacing the logger changes where all messages from this instance go, including those
		// from row callbacks created after the change.
		this.logger = logger;
	}

	/**
	 * jdbcTemplate stays null until this is called, so any lookup with a configured query fails
	 * before a DataSource is set. Each call replaces the template with a new one bound to the
	 * given DataSource.
	 */
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
