/*
 * Declares domain operations: listing Domain objects for a user with groups, a group, or an admin
 * domain, comparing two domains, finding one domain for a program and institution, linking and
 * unlinking user and group domains, and a privilege check.
 */
package com.belnoren.security.service;

import com.belnoren.security.domain.Domain;
import com.belnoren.security.domain.DomainObject;

import java.util.List;

/**
 * 
 * Service layer API for Domains.
 * 
 *
 */
public interface DomainService {
	List<Domain> getDomainsForUser(String username, List<String> groups);

	List<Domain> getDomains();

	List<Domain> getDomains(Domain adminDomain);

	boolean compareDomains(Domain domain, Domain otherDomain);

	Domain findDomainForProgram(String dprog, String instidq, String instid, String instcd);

	List<Domain> getDomainsForGroup(String groupid);

	List<Domain> getUserDomains(String username);

	/**
	 * Add and remove pairs take matching arguments, so undoing addUserDomain means passing the
	 * same username and Domain to removeUserDomain.
	 */
	void addUserDomain(String username, Domain domain);

	void addGroupDomain(String groupid, Domain domain);

	void removeUserDomain(String username, Domain domain);

	void removeGroupDomain(String groupid, Domain domain);

	boolean isUserDomainPrivileged(DomainObject domainObject);
	
}
