/*
 * Stores on the principal, under the domains property, the list DomainService returns for the
 * user's username and groups.
 */
package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.service.DomainService;

import org.springframework.beans.factory.annotation.Autowired;

public class DomainDecorator implements UserDetailsDecorator
{

	@Autowired
	private DomainService domainService;

	static final public String DOMAIN_PROPERTY = "domains";

	public void decorateUser(BelnoRenPrincipal user)
	{
		user.addProperty(DOMAIN_PROPERTY, domainService.getDomainsForUser(user.getUsername(), user.getGroups()));
	}

	/**
	 * Lets the service be set by hand where autowiring is not used.
	 */
	public void setDomainService(DomainService domainService)
	{
		this.domainService = domainService;
	}
}
