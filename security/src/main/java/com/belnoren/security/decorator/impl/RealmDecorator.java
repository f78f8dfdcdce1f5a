/*
 * Puts the advisee list that the user lookup service returns for the username onto the principal
 * under the realm property, the same name DomainBasedRealmDecorator uses.
 */
package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RealmDecorator implements UserDetailsDecorator
{

	private Logger logger = Logger.getLogger(RealmDecorator.class);

	@Autowired
	private UserLookupServiceUtil userLookupService;

	static final public String REALM_PROPERTY = "realm";

	public void decorateUser(BelnoRenPrincipal user)
	{
		logger.debug("Setting advisees within the user properties using name: " + REALM_PROPERTY);
		// A null user or username is skipped, so the lookup service is not called and no realm
		// property is added.
		if (user != null && user.getUsername() != null)
		{
			List<String> advisees = userLookupService.lookupAdvisees(user.getUsername());
			user.addProperty(REALM_PROPERTY, advisees);
		}
	}

	public void setUserLookupService(UserLookupServiceUtil userLookupService)
	{
		this.userLookupService = userLookupService;
	}

}
