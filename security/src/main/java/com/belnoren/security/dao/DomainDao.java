/*
 * Declares how domains are read and assigned, both directly to a username and through a group,
 * with a matching add and remove call for each kind of link.
 */
package com.belnoren.security.dao;

import com.belnoren.security.domain.Domain;

import java.util.List;

/**
 * This BelnoRen Security DAO class handles Domains.
 * 
 */
public interface DomainDao {

	public List<Domain> getAllDomains();
	
	/**
	 * Takes the user's group list as well as the username, so the caller supplies the memberships
	 * to match against.
	 */
	public List<Domain> getDomainsForUser(String username, List<String> groups);
	
	public Domain findDomainForProgram(String dprog, String instidq, String instid, String instcd);
	
	public List<Domain> getDomainsForGroup(String group);

	public List<Domain> getUserDomains(String username);
	
	public void addUserDomain(String username, Domain domain);
	
	public void addGroupDomain(String group, Domain domain);
	
	public void removeUserDomain(String username, Domain domain);

	public void removeGroupDomain(String group, Domain domain);
	
}
