/*
 * Chains an ordered list of UserLookupService providers and answers each lookup from the first
 * provider that gives a usable result: a non-null user, a non-empty list, true, or a non-null
 * capability. Providers are tried in list order, each miss is logged at debug level, and once a
 * provider answers the rest are not called. When every provider misses, most list lookups return a
 * new empty list, while lookupUserByUsername, lookupUserBySisId, lookupAllUsers and getCapability
 * return null and doesUserHaveAppFn returns false. setUserLookupServices must be called before any
 * lookup, because the list field starts out null and every loop iterates over it.
 */
package com.belnoren.security.service;

import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.impl.LdapUserLookupService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class UserLookupServiceUtil {
	private Logger logger = Logger.getLogger(UserLookupServiceUtil.class);

	/**
	 * Providers in priority order; assigned only by setUserLookupServices, which rejects a null or
	 * empty list.
	 */
	private List<UserLookupService> userLookupServices;
	/**
	 * When true, username lookups on LdapUserLookupService providers go through lookupUserBySisId
	 * instead; other providers are unaffected, and the default is false.
	 */
	private boolean useAlternateLdapUserName = false;

	/**
	 * Example: with providers [ldap, db] and the flag set, ldap is asked
	 * lookupUserBySisId("jdoe"); if that returns null, db is asked lookupUserByUsername("jdoe"),
	 * and null comes back only if both miss.
	 */
	public BelnoRenUser lookupUserByUsername(String username) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			BelnoRenUser user = null;

			// The instanceof test matches LdapUserLookupService and any subclass of it.
			if ((userLookupService instanceof LdapUserLookupService)
					&& (this.useAlternateLdapUserName)) {

				this.logger
						.debug("Using lookupUserBySisId because useAlternateLdapUserName = true");
				user = userLookupService.lookupUserBySisId(username);

			} else {
				user = userLookupService.lookupUserByUsername(username);
			}

			if (user != null) {
				this.logger.debug("User(" + username
						+ ") found with " + userLookupService.getClass());
				return user;
			}

			this.logger.debug("User(" + username
					+ ") not found with " + userLookupService.getClass());
		}

		return null;
	}

	/**
	 * The alternate-name flag plays no part here: every provider is asked lookupUserBySisId.
	 */
	public BelnoRenUser lookupUserBySisId(String sisId) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			BelnoRenUser user = userLookupService.lookupUserBySisId(sisId);
			if (user != null) {
				this.logger.debug("User(" + sisId + ") found with "
						+ userLookupService.getClass());
				return user;
			}

			this.logger.debug("User(" + sisId + ") not found with "
					+ userLookupService.getClass());
		}

		return null;
	}

	public List<BelnoRenUser> lookupUsersBySisId(String sisId) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService.lookupUsersBySisId(sisId);
			// A provider that returns an empty list counts as a miss just like null, so the next
			// provider still gets a chance to answer.
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users(" + users + ") found with "
						+ userLookupService.getClass());
				return users;
			}

			this.logger.debug("User(" + sisId + ") not found with "
					+ userLookupService.getClass());
		}

		// A fresh ArrayList is built on each call, so a caller may add to this empty result
		// without affecting later calls.
		return new ArrayList<BelnoRenUser>();
	}
	
	/**
	 * Only the first non-empty list is returned; matches held by later providers are not merged
	 * in, and the same first-wins rule applies to every list lookup in this class.
	 */
	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService.lookupUserByName(firstName, lastName);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users(" + users + ") found with "
						+ userLookupService.getClass());
				return users;
			}

			this.logger.debug("User(" + firstName+ " " + lastName + ") not found with "
					+ userLookupService.getClass());
		}

		return new ArrayList<BelnoRenUser>();
	}
	
	public List<BelnoRenUser> lookupUsersByEmail(String email) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService.lookupUsersByEmail(email);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users with email (" + email + ") found with "
						+ userLookupService.getClass());
				return users;
			}

			this.logger.debug("User with email(" + email + ") not found with "
					+ userLookupService.getClass());
		}

		return new ArrayList<BelnoRenUser>();
	}
	
	/**
	 * The where and orderby strings go to each provider unchanged, so the same strings must make
	 * sense to every provider in the list.
	 */
	public List<BelnoRenUser> lookupUsers(String where,
			String orderby) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService.lookupUsers(where, orderby);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users with filter (" + where + "|" + orderby + ") found with "
						+ userLookupService.getClass());
				return users;
			}

			this.logger.debug("User with filter(" + where + "|" + orderby + ") not found with "
					+ userLookupService.getClass());
		}

		return new ArrayList<BelnoRenUser>();
	}

	public List<BelnoRenUser> lookupAllUsers() {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService.lookupAllUsers();
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("All users found with "
						+ userLookupService.getClass().getName());
				return users;
			}

			this.logger.debug("All users not found with "
					+ userLookupService.getClass().getName());
		}

		// Unlike the other list lookups, this returns null rather than an empty list when no
		// provider has users, so callers must check for null.
		return null;
	}

	/**
	 * Advisees are strings here; a provider answering with an empty list passes the question on to
	 * the next provider.
	 */
	public List<String> lookupAdvisees(String username) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<String> advisees = userLookupService.lookupAdvisees(username);
			if ((advisees != null) && (advisees.size() > 0)) {
				this.logger.debug("Advisees(" + advisees + ") found with "
						+ userLookupService.getClass() + " for user(" + username
						+ ")");
				return advisees;
			}

			this.logger.debug("Advisees not found with "
					+ userLookupService.getClass() + " for user(" + username
					+ ")");
		}

		return new ArrayList<String>();
	}

	public List<BelnoRenUser> lookupAdvisors(
			String studentUsername) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> advisors = userLookupService
					.lookupAdvisors(studentUsername);
			if ((advisors != null) && (advisors.size() > 0)) {
				this.logger.debug("Advisors(" + advisors + ") found with "
						+ userLookupService.getClass() + " for student("
						+ studentUsername + ")");
				return advisors;
			}

			this.logger.debug("Advisors not found with "
					+ userLookupService.getClass() + " for student("
					+ studentUsername + ")");
		}

		return new ArrayList<BelnoRenUser>();
	}

	public List<BelnoRenUser> getUsersForGroup(String group) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService
					.getUsersForGroup(group);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users(" + users + ") found with "
						+ userLookupService.getClass() + " for group(" + group
						+ ")");
				return users;
			}

			this.logger.debug("Users not found with "
					+ userLookupService.getClass() + " for group(" + group
					+ ")");
		}

		return new ArrayList<BelnoRenUser>();
	}

	public List<String> getGroupsForUser(String username) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<String> groups = userLookupService.getGroupsForUser(username);
			// CollectionUtils.isEmpty is true for both null and empty lists, the same test the
			// other lookups spell out by hand.
			if (!CollectionUtils.isEmpty(groups)) {
				this.logger.debug("Groups(" + groups + ") found with "
						+ userLookupService.getClass().getName() + " for user("
						+ username + ")");
				return groups;
			}

			this.logger.debug("Groups not found with "
					+ userLookupService.getClass().getName() + " for user("
					+ username + ")");
		}

		return new ArrayList<String>();
	}

	public List<DProg> getUserDProgs(String sisid) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<DProg> list = userLookupService.getUserDProgs(sisid);
			if ((list != null) && (list.size() > 0)) {
				this.logger.debug("UserDProgs(" + list + ") found with "
						+ userLookupService.getClass() + " for user(" + sisid
						+ ")");
				return list;
			}

			this.logger.debug("UserDProgs not found with "
					+ userLookupService.getClass() + " for user(" + sisid + ")");
		}

		return new ArrayList<DProg>();
	}

	/**
	 * The Domain is passed to each provider as given and appears in the debug messages through
	 * string concatenation, which calls its toString.
	 */
	public List<BelnoRenUser> lookupUsersByAppFnAndDomain(
			String app_fn, String app_fn_crud, String app_fn_crud_val,
			Domain domain) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService
					.lookupUsersByAppFnAndDomain(app_fn, app_fn_crud,
							app_fn_crud_val, domain);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users(" + users + ") found with "
						+ userLookupService.getClass() + " for app_fn("
						+ app_fn + ") and domain(" + domain + ")");
				return users;
			}

			this.logger.debug("Users not found with "
					+ userLookupService.getClass() + " for app_fn(" + app_fn
					+ ") and domain(" + domain + ")");
		}

		return new ArrayList<BelnoRenUser>();
	}

	public List<BelnoRenUser> lookupUsersByAppFn(String app_fn,
			String app_fn_crud, String app_fn_crud_val) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			List<BelnoRenUser> users = userLookupService
					.lookupUsersByAppFn(app_fn, app_fn_crud, app_fn_crud_val);
			if ((users != null) && (users.size() > 0)) {
				this.logger.debug("Users(" + users + ") found with "
						+ userLookupService.getClass() + " for app_fn("
						+ app_fn + ")");
				return users;
			}

			this.logger.debug("Users not found with "
					+ userLookupService.getClass() + " for app_fn(" + app_fn
					+ ")");
		}

		return new ArrayList<BelnoRenUser>();
	}

	/**
	 * A provider answering false is treated as a miss, so true from any provider wins, and false
	 * comes back only when every provider says false.
	 */
	public boolean doesUserHaveAppFn(String username, String app_fn,
			String app_fn_crud, String app_fn_crud_val) {
		for (UserLookupService userLookupService : this.userLookupServices) {
			boolean answer = userLookupService.doesUserHaveAppFn(username,
					app_fn, app_fn_crud, app_fn_crud_val);
			if (answer) {
				this.logger.debug("doesUserHaveAppFn(" + answer
						+ ") found with " + userLookupService.getClass()
						+ " for user(" + username + ")");
				return answer;
			}

			this.logger.debug("doesUserHaveAppFn not found with "
					+ userLookupService.getClass() + " for user(" + username
					+ ")");
		}

		return false;
	}

	/**
	 * Returns the first non-null capability; capabilities of later providers are ignored, not
	 * combined.
	 */
	public UserServiceCapability getCapability() {
		for (UserLookupService userLookupService : this.userLookupServices) {
			UserServiceCapability cap = userLookupService.getCapability();
			if (cap != null) {
				return cap;
			}
		}

		return null;
	}

	/**
	 * A null or empty list throws IllegalArgumentException; the list is then kept by reference, so
	 * later changes the caller makes to it also change which providers are consulted.
	 */
	public void setUserLookupServices(List<UserLookupService> list) {
		if ((list == null) || (list.size() == 0)) {
			throw new IllegalArgumentException("A list of UserLookupServices is required");
		}

		// Generics already fix the element type, so this check mainly catches entries added
		// through raw or unchecked lists; a null element also fails Assert.isInstanceOf with
		// IllegalArgumentException.
		for (Iterator<UserLookupService> iter = list.iterator(); iter.hasNext();) {
			Object currentObject = iter.next();
			Assert.isInstanceOf(UserLookupService.class, currentObject,
					"Can only provide UserLookupService instances");
		}
		this.userLookupServices = list;
	}

	/**
	 * The flag is read again on every lookupUserByUsername call, so changing it takes effect on
	 * the next lookup.
	 */
	public void setUseAlternateLdapUserName(boolean useAlternateLdapUserName) {
		this.useAlternateLdapUserName = useAlternateLdapUserName;
	}
}
