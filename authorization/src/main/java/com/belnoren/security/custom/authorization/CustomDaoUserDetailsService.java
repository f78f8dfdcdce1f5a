package com.belnoren.security.custom.authorization;

import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.SecurityService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;
import org.springframework.util.Assert;

/**
 * The Class CustomDaoUserDetailsService extends the Jdbc Dao implementation for security.
 * 
 */
public class CustomDaoUserDetailsService extends JdbcDaoImpl {

	/** The users by username query. */
	private String usersByUsernameQuery;

	/** The authorities by username query. */
	private String authoritiesByUsernameQuery;

	/** The role prefix. */
	private String rolePrefix = "";
	
	/** The default user group. This group is assigned permissions by default. */
	private String defaultUserGroup;
	
	/** The security service. */
	@Autowired
	private SecurityService securityService;

	/** The logger. */
	private Logger logger = Logger.getLogger(CustomDaoUserDetailsService.class);
	
	/* (non-Javadoc)
	 * @see org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl#loadUsersByUsername(java.lang.String)
	 */
	protected List<UserDetails> loadUsersByUsername(String username) {
		// Both queries are required, and unlike the inherited ones they are kept in this class, so
		// a missing one fails here with IllegalArgumentException.
		Assert.notNull(usersByUsernameQuery, "The usersByUsernameQuery must be provided");
		List<UserDetails> users = null;
		
		logger.debug("Username: " + username);
		
		// Columns are read by position (1 username, 2 password, 3 enabled) whatever they are
		// named. All other account flags are always true, and authorities are left empty because
		// loadUserAuthorities adds them.
		RowMapper rm = new RowMapper() {
	        @Override
	        public UserDetails mapRow(ResultSet rs, int rowNum)  throws SQLException {
	            String username = rs.getString(1);
	            String password = rs.getString(2);
	            boolean enabled = rs.getBoolean(3);
	            return new User(username, password, enabled, true, true, true, AuthorityUtils.NO_AUTHORITIES);
	        }
	    };
		
	    logger.debug("Searching for User with Username");
	    logger.trace("Username: " + username);
	    
		String query = usersByUsernameQuery;
		logger.trace("Using Query: " + query);
		
		// Bind the username to every placeholder in the query
		Object[] params = new Object[StringUtils.countMatches(query, "?")];
		// A query with two placeholders, for example, is bound as [username, username], so a query
		// may repeat the name in several conditions.
		Arrays.fill(params, username);
		
		try {
			// The DataAccessException is only logged and rethrown unchanged.
			users = getJdbcTemplate().query(query, params, rm);
		} catch(DataAccessException e) {
			logger.error(e);
			throw e;
		}
	    		
		logger.trace("Users: " + users);
		
		if(users !=  null && users.size() == 0) {
			logger.debug("No User found using username: " + username);
			logger.debug("Returning No Authorities User");
			User user = new User(username, "", true, true, true, true, AuthorityUtils.NO_AUTHORITIES);
			users.add(user);
		}
	    
	    return users;
	}

	/* (non-Javadoc)
	 * @see org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl#loadUserAuthorities(java.lang.String)
	 */
	protected List<GrantedAuthority> loadUserAuthorities(String username) {
		Assert.notNull(authoritiesByUsernameQuery, "The authoritiesByUsernameQuery must be provided");
		
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		
		RowMapper rm = new RowMapper() {
	        @Override
	        public GrantedAuthority mapRow(ResultSet rs, int rowNum) throws SQLException {
	            // Only column 2 is used, and rolePrefix is prepended as-is, so prefix "GRP_" and
	            // group "ADVISORS" give "GRP_ADVISORS"; an empty prefix leaves the name untouched.
	            String roleName = rolePrefix + rs.getString(2);
	            GrantedAuthorityImpl authority = new GrantedAuthorityImpl(roleName);
	            return authority;
	        }
	    };
		
	    logger.debug("Searching for User with Username");
	    logger.trace("Username: " + username);
	    
		String query = authoritiesByUsernameQuery;
		logger.trace("Using Query: " + query);
		
		// Bind the username to every placeholder in the query
		Object[] params = new Object[StringUtils.countMatches(query, "?")];
		Arrays.fill(params, username);
		
		try {
			authorities = getJdbcTemplate().query(query, params, rm);
		} catch(DataAccessException e) {
			logger.error(e);
			throw e;
		}
		
		logger.debug("Found Authorities: " + authorities);
		
		// The default authority is appended after the query rows, so it never replaces them.
		GrantedAuthority defaultAuthority = getDefaultAuthority(authorities);
		if(defaultAuthority != null) {
			authorities.add(defaultAuthority);
		}
	    
	    logger.info("User authorities = " + authorities + "");
	    
	    return authorities;
	}
	
	/**
	 * Gets the default authority.
	 *
	 * @param authorities the authorities
	 * @return the default authority
	 */
	private GrantedAuthority getDefaultAuthority(Collection<GrantedAuthority> authorities) {
		// A default authority is added when the user has no authorities, or when a security
		// service is set and the groups translate to no permissions. With no security service, a
		// user who has any authority never gets the default.
		boolean addDefaultAuthority = false;
		if(authorities.size() == 0) {
			addDefaultAuthority = true;
		} else if(securityService != null) {
			List<String> userGroups = new ArrayList<String>();
			for(GrantedAuthority authority: authorities) {
				userGroups.add(authority.getAuthority());
			}
			Set<UserPermission> userPermissions = securityService.translateProviderGroupsToApplicationRoles(userGroups);
			if(userPermissions.size() == 0) {
				addDefaultAuthority = true;
			}
			logger.trace("User Permissions:" + userPermissions);
		}
		
		// A null defaultUserGroup turns the default off; when set, it is used without rolePrefix.
		if(addDefaultAuthority && defaultUserGroup != null) {
			logger.trace("Adding Default User Group Permissions.");
			GrantedAuthority defaultAuthority = new GrantedAuthorityImpl(defaultUserGroup);
			return defaultAuthority;
		}
		
		return null;
	}

	/**
	 * Sets the users by username query.
	 *
	 * @param usersByUsernameQuery the new users by username query
	 */
	public void setUsersByUsernameQuery(String usersByUsernameQuery) {
		this.usersByUsernameQuery = usersByUsernameQuery;
	}

	/**
	 * Sets the authorities by username query.
	 *
	 * @param authoritiesByUsernameQuery the new authorities by username query
	 */
	public void setAuthoritiesByUsernameQuery(String authoritiesByUsernameQuery) {
		this.authoritiesByUsernameQuery = authoritiesByUsernameQuery;
	}

	/**
	 * Specifies a default role prefix for all authorities loaded by the default implementation of loadUserAuthorities (the method)
	 * 
	 * @param rolePrefix
	 *            the prefix
	 */
	public void setRolePrefix(String rolePrefix) {
		this.rolePrefix = rolePrefix;
	}
	
	public void setDefaultUserGroup(String defaultUserGroup) {
		this.defaultUserGroup = defaultUserGroup;
	}
	
	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}
	
	
}
