/*
 * Fetches the user's DProg list through the lookup service, keyed by the user's SIS id, and stores
 * it on the principal under the dprogs property.
 */
package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.model.DProg;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UserDProgsDecorator implements UserDetailsDecorator
{

	private Logger logger = Logger.getLogger(UserDProgsDecorator.class);

	@Autowired
	private UserLookupServiceUtil userLookupService;

	static final public String DPROGS_PROPERTY = "dprogs";

	public void decorateUser(BelnoRenPrincipal user)
	{
		logger.debug("Setting user dprogs within the user properties using name: " + DPROGS_PROPERTY);
		// Without an SIS id nothing is added; the id is trimmed before lookup, so surrounding
		// spaces do not change the key used.
		if (user != null && user.getSisID() != null)
		{
			List<DProg> list = userLookupService.getUserDProgs(user.getSisID().trim());
			user.addProperty(DPROGS_PROPERTY, list);
		}
	}

	public void setUserLookupService(UserLookupServiceUtil userLookupService)
	{
		this.userLookupService = userLookupService;
	}

}
