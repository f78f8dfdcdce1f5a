/*
 * Answers domain questions for users, groups and secured objects, reading and writing domain
 * assignments through a DomainDao and matching domains across six levels. Two matching rules
 * coexist. getDomains(Domain) filters the cached full list, where a null or "*" pattern level
 * matches anything and other levels must be equal ignoring case. compareDomains also treats "*" on
 * the tested side as a wildcard and ignores trailing whitespace. isUserDomainPrivileged compares
 * an object's domain against the "domains" property of the current principal, the key that
 * DefaultSecurityService.setDomainsForUser stores.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.dao.DomainDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.domain.DomainObject;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Default implementation of the DomainService interface.
 */
public class DefaultDomainService implements DomainService {
	protected final Logger logger = Logger.getLogger(DefaultDomainService.class);

	@Autowired
	private SecurityService securityService;
	/**
	 * Set only through setDomainDao; the dao-backed methods need it first.
	 */
	private DomainDao dao;

	/**
	 * Cached list of all domains, loaded on first use.
	 */
	private List<Domain> allDomains = null;

	@Override
	public List<Domain> getDomainsForUser(String username, List<String> groups) {
		return dao.getDomainsForUser(username, groups);
	}

	@Override
	public List<Domain> getDomains() {
		// The full list is loaded once and reused by this object; later changes in the store are
		// not picked up, and every caller receives the same list instance.
		if (allDomains == null) {
			allDomains = dao.getAllDomains();
		}
		return allDomains;
	}

	@Override
	public List<Domain> getDomains(Domain match) {
		// Keeps, in cache order, the domains whose six levels all pass checkValue; a match with
		// level one "A" and the other levels null keeps every domain whose level one is "A" or
		// "a".
		List<Domain> domainList = getDomains();
		List<Domain> filteredList = new ArrayList<Domain>();
		for (Domain domain : domainList) {
			if (!checkValue(match.getLevelOne(), domain.getLevelOne())) {
				continue;
			}

			if (!checkValue(match.getLevelTwo(), domain.getLevelTwo())) {
				continue;
			}

			if (!checkValue(match.getLevelThree(), domain.getLevelThree())) {
				continue;
			}
			if (!checkValue(match.getLevelFour(), domain.getLevelFour())) {
				continue;
			}
			if (!checkValue(match.getLevelFive(), domain.getLevelFive())) {
				continue;
			}
			if (!checkValue(match.getLevelSix(), domain.getLevelSix())) {
				continue;
			}
			filteredList.add(domain);
		}
		return filteredList;
	}

	/**
	 * A null pattern becomes "*" and matches anything; a null domain value becomes "" and so
	 * matches only an empty pattern; no trimming is done here, unlike compareLevels.
	 */
	private boolean checkValue(String match, String domain) {
		match = (match == null ? "*" : match);
		domain = (domain == null ? "" : domain);

		if (match.equals("*")) {
			return true;
		}

		if (StringUtils.equalsIgnoreCase(match, domain)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean compareDomains(Domain control, Domain test) {
		// A null control matches any test, including null.
		if ((control == null || (test == null && control == null))) {
			return true;
		}
		// A non-null control never matches a null test.
		if (test == null) {
			return false;
		}
		if (!compareLevels(control.getLevelOne(), test.getLevelOne())) {
			return false;
		}
		if (!compareLevels(control.getLevelTwo(), test.getLevelTwo())) {
			return false;
		}
		if (!compareLevels(control.getLevelThree(), test.getLevelThree())) {
			return false;
		}
		if (!compareLevels(control.getLevelFour(), test.getLevelFour())) {
			return false;
		}
		if (!compareLevels(control.getLevelFive(), test.getLevelFive())) {
			return false;
		}
		if (!compareLevels(control.getLevelSix(), test.getLevelSix())) {
			return false;
		}
		return true;
	}

	/**
	 * Example: control "ART  " and test "art" both trim to match ignoring case, so true; control
	 * "X" with a null test fails both checks, so false.
	 */
	private boolean compareLevels(String control, String test) {
		if (control == null || control.equals("*")) {
			return true;
		}
		String formattedControl = rtrim(control);
		String formattedTest = test;
		if (test != null) {
			formattedTest = rtrim(test);
		}
		return formattedControl.equalsIgnoreCase(formattedTest) || ("*".equals(formattedTest));
	}

	@Override
	public Domain findDomainForProgram(String dprog, String instidq, String instid, String instcd) {
		return dao.findDomainForProgram(dprog, instidq, instid, instcd);
	}

	@Override
	public List<Domain> getDomainsForGroup(String group) {
		return dao.getDomainsForGroup(group);
	}

	@Override
	public List<Domain> getUserDomains(String username) {
		return dao.getUserDomains(username);
	}

	@Override
	public void addUserDomain(String username, Domain domain) {
		// Duplicates are detected with Domain.equals against the current user domains, before
		// anything is written.
		for (Domain existing : getUserDomains(username)) {
			if (existing.equals(domain)) {
				throw new IllegalArgumentException("Domain already exists in user's domains.");
			}
		}
		dao.addUserDomain(username, domain);
	}

	@Override
	public void addGroupDomain(String group, Domain domain) {
		// Same duplicate check as for users, against the group's domains.
		for (Domain existing : getDomainsForGroup(group)) {
			if (existing.equals(domain)) {
				throw new IllegalArgumentException("Domain already exists in group's domains.");
			}
		}
		dao.addGroupDomain(group, domain);
	}

	@Override
	public void removeUserDomain(String username, Domain domain) {
		dao.removeUserDomain(username, domain);
	}

	@Override
	public void removeGroupDomain(String group, Domain domain) {
		dao.removeGroupDomain(group, domain);
	}

	@Override
	public boolean isUserDomainPrivileged(DomainObject domainObject) {
		// Expects a BelnoRenPrincipal whose "domains" property holds a list of Domain.
		BelnoRenPrincipal principal = (BelnoRenPrincipal) securityService.getAuthentication().getPrincipal();
		boolean found = false;
		for (Domain domain : (List<Domain>) principal.getProperty("domains")) {
			// The object's domain is the control side, so a null object domain matches as soon as
			// the principal has any domain; no domains gives false.
			found = compareDomains(domainObject.getDomain(), domain);
			if (found) {
				break;
			}
		}
		return found;
	}

	/**
	 * Removes trailing characters that Character.isWhitespace accepts and keeps leading ones: "AB
	 * " becomes "AB", and all-whitespace becomes "".
	 */
	private String rtrim(String s) {
		int i = s.length() - 1;
		while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
			i--;
		}
		return s.substring(0, i + 1);
	}

	public void setSecurityService(SecurityService service) {
		securityService = service;
	}

	public void setDomainDao(DomainDao dao) {
		this.dao = dao;
	}
}
