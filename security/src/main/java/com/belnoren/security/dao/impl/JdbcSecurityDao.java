/*
 * Reads and writes users, groups, roles, permissions, org domains, advisor links and properties in
 * a relational store through Spring's JdbcTemplate. Each public method logs its SQL and arguments
 * at trace level, runs one or more statements, and maps the result rows into model objects,
 * usually through an anonymous RowCallbackHandler that appends to a local collection the method
 * then returns. Most read SQL lives in mutable string fields with setters, so configuration can
 * swap the statements, while most write statements are written inline. setDataSource must run
 * before any data method because it creates the shared template. saveUser sends each user through
 * an existence check to either an insert or an update, and both encode passwords with the
 * configured encoder.
 */
package com.belnoren.security.dao.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.dao.SecurityDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.ConditionCode;
import com.belnoren.security.model.UserPermission;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.security.authentication.encoding.BasePasswordEncoder;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;

/**
 * Group ids are mostly normalized with StringUtils.upperCase(StringUtils.trimToEmpty(..)) before
 * binding, so ' staff ' becomes 'STAFF' and null becomes an empty string instead of failing. Many
 * queries also apply UPPER to both sides, so group and user matching ignores case, while role ids
 * and application ids are usually compared exactly.
 */
public class JdbcSecurityDao implements SecurityDao {

	/**
	 * Protected so subclasses log under the same category; every method frames its trace output
	 * with a banner line, the SQL text and the arguments.
	 */
	protected Logger logger = Logger.getLogger(JdbcSecurityDao.class);

	/**
	 * Stays null until setDataSource is called, and every data method dereferences it, so calling
	 * a data method before configuration raises NullPointerException.
	 */
	protected JdbcTemplate jdbcTemplate;

	// by default, an Md5PasswordEncoder is used; it can be replaced through the setter.
	private BasePasswordEncoder passwordEncoder = new Md5PasswordEncoder();

	/**
	 * Only createNewUser reads this field, storing it (after encoding) when a new user has a blank
	 * password. If it is never set it stays null, and encodePassword passes that null through
	 * unchanged.
	 */
	private String defaultPassword;
	
	public void populateRoleDefinitionsForApplication() {
		// this DAO implementation is a no-op.
	}

	/**
	 * Builds the union of permissions granted to any of the given groups. For each group it runs
	 * getRolesForGroupsQuery, and for every role row it fetches that role's permissions through
	 * getPermissionsForRole, so the cost is one query per group plus one per role row. A single
	 * handler and a single result set serve all groups, so permissions from different groups
	 * accumulate together. An empty group list returns an empty set.
	 */
	@Override
	public Set<UserPermission> getRolesForGroups(List<String> groups) {
		final Set<UserPermission> permissions = new HashSet<UserPermission>();

		logger.trace("========= JdbcSecurityDao.getRolesForGroups() =========");
		logger.trace("\tQuery: " + getRolesForGroupsQuery);
		logger.trace("\tArgs: [" + groups + "]");

		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				// The role query must return a column named role_id, because the handler reads it
				// by name.
				String roleName = results.getString("role_id");
				Set<UserPermission> rolePerms = getPermissionsForRole(roleName);
				// getPermissionsForRole is a public, non-final method that a subclass could
				// override, so a null result counts as no permissions instead of breaking the
				// loop.
				if(null == rolePerms) {
					rolePerms = new HashSet<UserPermission>();
				}

				// A permission equal (by UserPermission.equals) to one already collected is not
				// added a second time; merge is called on the stored instance instead. Example:
				// roles A and B both cover the same app function, so A's entry is added first and
				// B's entry is then merged onto it, leaving one combined entry.
				for(UserPermission perm : rolePerms) {
					if(permissions.contains(perm)) {
						// merge onto previous one
						for(UserPermission existing : permissions) {
							if(existing.equals(perm)) {
								existing.merge(perm);
								break;
							}
						}
					}
					else {
						permissions.add(perm);
					}
				}
			}
		};

		// Each group name is trimmed and upper-cased before binding, e.g. ' faculty ' becomes
		// 'FACULTY'. A null entry becomes an empty string instead of failing, but the groups list
		// itself must not be null.
		for(String group : groups) {
			jdbcTemplate.query(getRolesForGroupsQuery,
					new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group))}, new int[] { Types.VARCHAR},
					handler);
		}

		logger.trace("====================================================");

		return permissions;
	}

	@Override
	public List<ConditionCode> findConditionCodesForUser(
			BelnoRenPrincipal user) {
		// no condition code store is implemented; always returns an empty list.
		return new ArrayList<ConditionCode>();
	}

	/**
	 * Returns one Domain for each mapping row of the user, filling only the six level columns. The
	 * username is bound as given, because the default query applies UPPER to both sides. No match
	 * gives an empty list. The user must be non-null, because getUsername is called while the
	 * trace message is built.
	 */
	@Override
	public List<Domain> findDomainsByUser(BelnoRenPrincipal user) {
		final List<Domain> domainList = new ArrayList<Domain>();

		logger.trace("========= JdbcSecurityDao.findDomainsByUser() =========");
		logger.trace("\tQuery: " + findDomainsByUserQuery);
		logger.trace("\tArgs: [" + user.getUsername() + "]");

		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				String levelOne = results.getString("level_1");
				String levelTwo = results.getString("level_2");
				String levelThree = results.getString("level_3");
				String levelFour = results.getString("level_4");
				String levelFive = results.getString("level_5");
				String levelSix = results.getString("level_6");

				// Only the six organisational levels come from the row; the five remaining
				// constructor arguments are always null here.
				Domain domain = new Domain(levelOne, levelTwo, levelThree,
						levelFour, levelFive, levelSix, null, null, null, null, null);

				domainList.add(domain);
			}
		};

		this.jdbcTemplate.query(findDomainsByUserQuery,
				new Object[] { user.getUsername()}, new int[] { Types.VARCHAR },
				handler);

		logger.trace("====================================================");

		return domainList;
	}

	/**
	 * Maps rows the same way as findDomainsByUser but keys on group_id. The group id is trimmed
	 * and upper-cased first, so null is bound as an empty string.
	 */
	@Override
	public List<Domain> findDomainsByGroup(String groupId) {
		final List<Domain> domainList = new ArrayList<Domain>();

		logger.trace("========= JdbcSecurityDao.findDomainsByGroup() =========");
		logger.trace("\tQuery: " + findDomainsByGroupQuery);
		logger.trace("\tArgs: [" + groupId + "]");

		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				String levelOne = results.getString("level_1");
				String levelTwo = results.getString("level_2");
				String levelThree = results.getString("level_3");
				String levelFour = results.getString("level_4");
				String levelFive = results.getString("level_5");
				String levelSix = results.getString("level_6");

				Domain domain = new Domain(levelOne, levelTwo, levelThree,
						levelFour, levelFive, levelSix, null, null, null, null, null);

				domainList.add(domain);
			}
		};

		this.jdbcTemplate.query(findDomainsByGroupQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(groupId))}, new int[] { Types.VARCHAR },
				handler);

		logger.trace("====================================================");

		return domainList;
	}

	/**
	 * Turns each row of the role's permission join into a UserPermission, parsing the four can_*
	 * text columns with Access.parse; getRolesForGroups relies on it for each role. The role name
	 * is bound unchanged and the default query compares it exactly, so role ids are case-sensitive
	 * here, unlike group ids. Rows that are equal under UserPermission.equals collapse into one
	 * entry in the HashSet.
	 */
	@Override
	public Set<UserPermission> getPermissionsForRole(String roleName) {
		final Set<UserPermission> permSet = new HashSet<UserPermission>();

		logger.trace("========= JdbcSecurityDao.getPermissionsForRole() =========");
		logger.trace("\tQuery: " + getPermissionsForRoleQuery);
		logger.trace("\tArgs: [" + roleName + "]");

		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet result) throws SQLException {
				UserPermission permission = new UserPermission();
				permission.setAppFunction(result.getString("app_fn"));
				permission.setCanCreate(Access.parse(result
						.getString("can_create")));
				permission.setCanDelete(Access.parse(result
						.getString("can_delete")));
				permission.setCanUpdate(Access.parse(result
						.getString("can_update")));
				permission.setCanRead(Access.parse(result
						.getString("can_read")));

				permSet.add(permission);
			}
		};

		// No type array is passed, so JdbcTemplate works out the SQL type from the role name's
		// Java value.
		this.jdbcTemplate.query(getPermissionsForRoleQuery,
				new Object[] { roleName }, handler);

		logger.trace("====================================================");

		return permSet;
	}

	/**
	 * Collects the distinct app_id values. The default query sorts them, but the HashSet drops
	 * that order. Each value is cast to String, so a replacement query must return app_id as a
	 * character column.
	 */
	@Override
	public Set<String> getApplications() {
		logger.trace("========= JdbcSecurityDao.getApplications() =========");
		logger.trace("\tQuery: " + getApplicationsQuery);

		List<Map<String, Object>> results = jdbcTemplate
				.queryForList(getApplicationsQuery);

		Set<String> apps = new HashSet<String>();
		for (Map<String, Object> entry : results) {
			apps.add((String) entry.get("app_id"));
		}

		logger.trace("====================================================");

		return apps;
	}

	/**
	 * Returns the roles that have at least one permission row for a function belonging to the
	 * given application. The application id is bound unchanged and compared exactly, and the
	 * query's ORDER BY is lost in the HashSet.
	 */
	@Override
	public Set<String> getRolesForApplication(String application) {
		logger.trace("========= JdbcSecurityDao.getRolesForApplication() =========");
		logger.trace("\tQuery: " + getRolesForApplicationQuery);
		logger.trace("\tArgs: [" + application + "]");

		Set<String> roles = new HashSet<String>();
		List<Map<String, Object>> results = this.jdbcTemplate.queryForList(
				getRolesForApplicationQuery, new String[] { application });

		for (Map<String, Object> entry : results) {
			roles.add((String) entry.get("role_id"));
		}

		logger.trace("====================================================");

		return roles;
	}

	/**
	 * Lists the app functions registered for one application. The id is bound unchanged, and the
	 * result is a HashSet, so the query's ordering is not kept.
	 */
	@Override
	public Set<String> getAppFunctions(String application) {
		logger.trace("========= JdbcSecurityDao.getAppFunctions() =========");
		logger.trace("\tQuery: " + getAppFunctionsQuery);
		logger.trace("\tArgs: [" + application + "]");

		Set<String> appFn = new HashSet<String>();
		List<Map<String, Object>> results = this.jdbcTemplate.queryForList(
				getAppFunctionsQuery, new String[] { application });

		for (Map<String, Object> entry : results) {
			appFn.add((String) entry.get("app_fn"));
		}

		logger.trace("====================================================");

		return appFn;
	}

	/**
	 * Checks whether any role mapped to the group grants the given app function with a given value
	 * in one CRUD column. app_fn_crud names that column and is spliced into the SQL text in place
	 * of the [APP_FN_CRUD] token, because JDBC cannot bind a column name as a parameter;
	 * app_fn_crud_val is bound normally. Example: 'can_read' turns the tail of the query into
	 * 'rr.can_read = ?'.
	 */
	@Override
	public boolean doesGroupHaveAppFn(String group, String app_fn, String app_fn_crud, String app_fn_crud_val) {

		String query = doesGroupHaveAppFnQuery.replace("[APP_FN_CRUD]", app_fn_crud);

		logger.trace("========= JdbcSecurityDao.doesGroupHaveAppFn() =========");
		logger.trace("\tQuery: " + query);
		logger.trace("\tArgs: [" + group + ", " + app_fn + ", " + app_fn_crud_val + "]");


		// The argument order follows the placeholders: the normalized group, then the function,
		// then the expected value.
		Object[] args = new Object[]{ StringUtils.upperCase(StringUtils.trimToEmpty(group)), app_fn, app_fn_crud_val};
		List<Map<String, Object>> list = jdbcTemplate.queryForList(query, args);

		// Any matching row means the group has the function; the row contents are never read.
		if (list.size() > 0)
			return true;

		logger.trace("====================================================");

		return false;
	}

	/**
	 * Lists the groups mapped to a role. The role is bound unchanged and matched exactly, and the
	 * result set does not keep the query's ordering.
	 */
	@Override
	public Set<String> getGroupsForRole(String role) {
		logger.trace("========= JdbcSecurityDao.getGroupsForRole() =========");
		logger.trace("\tQuery: " + getGroupsForRoleQuery);
		logger.trace("\tArgs: [" + role + "]");

		Set<String> groups = new HashSet<String>();
		List<Map<String, Object>> results = this.jdbcTemplate.queryForList(
				getGroupsForRoleQuery, new String[] { role });

		for (Map<String, Object> entry : results) {
			groups.add((String) entry.get("group_id"));
		}

		logger.trace("====================================================");

		return groups;
	}
	
	/**
	 * Reads role ids straight from red_role_mapping, without the red_roles join that
	 * getRolesForGroupsQuery uses. A role mapped to the group but with no permission rows is
	 * therefore listed here but contributes nothing in getRolesForGroups.
	 */
	@Override
	public Set<String> getRolesForGroup(String group) {
		logger.trace("========= JdbcSecurityDao.getRolesForGroup() =========");
		logger.trace("\tQuery: " + getRolesForGroupQuery);
		logger.trace("\tArgs: [" + group + "]");

		final Set<String> roles = new HashSet<String>();
		
		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				roles.add(results.getString("role_id"));
			}
		};

		this.jdbcTemplate.query(
				getRolesForGroupQuery, new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group))}, handler);

		logger.trace("====================================================");

		return roles;
	}
	
	/**
	 * Removes the role's group mappings first and then its permission rows, matching the role id
	 * exactly. Deleting a role that does not exist is not an error; both updates simply affect
	 * zero rows.
	 */
	@Override
	public void deleteRole(String role) {
		logger.trace("========= JdbcSecurityDao.deleteRole() =========");
		logger.trace("\tArgs: [" + role + "]");

		String roleMapping = "DELETE FROM red_role_mapping WHERE role_id = ?";
		String roles = "DELETE FROM red_roles WHERE role_id = ?";
		
		this.jdbcTemplate.update(roleMapping, new Object[] {role});
		this.jdbcTemplate.update(roles, new Object[] {role});
		
		logger.trace("====================================================");
	}
	
	/**
	 * Replaces the role's whole permission list: every existing row for the role is deleted, then
	 * one row is inserted per permission, so an empty list leaves the role with no permission
	 * rows. Access values are written with toAbbr, and getPermissionsForRole reads these columns
	 * back through Access.parse.
	 */
	@Override
	public void savePermissions(String role, List<UserPermission> permissions) {
		logger.trace("========= JdbcSecurityDao.savePermissions() =========");
		logger.trace("\tArgs: [" + role + "," + permissions + "]");

		String query = "INSERT INTO red_roles (role_id, app_fn, can_read, can_update, can_create, can_delete) VALUES (?, ?, ?, ?, ?, ?)";
		
		try {
		
			this.jdbcTemplate.update("DELETE FROM red_roles WHERE role_id = ?", new Object[] {role});
			
			for(UserPermission perm : permissions) {
				// The values follow the column list (read, update, create, delete), which is a
				// different order from the one getPermissionsForRole uses when it sets them. Each
				// getter's Access must be non-null, since toAbbr is called on it.
				this.jdbcTemplate.update(query, 
						new Object[] { 
						role,
						perm.getAppFunction(),
						perm.getCanRead().toAbbr(),
						perm.getCanUpdate().toAbbr(),
						perm.getCanCreate().toAbbr(),
						perm.getCanDelete().toAbbr()
				});
			}
		}
		catch(Throwable t) {
			// A failure from the delete or from any insert is logged with the role name and then
			// rethrown to the caller.
			logger.error("Unable to delete permissions on role '" + role + "'");
			logger.error(t);
			throw((RuntimeException)t);
		}

		logger.trace("====================================================");
	}
	
	/**
	 * Default SQL for the read methods, and setters can replace each one. A replacement must keep
	 * the same number and order of ? placeholders and must return the column names that the row
	 * handlers read, such as role_id here.
	 */
	private String getRolesForGroupsQuery = 
	"SELECT DISTINCT a.role_id FROM red_roles a, red_role_mapping b WHERE a.role_id = b.role_id AND UPPER(b.group_id) = UPPER(?)";

	private String findDomainsByUserQuery = "SELECT level_1, level_2, level_3, level_4, level_5, level_6 FROM red_org_domain_mapping WHERE UPPER(user_id) = UPPER(?)";

	private String findDomainsByGroupQuery = "SELECT level_1, level_2, level_3, level_4, level_5, level_6 FROM red_org_domain_mapping WHERE UPPER(group_id) = UPPER(?)";

	/**
	 * The join with red_app_fn keeps only functions registered there, so permission rows in
	 * red_roles whose app_fn is missing from red_app_fn are not returned.
	 */
	private String getPermissionsForRoleQuery = "SELECT role_id, a.app_fn, can_read, can_update, can_create, can_delete FROM red_app_fn a, red_roles b WHERE a.app_fn = b.app_fn AND role_id = ?";
	
	
	
	private String getApplicationsQuery = "SELECT DISTINCT app_id FROM red_app_fn ORDER BY app_id";

	private String getRolesForApplicationQuery = "SELECT DISTINCT a.role_id FROM red_roles a, red_app_fn b WHERE a.app_fn = b.app_fn AND b.app_id = ? ORDER BY a.role_id";

	private String getAppFunctionsQuery = "SELECT app_fn FROM red_app_fn WHERE app_id = ? ORDER BY app_fn";

	/**
	 * [APP_FN_CRUD] is a literal token that doesGroupHaveAppFn replaces with a column name before
	 * it binds its three parameters, so a replacement query must keep both the token and the
	 * placeholder order.
	 */
	private String doesGroupHaveAppFnQuery = 
		"SELECT rrm.group_id FROM red_roles rr, red_role_mapping rrm " + 
		"WHERE rr.role_id = rrm.role_id AND UPPER(rrm.group_id) = UPPER(?) AND rr.app_fn = ? AND rr.[APP_FN_CRUD] = ? ";
	
	private String getGroupsForRoleQuery = "SELECT group_id FROM red_role_mapping WHERE role_id = ? ORDER BY group_id";
	
	private String getRolesForGroupQuery = "SELECT role_id FROM red_role_mapping WHERE UPPER(group_id) = UPPER(?) ORDER BY role_id";

	/**
	 * lookupUsers and lookupUserByName append ' WHERE ...' and ' ORDER BY ...' to this text, so a
	 * replacement must not carry its own WHERE or ORDER BY clause.
	 */
	private String lookupAllUsersQuery = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM red_user";

	/**
	 * The parameter side has no UPPER, so callers must pass a value that is already trimmed and
	 * upper-cased, and lookupUserByUsername does so. RTRIM on the column lets stored ids with
	 * trailing spaces still match.
	 */
	private String lookupUserByUsernameQuery = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM red_user WHERE UPPER(RTRIM(user_id)) = ?";

	private String lookupUserBySisIdQuery = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM red_user WHERE UPPER(RTRIM(stu_id)) = ?";

	/**
	 * The default text is the same as lookupUserBySisIdQuery; the single and list lookups differ
	 * only in how many matches they hand back.
	 */
	private String lookupUsersBySisIdQuery = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM red_user WHERE UPPER(RTRIM(stu_id)) = ?";

	/**
	 * A prefix match against the lower-cased email, for which lookupUsersByEmail supplies a
	 * lower-cased value ending in %.
	 */
	private String lookupUsersByEmailQuery = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM red_user WHERE LOWER(email) like ?";

	/**
	 * Password is not selected, so users built from this query have no password. With no DISTINCT,
	 * a user reached through several groups or roles appears once for each matching path. The
	 * [APP_FN_CRUD] token is replaced the same way as in doesGroupHaveAppFnQuery.
	 */
	private String lookupUsersByAppFnQuery = "SELECT  ru.user_id, ru.first_name, ru.last_name, ru.STU_ID, ru.email, ru.NOTES FROM red_user_group rug, red_role_mapping rrm, red_roles rr, red_user ru WHERE rug.GROUP_ID = rrm.GROUP_ID AND rr.role_id = rrm.role_id AND ru.user_id = rug.user_id AND rr.app_fn = ? AND rr.[APP_FN_CRUD] = ? ";
	
	/**
	 * The placeholders run function, value, username, and doesUserHaveAppFn binds its parameters
	 * in that order.
	 */
	private String doesUserHaveAppFnQuery = "SELECT ru.user_id, ru.first_name, ru.last_name, ru.STU_ID, ru.email, ru.NOTES FROM red_user_group rug, red_role_mapping rrm, red_roles rr, red_user ru WHERE rug.GROUP_ID = rrm.GROUP_ID AND rr.role_id = rrm.role_id AND ru.user_id = rug.user_id AND rr.app_fn = ? AND rr.[APP_FN_CRUD] = ? AND UPPER(ru.user_id) = UPPER(?)";

	/**
	 * The advisor id is compared after RTRIM and UPPER on the column only, so the caller must
	 * upper-case the argument, which lookupAdvisees does.
	 */
	private String lookupAdviseesQuery = "SELECT member_id FROM red_realm WHERE UPPER(RTRIM(user_id)) = ?";

	/**
	 * The member id is compared exactly and the advisor's user row is joined in, so the result
	 * columns match the user mapping in lookupAdvisors.
	 */
	private String lookupAdvisorsQuery = "SELECT ru.user_id, ru.first_name, ru.last_name, ru.stu_id, ru.email, ru.NOTES FROM red_realm rr, red_user ru WHERE rr.user_id = ru.user_id AND rr.member_id = ?";

	private String getAllGroupsQuery = "SELECT group_id as group_id FROM red_group ORDER BY group_id";

	private String getGroupsForUserQuery = "SELECT group_id FROM red_user_group WHERE UPPER(user_id) = UPPER(?)";

	private String getUsersForGroupQuery = "SELECT a.first_name, a.last_name, a.user_id, a.stu_id, a.email, notes FROM red_user a, red_user_group b WHERE a.user_id = b.user_id AND UPPER(b.group_id) = UPPER(?)";

	/**
	 * The handler reads the SELECT * result by name, so the table must keep the property_id and
	 * description columns.
	 */
	private String getPropertiesQuery = "SELECT * FROM red_property_desc";

	/**
	 * The entity_type literals GLOBAL, APPLICATION, GROUP and USER split the one mapping table
	 * into four scopes that the property getters query separately.
	 */
	private String getGlobalPropertiesQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'GLOBAL'";

	private String getGlobalPropertiesByIdQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'GLOBAL' AND property_id = ?";

	/**
	 * entity_id is compared exactly and getApplicationProperties upper-cases its argument, so only
	 * rows stored with an upper-case entity id are found.
	 */
	private String getApplicationPropertiesQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'APPLICATION' AND entity_id = ?";

	private String getApplicationPropertiesByIdQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'APPLICATION' AND entity_id = ? AND property_id = ?";

	/**
	 * Unlike the application and user variants, this query also upper-cases the column, so stored
	 * group ids match in any case.
	 */
	private String getGroupPropertiesQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'GROUP' AND UPPER(entity_id) = ?";

	private String getGroupPropertiesByIdQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'GROUP' AND UPPER(entity_id) = ? AND UPPER(property_id) = ?";

	/**
	 * As with applications, entity_id is compared exactly against the upper-cased user id passed
	 * by getUserProperties.
	 */
	private String getUserPropertiesQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'USER' AND entity_id = ? ";

	private String getUserPropertiesByIdQuery = "SELECT * FROM red_property_domain_mapping WHERE entity_type = 'USER' AND entity_id = ? AND property_id = ?";

	/**
	 * Builds a new JdbcTemplate over the data source. It must be called before any data method,
	 * and calling it again replaces the template used by later calls.
	 */
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Passing null turns encoding off, because encodePassword then returns the plain text
	 * unchanged.
	 */
	public void setPasswordEncoder(BasePasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

	public void setDefaultPassword(String password) {
		this.defaultPassword = password;
	}

	/**
	 * Each query setter replaces one default statement. The new text must keep the placeholders
	 * and result columns that the matching method expects.
	 */
	public void setGetRolesForGroupsQuery(String getRolesForGroupsQuery) {
		this.getRolesForGroupsQuery = getRolesForGroupsQuery;
	}

	public void setFindDomainsByUserQuery(String query) {
		this.findDomainsByUserQuery = query;
	}

	public void setFindDomainsByGroupQuery(String query) {
		this.findDomainsByGroupQuery = query;
	}

	public void setGetPermissionsForRoleQuery(String query) {
		this.getPermissionsForRoleQuery = query;
	}

	public void setGetApplicationsQuery(String query) {
		this.getApplicationsQuery = query;
	}

	public void setGetRolesForApplicationQuery(String query) {
		this.getRolesForApplicationQuery = query;
	}

	public void setGetAppFunctionsQuery(String query) {
		this.getAppFunctionsQuery = query;
	}

	public void setDoesGroupHaveAppFnQuery(String query) {
		this.doesGroupHaveAppFnQuery = query;
	}

	public void setGetGroupsForRoleQuery(String query) {
		this.getGroupsForRoleQuery = query;
	}
	
	public void setGetRolesForGroupQuery(String query) {
		this.getRolesForGroupQuery =query;
	}

	public void setLookupAllUsersQuery(String query) {
		this.lookupAllUsersQuery = query;
	}

	public void setLookupUserByUsernameQuery(String query) {
		this.lookupUserByUsernameQuery = query;
	}

	public void setLookupUserBySisIdQuery(String query) {
		this.lookupUserBySisIdQuery = query;
	}

	public void setLookupUsersBySisIdQuery(String query) {
		this.lookupUsersBySisIdQuery = query;
	}

	public void setLookupUsersByEmailQuery(String query) {
		this.lookupUsersByEmailQuery = query;
	}

	public void setLookupUsersByAppFnQuery(String query) {
		this.lookupUsersByAppFnQuery = query;
	}
	
	public void setDoesUserHaveAppFnQuery(String query) {
		this.doesUserHaveAppFnQuery = query;
	}
	

	public void setLookupAdviseesQuery(String query) {
		this.lookupAdviseesQuery = query;
	}

	public void setLookupAdvisorsQuery(String query) {
		this.lookupAdvisorsQuery = query;
	}

	public void setGetAllGroupsQuery(String query) {
		this.getAllGroupsQuery = query;
	}

	public void setGetGroupsForUserQuery(String query) {
		this.getGroupsForUserQuery = query;
	}

	public void setGetUsersForGroupQuery(String query) {
		this.getUsersForGroupQuery = query;
	}

	public void setGetPropertiesQuery(String query) {
		this.getPropertiesQuery = query;
	}

	public void setGetGlobalPropertiesQuery(String query) {
		this.getGlobalPropertiesQuery = query;
	}

	public void setGetApplicationPropertiesQuery(String query) {
		this.getApplicationPropertiesQuery = query;
	}

	public void setGetGroupPropertiesQuery(String query) {
		this.getGroupPropertiesQuery = query;
	}

	public void setGetUserPropertiesQuery(String query) {
		this.getUserPropertiesQuery = query;
	}

	/**
	 * Maps every red_user row, password column included, into a user object. It returns null
	 * rather than an empty list when no rows exist, so callers must check for null. At debug level
	 * the whole list is logged through its toString.
	 */
	@Override
	public List<BelnoRenUser> lookupAllUsers() {
		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();

		logger.trace("========= JdbcSecurityDao.lookupAllUsers() =========");
		logger.trace("\tQuery: " + lookupAllUsersQuery);

		jdbcTemplate.query(lookupAllUsersQuery, new RowCallbackHandler() {
			@Override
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

		logger.debug("completed lookupAllUsers of BelnoRenUser, found "
				+ users.size() + " user(s)");
		logger.debug("users found: " + users);

		logger.trace("====================================================");

		if (users.size() > 0) {
			return users;
		}
		return null;
	}

	@Override
	public List<BelnoRenUser> lookupUsers(String where, String orderby) {
		logger.trace("========= JdbcSecurityDao.lookupUsers() =========");
		logger.trace("\tQuery: " + lookupAllUsersQuery);
		logger.trace("\tArgs: [" + where + ", " + orderby + "]");

		String query = lookupAllUsersQuery;

		if (StringUtils.isNotBlank(where)) {
			query += " WHERE " + where;
		}

		if (StringUtils.isNotBlank(orderby)) {
			query += " ORDER BY " + orderby;
		}

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(query, new RowCallbackHandler() {
			@Override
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

		logger.debug("completed lookupUsers of BelnoRenUser, found "
				+ users.size() + " user(s)");
		logger.debug("users found: " + users);

		if (users.size() > 0) {
			return users;
		}
		logger.trace("====================================================");

		return null;
	}

	/**
	 * A case-insensitive prefix search on names that requires at least one name. Each non-blank
	 * name adds an 'UPPER(col) like ?' clause bound to the upper-cased name followed by '%'.
	 * Example: lastName 'smi' and firstName 'jo' bind ['SMI%', 'JO%'] against ' UPPER(last_name)
	 * like ? AND UPPER(first_name) like ? '. Unlike lookupAllUsers, no match returns an empty
	 * list.
	 */
	@Override
	public List<BelnoRenUser> lookupUserByName(String firstName,
			String lastName) {
		logger.trace("========= JdbcSecurityDao.lookupUserByName() =========");
		logger.trace("\tQuery: " + lookupAllUsersQuery);
		logger.trace("\tArgs: [" + firstName + ", " + lastName + "]");

		if (StringUtils.isBlank(lastName) && StringUtils.isBlank(firstName)) {
			throw new IllegalArgumentException(
					"A last or first name must be present for a name search.");
		}

		String query = lookupAllUsersQuery;
		Object[] parameters = null;
		int[] types = null;
		StringBuffer where = new StringBuffer();
		if (StringUtils.isNotBlank(lastName)) {
			where.append(" UPPER(last_name) like ? ");
		}

		if (StringUtils.isNotBlank(firstName)) {
			// AND is added only when the last-name clause is already there; the spaces inside the
			// two fragments keep it apart from the column names.
			if (StringUtils.isNotBlank(where.toString())) {
				where.append("AND");
			}
			where.append(" UPPER(first_name) like ? ");
		}

		if (StringUtils.isNotBlank(where.toString())) {
			query += " WHERE " + where.toString();
		}

		// The parameters must follow the clause order, last name before first name. Because the
		// both-blank case was rejected above, exactly one of the three branches always sets
		// parameters and types.
		if (StringUtils.isNotBlank(lastName)
				&& StringUtils.isNotBlank(firstName)) {
			parameters = new Object[] { lastName.toUpperCase() + "%",
					firstName.toUpperCase() + "%" };
			types = new int[] { Types.VARCHAR, Types.VARCHAR };
		} else if (StringUtils.isNotBlank(lastName)
				&& StringUtils.isBlank(firstName)) {
			parameters = new Object[] { lastName.toUpperCase() + "%" };
			types = new int[] { Types.VARCHAR };
		} else if (StringUtils.isBlank(lastName)
				&& StringUtils.isNotBlank(firstName)) {
			parameters = new Object[] { firstName.toUpperCase() + "%" };
			types = new int[] { Types.VARCHAR };
		}

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(query, parameters, types, new RowCallbackHandler() {
			@Override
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

		logger.trace("====================================================");
		return users;
	}

	/**
	 * Trims and upper-cases the username (e.g. ' jdoe' becomes 'JDOE') to match the query's
	 * UPPER(RTRIM(user_id)). Only a single match is returned; no rows and several rows both give
	 * null.
	 */
	@Override
	public BelnoRenUser lookupUserByUsername(String username) {
		logger.trace("========= JdbcSecurityDao.lookupUserByUsername() =========");
		logger.trace("\tQuery: " + lookupUserByUsernameQuery);
		logger.trace("\tArgs: [" + username + "]");

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(
				lookupUserByUsernameQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(username)) }, new int[] { Types.VARCHAR },
								new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet results)
									throws SQLException {
								BelnoRenUser user = new BelnoRenUser();
								user.setUsername(results.getString("user_id"));
								user.setFirstName(results
										.getString("first_name"));
								user.setLastName(results.getString("last_name"));
								user.setSisId(results.getString("stu_id"));
								user.setEmail(results.getString("email"));
								user.setPassword(results.getString("password"));
								user.setNotes(results.getString("notes"));

								users.add(user);
							}
						});

		// The guard avoids building the concatenated messages, including the list's toString, when
		// debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("completed lookup of BelnoRenUser by username ["
					+ username + "], found " + users.size() + " user(s)");
			logger.debug("users found: " + users);
		}

		if (users.size() == 1) {
			logger.debug("returning BelnoRenUser " + users.get(0));
			return users.get(0);
		}
		logger.trace("====================================================");
		return null;
	}

	@Override
	public BelnoRenUser lookupUserBySisId(String sisId) {
		logger.trace("========= JdbcSecurityDao.lookupUserBySisId() =========");
		logger.trace("\tQuery: " + lookupUserBySisIdQuery);
		logger.trace("\tArgs: [" + sisId + "]");

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(
				lookupUserBySisIdQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(sisId)) }, new int[] { Types.VARCHAR },
								new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet results)
									throws SQLException {
								BelnoRenUser user = new BelnoRenUser();
								user.setUsername(results.getString("user_id"));
								user.setFirstName(results
										.getString("first_name"));
								user.setLastName(results.getString("last_name"));
								user.setSisId(results.getString("stu_id"));
								user.setEmail(results.getString("email"));
								user.setPassword(results.getString("password"));
								user.setNotes(results.getString("notes"));

								users.add(user);
							}
						});
		// only an unambiguous single match is returned.
		if (users.size() != 1) {
			return null;
		}
		logger.trace("====================================================");
		return users.get(0);
	}

	@Override
	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		logger.trace("========= JdbcSecurityDao.lookupUsersBySisId() =========");
		logger.trace("\tQuery: " + lookupUsersBySisIdQuery);
		logger.trace("\tArgs: [" + sisId + "]");

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(
				lookupUsersBySisIdQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(sisId)) }, new int[] { Types.VARCHAR },
								new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet results)
									throws SQLException {
								BelnoRenUser user = new BelnoRenUser();
								user.setUsername(results.getString("user_id"));
								user.setFirstName(results
										.getString("first_name"));
								user.setLastName(results.getString("last_name"));
								user.setSisId(results.getString("stu_id"));
								user.setEmail(results.getString("email"));
								user.setPassword(results.getString("password"));
								user.setNotes(results.getString("notes"));

								users.add(user);
							}
						});

		logger.trace("====================================================");
		return users;
	}

	@Override
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		logger.trace("========= JdbcSecurityDao.lookupUsersByEmail() =========");
		logger.trace("\tQuery: " + lookupUsersByEmailQuery);
		logger.trace("\tArgs: [" + email + "]");

		if (null == email || email.length() == 0) {
			throw new IllegalArgumentException(
					"An email address must be present for the search.");
		}

		Object[] parameters = new Object[] { email.toLowerCase() + "%" };
		int[] types = new int[] { Types.VARCHAR };

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(lookupUsersByEmailQuery, parameters, types,
				new RowCallbackHandler() {
			@Override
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

		logger.trace("====================================================");
		return users;
	}

	@Override
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val) {
		String query = lookupUsersByAppFnQuery.replace("[APP_FN_CRUD]", app_fn_crud);
		
		logger.trace("========= JdbcSecurityDao.lookupUsersByAppFn() =========");
		logger.trace("\tQuery: " + query);
		logger.trace("\tArgs: [" + app_fn + ", " + app_fn_crud_val + "]");
		
		Object[] parameters = new Object[] { app_fn, app_fn_crud_val };
		int[] types = new int[] { Types.VARCHAR, Types.VARCHAR };

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(query, parameters, types,
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenUser user = new BelnoRenUser();
				user.setUsername(results.getString("user_id"));
				user.setFirstName(results.getString("first_name"));
				user.setLastName(results.getString("last_name"));
				user.setSisId(results.getString("stu_id"));
				user.setEmail(results.getString("email"));
				user.setNotes(results.getString("notes"));

				users.add(user);
			}
		});

		logger.trace("====================================================");
		return users;
	}

	@Override
	public boolean doesUserHaveAppFn(String username, String app_fn,
			String app_fn_crud, String app_fn_crud_val) {
		String query = doesUserHaveAppFnQuery.replace("[APP_FN_CRUD]", app_fn_crud);
		
		logger.trace("========= JdbcSecurityDao.doesUserHaveAppFn() =========");
		logger.trace("\tQuery: " + query);
		logger.trace("\tArgs: [" + username + ", "+ app_fn + ", " + app_fn_crud_val + "]");
		
		Object[] parameters = new Object[] { app_fn, app_fn_crud_val, username };
		int[] types = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(query, parameters, types,
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenUser user = new BelnoRenUser();
				user.setUsername(results.getString("user_id"));
				user.setFirstName(results.getString("first_name"));
				user.setLastName(results.getString("last_name"));
				user.setSisId(results.getString("stu_id"));
				user.setEmail(results.getString("email"));
				user.setNotes(results.getString("notes"));

				users.add(user);
			}
		});

		logger.trace("====================================================");
		return users.size()>0;
	}


	@Override
	public void deleteUser(BelnoRenUser user) {
		logger.trace("========= JdbcSecurityDao.deleteUser() =========");
		logger.trace("\tArgs: [" + user.getUsername() + "]");

		if (user.getUsername() != null) {

			this.jdbcTemplate
					.update("DELETE red_org_domain_mapping WHERE UPPER(user_id) = UPPER(?)",
							new Object[] { user.getUsername() });

			this.jdbcTemplate
			.update("DELETE red_property_domain_mapping WHERE entity_type = 'USER' and entity_id = ?",
					new Object[] { user.getUsername().toUpperCase() });
			
			this.jdbcTemplate
					.update("DELETE red_realm WHERE UPPER(user_id) = UPPER(?)",
							new Object[] { user.getUsername() });

			this.jdbcTemplate
					.update("DELETE red_user_group WHERE UPPER(user_id) = UPPER(?)",
							new Object[] { user.getUsername() });

			jdbcTemplate.update("DELETE red_user WHERE UPPER(user_id) = UPPER(?)",
					new Object[] { user.getUsername() });
		}

		logger.trace("====================================================");

	}

	/**
	 * Inserts or updates by username. Both username and SIS id must be non-blank after trimming,
	 * otherwise IllegalArgumentException is thrown; userAlreadyExists then chooses between
	 * createNewUser and updateUser. The existence check and the write run as separate statements.
	 */
	@Override
	public void saveUser(BelnoRenUser user) {
		logger.trace("========= JdbcSecurityDao.saveUser() =========");
		logger.trace("\tArgs: [" + user.getUsername() + "]");

		if (null == user.getUsername()
				|| user.getUsername().trim().length() == 0) {
			throw new IllegalArgumentException("Username is a required field.");
		}

		if (null == user.getSisId() || user.getSisId().trim().length() == 0) {
			throw new IllegalArgumentException("SIS ID is a required field.");
		}

		boolean userAlreadyExists = userAlreadyExists(user.getUsername());

		if (!userAlreadyExists) {
			createNewUser(user);

		} else {
			updateUser(user);
		}

		logger.trace("====================================================");
	}

	/**
	 * Counts rows whose trimmed, upper-cased id equals the trimmed, upper-cased argument; e.g.
	 * 'jdoe ' and a stored 'JDoe  ' both reduce to 'JDOE', so existence ignores case and trailing
	 * spaces. The username must be non-null, which saveUser has already checked.
	 */
	private boolean userAlreadyExists(String username) {
		// we use a count aggregate function because we really don't need a row
		// for this. We need only a count.
		String query = "SELECT count(user_id)"
				+ "FROM red_user "
				+ "WHERE UPPER(RTRIM(user_id)) = ?";
		int result = jdbcTemplate.queryForInt(query, new Object[] { username
				.toUpperCase().trim() });

		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts a new user row with all seven values typed as VARCHAR. A blank password is first
	 * replaced with defaultPassword on the caller's object, so the caller sees that change after
	 * saving, and the password then goes through encodePassword before binding.
	 */
	private void createNewUser(BelnoRenUser user) {
		logger.trace("========= JdbcSecurityDao.createNewUser() =========");
		logger.trace("\tArgs: [" + user.getUsername() + "]");

		String query = "INSERT INTO red_user (user_id, first_name, last_name, password, stu_id, email, notes) "
				+ "values (?, ?, ?, ? ,?, ?, ?)";

		// a blank password falls back to the configured default password.
		if (StringUtils.isBlank(user.getPassword()))
			user.setPassword(defaultPassword);

		// The value order must match the column list: user_id, first_name, last_name, password,
		// stu_id, email, notes, with the password already encoded.
		jdbcTemplate.update(query, new Object[] { user.getUsername(),
				user.getFirstName(), user.getLastName(),
				encodePassword(user.getPassword()), user.getSisId(),
				user.getEmail(), user.getNotes() }, new int[] { Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR });

		logger.trace("====================================================");
	}

	/**
	 * Updates the profile columns of the row whose user_id matches case-insensitively. The
	 * password column joins the SET list only when a non-blank password is given, so saving with a
	 * blank password keeps the stored value.
	 */
	private void updateUser(BelnoRenUser user) {
		logger.trace("========= JdbcSecurityDao.updateUser() =========");
		logger.trace("\tArgs: [" + user.getUsername() + "]");

		String query = "UPDATE red_user "
				+ "SET first_name = ?, last_name = ?, stu_id = ?, email = ?, notes = ?";

		if (StringUtils.isNotBlank(user.getPassword()))
			query += ", password = ?";
		query += " WHERE UPPER(user_id) = UPPER(?)";

		Object[] parameters = null;

		// This test must agree with the one that built the SQL: six values without a password, or
		// seven with the encoded password placed just before the username, matching the
		// placeholder order.
		if (StringUtils.isBlank(user.getPassword())) {
			parameters = new Object[] { user.getFirstName(),
					user.getLastName(), user.getSisId(), user.getEmail(),
					user.getNotes(), user.getUsername() };
		} else {
			parameters = new Object[] { user.getFirstName(),
					user.getLastName(), user.getSisId(), user.getEmail(),
					user.getNotes(), encodePassword(user.getPassword()),
					user.getUsername() };
		}

		this.jdbcTemplate.update(query, parameters);

		logger.trace("====================================================");
	}
	
	
	/**
	 * Encodes with an empty salt when the password is non-blank and an encoder is set; otherwise
	 * it returns the input unchanged, so null and blank values pass through as they are. Only the
	 * length is logged, never the value.
	 */
	private String encodePassword(String password) {
		logger.debug("calling encodePassword() with password length "
				+ (password == null ? 0 : password.length()));

		if (StringUtils.isNotBlank(password) && null != passwordEncoder) {
			return passwordEncoder.encodePassword(password, "");
		}
		return password;
	}

	/**
	 * Returns the member ids linked to an advisor in red_realm. The advisor name is trimmed and
	 * upper-cased to fit the query's UPPER(RTRIM(user_id)) = ? comparison, and no rows gives an
	 * empty list.
	 */
	@Override
	public List<String> lookupAdvisees(String username) {
		logger.trace("========= JdbcSecurityDao.lookupAdvisees() =========");
		logger.trace("\tQuery: " + lookupAdviseesQuery);
		logger.trace("\tArgs: [" + username + "]");

		final List<String> users = new ArrayList<String>();

		jdbcTemplate
		.query(
				lookupAdviseesQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(username)) },
								new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet results)
							throws SQLException {
						users.add(results.getString("member_id"));
					}
				});

		logger.trace("====================================================");
		return users;
	}

	/**
	 * Goes the other way from lookupAdvisees: it returns the users whose realm rows list this
	 * student as a member. The student id is bound unchanged and compared exactly, and the
	 * returned users carry no password.
	 */
	@Override
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		logger.trace("========= JdbcSecurityDao.lookupAdvisors() =========");
		logger.trace("\tQuery: " + lookupAdvisorsQuery);
		logger.trace("\tArgs: [" + studentUsername + "]");

		Object[] parameters = new Object[] { studentUsername };
		int[] types = new int[] { Types.VARCHAR };

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate.query(lookupAdvisorsQuery, parameters, types,
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenUser user = new BelnoRenUser();
				user.setUsername(results.getString("user_id"));
				user.setFirstName(results.getString("first_name"));
				user.setLastName(results.getString("last_name"));
				user.setSisId(results.getString("stu_id"));
				user.setEmail(results.getString("email"));
				user.setNotes(results.getString("notes"));

				users.add(user);
			}
		});

		logger.trace("====================================================");
		return users;
	}

	/**
	 * Inserts an advisor-member link with both values as given, without case normalization. A
	 * DuplicateKeyException for an existing pair is logged as a warning and swallowed, so
	 * repeating the call does not fail, while other data errors still reach the caller.
	 */
	@Override
	public void addAdvisee(String username, String advisee) {
		logger.trace("========= JdbcSecurityDao.addAdvisee() =========");
		logger.trace("\tArgs: [" + username + ", " + advisee + "]");

		String query = "INSERT INTO red_realm (user_id, member_id) values (?, ?)";
		try {
			jdbcTemplate.update(query, new Object[] { username, advisee });
		} catch (DuplicateKeyException dataException) {
			logger.warn("It appears the row already existed.");
		}

		logger.trace("====================================================");
	}

	/**
	 * user_id is matched case-insensitively but member_id must match exactly, so the member id has
	 * to be passed in the same form addAdvisee stored it.
	 */
	@Override
	public void removeAdvisee(String username, String advisee) {
		logger.trace("========= JdbcSecurityDao.removeAdvisee() =========");
		logger.trace("\tArgs: [" + username + ", " + advisee + "]");

		String query = "DELETE FROM red_realm WHERE UPPER(user_id) = UPPER(?) AND member_id = ?";
		jdbcTemplate.update(query, new Object[] { username, advisee });

		logger.trace("====================================================");
	}

	/**
	 * Stores the group and role as given. Later reads match the group case-insensitively, but the
	 * role id is compared exactly everywhere, so its case matters.
	 */
	@Override
	public void addRoleToGroup(String group, String role) {
		logger.trace("========= JdbcSecurityDao.addRoleToGroup() =========");
		logger.trace("\tArgs: [" + group + ", " + role + "]");

		String query = "INSERT INTO red_role_mapping (group_id, role_id) VALUES (?, ?)";
		jdbcTemplate.update(query, new Object[] { group, role });

		logger.trace("====================================================");
	}

	/**
	 * The group is normalized and compared case-insensitively, while the role must match exactly;
	 * if no mapping matches, nothing is deleted and no error is raised.
	 */
	@Override
	public void removeRoleFromGroup(String group, String role) {
		logger.trace("========= JdbcSecurityDao.removeRoleFromGroup() =========");
		logger.trace("\tArgs: [" + group + ", " + role + "]");

		String query = "DELETE FROM red_role_mapping WHERE UPPER(group_id) = UPPER(?) AND role_id = ?";
		jdbcTemplate.update(
				query,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group)), role });

		logger.trace("====================================================");
	}

	/**
	 * Returns every group id, keeping the query's order because the result is a list.
	 */
	@Override
	public List<String> getAllGroups() {
		logger.trace("========= JdbcSecurityDao.getAllGroups() =========");
		logger.trace("\tQuery: " + getAllGroupsQuery);

		final List<String> groups = new ArrayList<String>();

		jdbcTemplate.query(getAllGroupsQuery, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				groups.add(results.getString("group_id"));
			}
		});

		logger.trace("====================================================");
		return groups;
	}

	/**
	 * The username is bound unchanged because the default query applies UPPER to both sides; a
	 * user with no memberships gets an empty list.
	 */
	@Override
	public List<String> getGroupsForUser(String username) {
		logger.trace("========= JdbcSecurityDao.getGroupsForUser() =========");
		logger.trace("\tQuery: " + getGroupsForUserQuery);
		logger.trace("\tArgs: [" + username + "]");

		logger.debug("calling getGroupsForUser() with username [" + username
				+ "]");
		final List<String> groups = new ArrayList<String>();

		jdbcTemplate.query(getGroupsForUserQuery, new Object[] { username },
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				groups.add(results.getString("group_id"));
			}
		});

		logger.trace("====================================================");
		return groups;
	}

	/**
	 * Returns the members of a group, with the group id trimmed and upper-cased first. The users
	 * carry no password because the query does not select one.
	 */
	@Override
	public List<BelnoRenUser> getUsersForGroup(String group) {
		logger.trace("========= JdbcSecurityDao.getUsersForGroup() =========");
		logger.trace("\tQuery: " + getUsersForGroupQuery);
		logger.trace("\tArgs: [" + group + "]");

		final List<BelnoRenUser> users = new ArrayList<BelnoRenUser>();
		jdbcTemplate
		.query(
				getUsersForGroupQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group)) },
								new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet results)
							throws SQLException {
						BelnoRenUser user = new BelnoRenUser();
						user.setUsername(results.getString("user_id"));
						user.setFirstName(results.getString("first_name"));
						user.setLastName(results.getString("last_name"));
						user.setSisId(results.getString("stu_id"));
						user.setEmail(results.getString("email"));
						user.setNotes(results.getString("notes"));

						users.add(user);
					}
				});

		logger.trace("====================================================");
		return users;
	}

	/**
	 * Stores the group name as given and always writes null into group_desc.
	 */
	@Override
	public void addGroup(String groupName) {
		logger.trace("========= JdbcSecurityDao.addGroup() =========");
		logger.trace("\tArgs: [" + groupName + "]");

		String query = "INSERT INTO red_group (group_id, group_desc) values (?, ?)";
		jdbcTemplate.update(query, new Object[] { groupName, null });

		logger.trace("====================================================");
	}

	/**
	 * Removes the group's role mappings, memberships and org domain mappings before the group row
	 * itself, all matched case-insensitively on the normalized name, e.g. ' Staff ' is bound as
	 * 'STAFF'.
	 */
	@Override
	public void deleteGroup(String groupName) {
		logger.trace("========= JdbcSecurityDao.deleteGroup() =========");
		logger.trace("\tArgs: [" + groupName + "]");

		Object[] groupNameObject = new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(groupName)) };
		logger.debug("calling deleteGroup() with groupName [" + groupNameObject[0]
				+ "]");

		String query = "DELETE FROM red_role_mapping WHERE UPPER(group_id) = UPPER(?)";
		jdbcTemplate.update(query, groupNameObject);

		query = "DELETE FROM red_user_group WHERE UPPER(group_id) = UPPER(?)";
		jdbcTemplate.update(query, groupNameObject);

		query = "DELETE FROM red_org_domain_mapping WHERE UPPER(group_id) = UPPER(?)";
		jdbcTemplate.update(query, groupNameObject);

		query = "DELETE FROM red_group WHERE UPPER(group_id) = UPPER(?)";
		jdbcTemplate.update(query, groupNameObject);

		logger.trace("====================================================");
	}

	/**
	 * Inserts the membership with both ids as given; reads and deletes later match them
	 * case-insensitively.
	 */
	@Override
	public void addGroupMember(String username, String group) {
		logger.trace("========= JdbcSecurityDao.addGroupMember() =========");
		logger.trace("\tArgs: [" + username + ", " + group + "]");

		String query = "INSERT INTO red_user_group (user_id, group_id) values (?, ?)";
		jdbcTemplate.update(query, new Object[] { username, group });

		logger.trace("====================================================");
	}

	/**
	 * The group is normalized while the username is passed unchanged; both sides are upper-cased
	 * in the SQL, so case does not matter for either.
	 */
	@Override
	public void removeGroupMember(String username, String group) {
		logger.trace("========= JdbcSecurityDao.removeGroupMember() =========");
		logger.trace("\tArgs: [" + username + ", " + group + "]");

		String query = "DELETE FROM red_user_group WHERE UPPER(user_id) = UPPER(?) AND UPPER(group_id) = UPPER(?)";
		jdbcTemplate.update(
				query,
				new Object[] {
						username,
						StringUtils.upperCase(StringUtils.trimToEmpty(group)) });

		logger.trace("====================================================");
	}

	/**
	 * Reads the property catalogue, filling only property_id and description; the mapping and
	 * entity fields stay unset on these objects.
	 */
	@Override
	public List<BelnoRenProperty> getProperties() {
		logger.trace("========= JdbcSecurityDao.getProperties() =========");
		logger.trace("\tQuery: " + getPropertiesQuery);

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getPropertiesQuery, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setProperty(results.getString("property_id"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * Inserts a scoped property value without a mapping_id. getApplicationProperties and
	 * getUserProperties upper-case their lookup id and compare it exactly, so a row stored here
	 * with a lower-case entity_id is not found by them.
	 */
	@Override
	public void addProperty(BelnoRenProperty property) {
		logger.trace("========= JdbcSecurityDao.addProperty() =========");
		logger.trace("\tArgs: [" + property + "]");

		String query = "INSERT INTO red_property_domain_mapping (entity_id, entity_type, property_id, value, instidq, instid, instcd, description) values (?, ?, ?, ?, ?, ?, ?, ?)";

		jdbcTemplate.update(query, new Object[] { property.getEntityId(),
				property.getEntityType(), property.getProperty(),
				property.getValue(), property.getInstidq(),
				property.getInstid(), property.getInstcd(),
				property.getDescription() });

		logger.trace("====================================================");
	}

	/**
	 * Overwrites all eight value columns of the row with the given mapping_id, so a null field on
	 * the object writes null; a mapping id that matches no row changes nothing.
	 */
	@Override
	public void updateProperty(BelnoRenProperty property) {
		logger.trace("========= JdbcSecurityDao.updateProperty() =========");
		logger.trace("\tArgs: [" + property + "]");

		String query = "update red_property_domain_mapping set entity_id = ?, entity_type = ?, "
				+ "property_id = ?, value = ?, instidq = ?, instid = ?, instcd = ?, description = ? WHERE mapping_id = ?";

		jdbcTemplate.update(query, new Object[] { property.getEntityId(),
				property.getEntityType(), property.getProperty(),
				property.getValue(), property.getInstidq(),
				property.getInstid(), property.getInstcd(),
				property.getDescription(), property.getMappingId() });

		logger.trace("====================================================");
	}

	/**
	 * Deletes the single mapping row by its id; an unknown id affects zero rows without an error.
	 */
	@Override
	public void removeProperty(Integer mappingId) {
		logger.trace("========= JdbcSecurityDao.removeProperty() =========");
		logger.trace("\tArgs: [" + mappingId + "]");

		String query = "DELETE FROM red_property_domain_mapping WHERE mapping_id = ?";
		jdbcTemplate.update(query, new Object[] { mappingId });

		logger.trace("====================================================");

	}

	/**
	 * Maps all nine columns of every GLOBAL row, passing an empty argument array because the query
	 * has no placeholders. A SQL NULL mapping_id comes back as 0, since ResultSet.getInt returns 0
	 * for NULL.
	 */
	@Override
	public List<BelnoRenProperty> getGlobalProperties() {
		logger.trace("========= JdbcSecurityDao.getGlobalProperties() =========");
		logger.trace("\tQuery: " + getGlobalPropertiesQuery);

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getGlobalPropertiesQuery, new Object[] {},
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setMappingId(results.getInt("mapping_id"));
				property.setEntityId(results.getString("entity_id"));
				property.setEntityType(results.getString("entity_type"));
				property.setProperty(results.getString("property_id"));
				property.setValue(results.getString("value"));
				property.setInstidq(results.getString("instidq"));
				property.setInstid(results.getString("instid"));
				property.setInstcd(results.getString("instcd"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * The property id is upper-cased and compared exactly, so only upper-case stored ids match; a
	 * null propertyId raises NullPointerException before any query runs.
	 */
	@Override
	public List<BelnoRenProperty> getGlobalProperties(String propertyId) {
		logger.trace("========= JdbcSecurityDao.getGlobalProperties(id) =========");
		logger.trace("\tQuery: " + getGlobalPropertiesByIdQuery);
		logger.trace("\tArgs: [" + propertyId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getGlobalPropertiesByIdQuery,
				new Object[] { propertyId.toUpperCase() },
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setMappingId(results.getInt("mapping_id"));
				property.setEntityId(results.getString("entity_id"));
				property.setEntityType(results.getString("entity_type"));
				property.setProperty(results.getString("property_id"));
				property.setValue(results.getString("value"));
				property.setInstidq(results.getString("instidq"));
				property.setInstid(results.getString("instid"));
				property.setInstcd(results.getString("instcd"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * The application id is upper-cased before binding, so it must be non-null, and only rows
	 * whose entity_id is stored in upper case are returned.
	 */
	@Override
	public List<BelnoRenProperty> getApplicationProperties(
			String applicationId) {
		logger.trace("========= JdbcSecurityDao.getApplicationProperties() =========");
		logger.trace("\tQuery: " + getApplicationPropertiesQuery);
		logger.trace("\tArgs: [" + applicationId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getApplicationPropertiesQuery,
				new Object[] { applicationId.toUpperCase() },
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setMappingId(results.getInt("mapping_id"));
				property.setEntityId(results.getString("entity_id"));
				property.setEntityType(results.getString("entity_type"));
				property.setProperty(results.getString("property_id"));
				property.setValue(results.getString("value"));
				property.setInstidq(results.getString("instidq"));
				property.setInstid(results.getString("instid"));
				property.setInstcd(results.getString("instcd"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * Both ids are upper-cased and compared exactly, and both must be non-null, because
	 * toUpperCase is called on each.
	 */
	@Override
	public List<BelnoRenProperty> getApplicationProperties(
			String applicationId, String propertyId) {
		logger.trace("========= JdbcSecurityDao.getApplicationProperties(id) =========");
		logger.trace("\tQuery: " + getApplicationPropertiesByIdQuery);
		logger.trace("\tArgs: [" + applicationId + ", " + propertyId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getApplicationPropertiesByIdQuery, new Object[] {
				applicationId.toUpperCase(), propertyId.toUpperCase() },
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setMappingId(results.getInt("mapping_id"));
				property.setEntityId(results.getString("entity_id"));
				property.setEntityType(results.getString("entity_type"));
				property.setProperty(results.getString("property_id"));
				property.setValue(results.getString("value"));
				property.setInstidq(results.getString("instidq"));
				property.setInstid(results.getString("instid"));
				property.setInstcd(results.getString("instcd"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * The group id is trimmed and upper-cased, so null becomes an empty string; since the query
	 * also upper-cases entity_id, stored group ids match in any case.
	 */
	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId) {
		logger.trace("========= JdbcSecurityDao.getGroupProperties() =========");
		logger.trace("\tQuery: " + getGroupPropertiesQuery);
		logger.trace("\tArgs: [" + groupId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate
		.query(
				getGroupPropertiesQuery,
				new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(groupId)) },
								new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet results)
							throws SQLException {
						BelnoRenProperty property = new BelnoRenProperty();
						property.setMappingId(results.getInt("mapping_id"));
						property.setEntityId(results.getString("entity_id"));
						property.setEntityType(results
								.getString("entity_type"));
						property.setProperty(results.getString("property_id"));
						property.setValue(results.getString("value"));
						property.setInstidq(results.getString("instidq"));
						property.setInstid(results.getString("instid"));
						property.setInstcd(results.getString("instcd"));
						property.setDescription(results
								.getString("description"));

						properties.add(property);
					}
				});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * Both ids are trimmed and upper-cased, and the query upper-cases both columns, so group and
	 * property matching both ignore case here, unlike the application and user lookups by id.
	 */
	@Override
	public List<BelnoRenProperty> getGroupProperties(String groupId,
			String propertyId) {
		logger.trace("========= JdbcSecurityDao.getGroupProperties(id) =========");
		logger.trace("\tQuery: " + getGroupPropertiesByIdQuery);
		logger.trace("\tArgs: [" + groupId + ", " + propertyId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getGroupPropertiesByIdQuery, new Object[] {
				StringUtils.upperCase(StringUtils.trimToEmpty(groupId)),
						StringUtils.upperCase(StringUtils.trimToEmpty(propertyId)) },
								new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet results)
									throws SQLException {
								BelnoRenProperty property = new BelnoRenProperty();
								property.setMappingId(results
										.getInt("mapping_id"));
								property.setEntityId(results
										.getString("entity_id"));
								property.setEntityType(results
										.getString("entity_type"));
								property.setProperty(results
										.getString("property_id"));
								property.setValue(results.getString("value"));
								property.setInstidq(results
										.getString("instidq"));
								property
								.setInstid(results.getString("instid"));
								property
								.setInstcd(results.getString("instcd"));
								property.setDescription(results
										.getString("description"));

								properties.add(property);
							}
						});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * The user id is upper-cased and compared exactly, which matches how deleteUser finds USER
	 * property rows; a null id raises NullPointerException.
	 */
	@Override
	public List<BelnoRenProperty> getUserProperties(String userId) {
		logger.trace("========= JdbcSecurityDao.getUserProperties() =========");
		logger.trace("\tQuery: " + getUserPropertiesQuery);
		logger.trace("\tArgs: [" + userId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getUserPropertiesQuery,
				new Object[] { userId.toUpperCase() }, new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet results)
							throws SQLException {
						BelnoRenProperty property = new BelnoRenProperty();
						property.setMappingId(results.getInt("mapping_id"));
						property.setEntityId(results.getString("entity_id"));
						property.setEntityType(results
								.getString("entity_type"));
						property.setProperty(results.getString("property_id"));
						property.setValue(results.getString("value"));
						property.setInstidq(results.getString("instidq"));
						property.setInstid(results.getString("instid"));
						property.setInstcd(results.getString("instcd"));
						property.setDescription(results
								.getString("description"));

						properties.add(property);
					}
				});

		logger.trace("====================================================");
		return properties;
	}

	/**
	 * Both ids are upper-cased and compared exactly, so both must be non-null and both must be
	 * stored in upper case to match.
	 */
	@Override
	public List<BelnoRenProperty> getUserProperties(String userId,
			String propertyId) {
		logger.trace("========= JdbcSecurityDao.getUserProperties(id) =========");
		logger.trace("\tQuery: " + getUserPropertiesByIdQuery);
		logger.trace("\tArgs: [" + userId + ", " + propertyId + "]");

		final List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();
		jdbcTemplate.query(getUserPropertiesByIdQuery, new Object[] {
				userId.toUpperCase(), propertyId.toUpperCase() },
				new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet results) throws SQLException {
				BelnoRenProperty property = new BelnoRenProperty();
				property.setMappingId(results.getInt("mapping_id"));
				property.setEntityId(results.getString("entity_id"));
				property.setEntityType(results.getString("entity_type"));
				property.setProperty(results.getString("property_id"));
				property.setValue(results.getString("value"));
				property.setInstidq(results.getString("instidq"));
				property.setInstid(results.getString("instid"));
				property.setInstcd(results.getString("instcd"));
				property.setDescription(results.getString("description"));

				properties.add(property);
			}
		});

		logger.trace("====================================================");
		return properties;
	}
}
