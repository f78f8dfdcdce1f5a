/*
 * Implements user lookups mostly by passing each call straight to the injected security service,
 * and adds two things of its own: a configurable JDBC query that lists a student's D programs, and
 * domain filtering on app-function user searches. getUserDProgs uses the JdbcTemplate built in
 * setDataSource, together with a query string and five column names supplied through setters, and
 * runs the query only when all six strings are set. The domain-aware methods first fetch the users
 * who hold an app function. For each user they resolve groups through the security service, then
 * domains through the domain service, and keep the user when any of those domains passes
 * compareDomains against the requested domain.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;
import com.belnoren.security.service.UserLookupService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Query interface for retrieving belnoRen user objects.
 */
public class DaoUserLookupService implements UserLookupService {

	protected final Logger logger = Logger.getLogger(DaoUserLookupService.class);
	/*
	 * Spring JdbcTemplate used for DProg retrieval.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Supplied by autowiring or setDomainService; used only by the domain-filtered lookups, to
	 * resolve a user's domains and to compare them.
	 */
	@Autowired
	private DomainService domainService;

	/**
	 * Most lookups here return this service's result unchanged; the domain-filtered methods also
	 * use it for group membership.
	 */
	@Autowired
	private SecurityService securityService;

	/*
	 * This query is used to retrieve the user D programs
	 */
	private String dprogQuery;

	/*
	 * The dprog field name in the resultset defined above
	 */
	private String dprogField;

	/*
	 * The catlyt field name in the resultset defined above
	 */
	private String catlytField;

	/*
	 * The instidq field name in the resultset defined above
	 */
	private String instidqField;
	/*
	 * The instid field name in the resultset defined above
	 */
	private String instidField;
	/*
	 * The instcd field name in the resultset defined above
	 */
	private String instcdField;

	@Override
	public UserServiceCapability getCapability() {
		// Reports the delegate's capability, not one decided here.
		return securityService.getCapability();
	}

	@Override
	public List<BelnoRenUser> lookupAllUsers() {
		return securityService.lookupAllUsers();
	}

	@Override
	public List<BelnoRenUser> lookupUsers(String where, String orderby) {
		// The where and orderby strings pass through unchanged.
		return securityService.lookupUsers(where, orderby);
	}

	@Override
	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName) {
		return securityService.lookupUserByName(firstName, lastName);
	}

	@Override
	public BelnoRenUser lookupUserByUsername(String username) {
		return securityService.lookupUserByUsername(username);
	}

	@Override
	public BelnoRenUser lookupUserBySisId(String sisId) {
		return securityService.lookupUserBySisId(sisId);
	}

	@Override
	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		return securityService.lookupUsersBySisId(sisId);
	}

	@Override
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		return securityService.lookupUsersByEmail(email);
	}

	@Override
	public List<String> lookupAdvisees(String username) {
		return securityService.lookupAdvisees(username);
	}

	@Override
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		return securityService.lookupAdvisors(studentUsername);
	}

	@Override
	public List<String> getGroupsForUser(String username) {
		return securityService.getGroupsForUser(username);
	}

	@Override
	public List<BelnoRenUser> getUsersForGroup(String group) {
		return securityService.getUsersForGroup(group);
	}

	/**
	 * Returns one DProg per result row, reading each column by its configured name; incomplete
	 * configuration and a failed query both yield an empty or partial list rather than an
	 * exception.
	 */
	@Override
	public List<DProg> getUserDProgs(final String sisid) {

		// Declared final so the anonymous row handler can append to it.
		final List<DProg> list = new ArrayList<DProg>();
		// Logging the configuration on every call shows which setting is missing when the result
		// comes back empty.
		logger.debug("Getting user dprogs for [" + sisid + "]");
		logger.debug("dprog query = " + dprogQuery);
		logger.debug("dprogField = " + dprogField);
		logger.debug("catlytField = " + catlytField);
		logger.debug("instidqField = " + instidqField);
		logger.debug("instidField = " + instidField);
		logger.debug("instcdField = " + instcdField);

		// If any of the six settings is null, no query runs and the empty list is returned without
		// an error log.
		if (dprogQuery != null && dprogField != null && catlytField != null && instidqField != null && instidField != null
				&& instcdField != null) {
			try {
				// The query gets one positional parameter, the trimmed sisid, so " 123 " binds as
				// "123"; a null sisid throws inside the try and ends in the catch below, as does
				// an unset jdbcTemplate.
				jdbcTemplate.query(dprogQuery, new Object[] { sisid.trim() }, new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet results) throws SQLException {
						// Each row builds a fresh DProg from getString by column label, so the
						// configured names must match the query's result labels.
						DProg dprog = new DProg();
						dprog.setDprog(results.getString(dprogField));
						dprog.setCatlyt(results.getString(catlytField));
						dprog.setInstidq(results.getString(instidqField));
						dprog.setInstid(results.getString(instidField));
						dprog.setInstcd(results.getString(instcdField));
						list.add(dprog);
					}
				});

				// The guard skips the whole loop when debug is off.
				if (logger.isDebugEnabled()) {
					logger.debug("Retrieving student assigned dprogs");
					for (DProg dprog : list) {
						logger.debug("dprog = " + dprog.getDprog() + " catlyt" + dprog.getCatlyt() + " instidq = "
								+ dprog.getInstidq() + " instid = " + dprog.getInstid() + " instcd = " + dprog.getInstcd());
					}
				}
			} catch (Exception e) {
				// Any exception is logged and swallowed; DProgs added for rows processed before
				// the failure remain in the returned list.
				logger.error("Error Retrieving User Dprogs. Returning Empty list.");
				if (logger.isDebugEnabled()) {
					// The stack trace is logged only at debug level.
					logger.debug(e.getMessage(), e);
				}
			}

		}

		return list;
	}

	@Override
	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn, String app_fn_crud, String app_fn_crud_val) {

		return securityService.lookupUsersByAppFn(app_fn, app_fn_crud, app_fn_crud_val);
	}

	/**
	 * Narrows lookupUsersByAppFn to users owning at least one domain that compareDomains accepts
	 * against the requested domain, keeping the original order.
	 */
	@Override
	public List<BelnoRenUser> lookupUsersByAppFnAndDomain(String app_fn, String app_fn_crud, String app_fn_crud_val, Domain domain) {
		// Domain is checked before the log line because that line calls domain.toString().
		if (domain == null) {
			throw new IllegalArgumentException("A Domain must be present for the search.");
		}
		List<BelnoRenUser> returnUsers = new ArrayList<BelnoRenUser>();
		logger.debug("calling lookupUsersByAppFnAndDomain() with appfn [" + app_fn + "] app_fn_crud [" + app_fn_crud
				+ "] app_fn_crud_val[" + app_fn_crud_val + "] Domain [" + domain.toString() + "]");
		// Null or empty search values are rejected before any lookup runs.
		if (app_fn == null || app_fn.length() == 0) {
			throw new IllegalArgumentException("An app function must be present for the search.");
		}
		if (app_fn_crud == null || app_fn_crud.length() == 0) {
			throw new IllegalArgumentException("An app function crud type must be present for the search.");
		}
		if (app_fn_crud_val == null || app_fn_crud_val.length() == 0) {
			throw new IllegalArgumentException("An app function crud value must be present for the search.");
		}
		List<BelnoRenUser> users = lookupUsersByAppFn(app_fn, app_fn_crud, app_fn_crud_val);
		for (BelnoRenUser user : users) {
			// Two service calls per returned user, groups then domains for username plus groups,
			// so cost grows with the number of app-function holders.
			List<String> userGroups = securityService.getGroupsForUser(user.getUsername());
			List<Domain> userDomains = domainService.getDomainsForUser(user.getUsername(), userGroups);
			// The requested domain is the control side, so a null or "*" level in it matches any
			// user level, and a "*" level in the user's domain also matches.
			boolean ok = isUserDomainPrivileged(domain, userDomains);

			if (ok) {
				returnUsers.add(user);
			}
		}

		return returnUsers;
	}

	@Override
	public boolean doesUserHaveAppFn(String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {

		return securityService.doesUserHaveAppFn(username, app_fn, app_fn_crud, app_fn_crud_val);
	}

	/**
	 * Scans every holder of the app function and returns true if an entry whose username equals
	 * the argument ignoring case also has a matching domain.
	 */
	@Override
	public boolean doesUserHaveAppFnAndDomain(String username, String app_fn, String app_fn_crud, String app_fn_crud_val,
			Domain domain) {
		// Only the size of this list is used.
		List<BelnoRenUser> returnUsers = new ArrayList<BelnoRenUser>();
		logger.debug("calling doesUserHaveAppFnAndDomain() with username[" + username + "] appfn [" + app_fn + "] app_fn_crud ["
				+ app_fn_crud + "] app_fn_crud_val[" + app_fn_crud_val + "] Domain [" + domain.toString() + "]");

		List<BelnoRenUser> users = lookupUsersByAppFn(app_fn, app_fn_crud, app_fn_crud_val);
		for (BelnoRenUser user : users) {
			// only the requested user counts
			if (user.getUsername() == null || !user.getUsername().equalsIgnoreCase(username)) {
				continue;
			}
			// Groups and domains are looked up with the stored username, which may differ in case
			// from the argument.
			List<String> userGroups = securityService.getGroupsForUser(user.getUsername());
			List<Domain> userDomains = domainService.getDomainsForUser(user.getUsername(), userGroups);
			boolean ok = isUserDomainPrivileged(domain, userDomains);

			if (ok) {
				returnUsers.add(user);
			}
		}

		return returnUsers.size() > 0;
	}

	/**
	 * Stops at the first accepted domain; an empty list gives false. Example: requested level one
	 * "A" with the other levels null, against a user domain with level one "a ", matches because
	 * the trailing space is trimmed and case is ignored.
	 */
	private boolean isUserDomainPrivileged(Domain domain, List<Domain> userDomains) {
		boolean found = false;
		for (Domain targetDomain : userDomains) {
			found = domainService.compareDomains(domain, targetDomain);
			if (found) {
				break;
			}
		}

		return found;

	}

	/*
	 * Sets the datasource for the spring jdbc database connection
	 */
	public void setDataSource(DataSource dataSource) {
		// Builds a new template on each call, replacing any earlier one; until this runs the
		// template is null.
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/*
	 * Sets the query to retrieve the users dprogs
	 */
	public void setDprogQuery(String dprogQuery) {
		this.dprogQuery = dprogQuery;
	}

	/*
	 * Sets the dprog field name in the returned resultset
	 */
	public void setDprogField(String dprogField) {
		// Column names are read with ResultSet.getString by label.
		this.dprogField = dprogField;
	}

	/*
	 * Sets the catlyt field name in the returned resultset
	 */
	public void setCatlytField(String catlytField) {
		this.catlytField = catlytField;
	}

	/*
	 * Sets the instidq field name in the returned resultset
	 */
	public void setInstidqField(String instidqField) {
		this.instidqField = instidqField;
	}

	/*
	 * Sets the instid field name in the returned resultset
	 */
	public void setInstidField(String instidField) {
		this.instidField = instidField;
	}

	/*
	 * Sets the instcd field name in the returned resultset
	 */
	public void setInstcdField(String instcdField) {
		this.instcdField = instcdField;
	}

	/*
	 * Sets the domain service
	 */
	public void setDomainService(DomainService domainService) {
		this.domainService = domainService;
	}

	/**
	 * Either this setter or field autowiring supplies the delegate.
	 */
	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}

	/**
	 * Returns the JdbcTemplate used for DProg retrieval.
	 */
	public JdbcTemplate getJdbcTemplate() {
		// Returns null until setDataSource has run.
		return jdbcTemplate;
	}
}
