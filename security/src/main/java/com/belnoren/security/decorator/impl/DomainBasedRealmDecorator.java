/*
 * Builds a user's realm, a list of student numbers, from their domain assignments. decorateUser
 * gets the domains of the user and their groups from DomainService and expands each into matching
 * catalogue domains to collect program ids. It then rewrites the configured studentsByDomainQuery
 * so that each ? becomes a placeholder list sized to those programs, and stores the STUNO values
 * returned under the realm property. The jdbcTemplate and the query must be set before use.
 */
package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.service.DomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DomainBasedRealmDecorator implements UserDetailsDecorator
{

	private Logger log = Logger.getLogger(DomainBasedRealmDecorator.class);

	static final public String DOMAIN_PROPERTY = "domains";
	static final public String REALM_PROPERTY = "realm";
	
	@Autowired
	private DomainService domainService;

	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Configured SQL in which each ? stands for a whole program list; it is used as a template and
	 * is not bound directly.
	 */
	private String studentsByDomainQuery;


	public void decorateUser(BelnoRenPrincipal user)
	{
		List<String> advisees = new ArrayList<String>(); 
		List<Domain> domains = domainService.getDomainsForUser(user.getUsername(), user.getGroups());
		log.debug("Domains Found:" + domains);
		//retrieve all program id's from the set of domains
		List<String> programs = findProgramsInDomains(domains);	
		log.debug("Programs Found:" + programs);
		//create appropriate arguments list
		if (programs.size() > 0)
		{
			// Reached only when programs were found, otherwise the realm property is never set.
			// With programs [P1, P2] and a query holding two ?, each ? becomes ?,? and params
			// become [P1, P2, P1, P2], one copy of the list per original placeholder.
			String arg = generateArguments(programs);
			String query = StringUtils.replace(studentsByDomainQuery, "?", arg);
			log.debug("Query: " + query);
			int occurrences = StringUtils.countMatches(studentsByDomainQuery, "?");
			List<Object> params = new ArrayList<Object>();
			for (int i = 0; i < occurrences; i++)
			{
				params.addAll(programs);
			}
			List<Map<String, Object>> result = jdbcTemplate.queryForList(query, params.toArray());

			
			for (Map<String, Object> map : result)
			{
				// Each result row must carry a STUNO column holding a string; other columns are
				// ignored.
				advisees.add((String)map.get("STUNO"));
			}
			//store advisees list as custom property for user
			log.debug("Students Found:" + advisees);
			user.addProperty(REALM_PROPERTY, advisees);
		}
		
	}
	
	/**
	 * Collects the program ids of all domains matching the given domains.
	 */
	private List<String> findProgramsInDomains(List<Domain> domains)
	{
		List<Domain> filteredList = new ArrayList<Domain>();
		List<String> programs = new ArrayList<String>();
		//loop through each domain and collect all the matching domains
		for (Domain match : domains)
		{
			// A domain may expand to several catalogue entries, and the same program id can be
			// collected more than once.
			filteredList.addAll(domainService.getDomains(match));
		}
		
		for (Domain domain :filteredList)
		{
			programs.add(domain.getProgramId());
		}
		return programs;
	}

	/**
	 * @param programs
	 * @return arguments for the query
	 */
	private String generateArguments(List<String> programs)
	{
		// For three programs this yields ?,?,?; it is only called with a non-empty list, so the
		// result is never empty.
		StringBuffer result = new StringBuffer();

		//produces comma-separated parameter placeholders, one per program
		for (int i = 0; i < programs.size(); i++)
		{
			result.append("?");
			if (i+1 < programs.size())
			{
				result.append(",");
			}
		}
		log.debug("Arguments:" + programs);
		return result.toString();
	
	}

	public JdbcTemplate getJdbcTemplate()
	{
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}

	public String getStudentsByDomainQuery()
	{
		return studentsByDomainQuery;
	}

	public void setStudentsByDomainQuery(String studentsByDomainQuery)
	{
		this.studentsByDomainQuery = studentsByDomainQuery;
	}
	
	
	

}
