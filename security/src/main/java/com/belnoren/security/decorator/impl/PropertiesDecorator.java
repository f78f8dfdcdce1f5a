package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.service.SecurityService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PropertiesDecorator implements UserDetailsDecorator {

	private Logger logger = Logger.getLogger(PropertiesDecorator.class);

	@Autowired
	private SecurityService securityService;

	private String appId = "";
	
	/**
	 * Properties are gathered from the broadest level to the narrowest: global, application, each
	 * group, then user. That order is kept in each value list, so user-level entries come last.
	 */
	public void decorateUser(BelnoRenPrincipal user) {
		
		//retrieve properties from set levels

		List<BelnoRenProperty> properties = new ArrayList<BelnoRenProperty>();

		// global properties for the system
		properties.addAll(securityService.getGlobalProperties());

		// application properties for the current instance
		properties.addAll(securityService.getApplicationProperties(appId));

		// group properties for each of the user's groups
		for (String group : user.getGroups()) {
			properties.addAll(securityService.getGroupProperties(group));
		}

		// properties set at the user level
		properties.addAll(securityService.getUserProperties(user.getUsername()));
		
		// group the properties by name and set them on the user
		setProperties(properties, user);
				
		
	}

	/**
	 * Sets the properties on the user, grouped by property name
	 * @param properties
	 * @param user
	 */
	private void setProperties(List<BelnoRenProperty> properties, BelnoRenPrincipal user) {
		//null check, nothing to do in this case
		if (user == null)
		{
			return;
		}
		
		// Names are matched ignoring case, and the spelling seen first becomes the key. Example:
		// "Theme" at global level and "THEME" at user level give one key "Theme" holding both,
		// global first.
		List<String> propertyNames = new ArrayList<String>(); 
		List<String> upperCaseNames = new ArrayList<String>();
		//get all unique property names, whatever their case
		for (BelnoRenProperty property : properties) {
			String upperCaseName = StringUtils.upperCase(property.getProperty());
			if (!upperCaseNames.contains(upperCaseName))
			{
				upperCaseNames.add(upperCaseName);
				propertyNames.add(property.getProperty());
			}
		}
		//set property values accordingly
		for (String propertyName : propertyNames)
		{
			logger.debug("Adding property: [" +propertyName +"] to user");
			List<BelnoRenProperty> list = new ArrayList<BelnoRenProperty>();
			for (BelnoRenProperty property : properties) {
				if (StringUtils.equalsIgnoreCase(property.getProperty(),
						propertyName)) {
					//collect all values for this property name
					list.add(property);
					logger.debug("Property value = " + property.toString());
				}
			}

			// Each name gets the full list of matching entries, not a single winning value.
			user.addProperty(propertyName, list);
		}
	}

	public void setSecurityService(SecurityService securityService)
	{
		this.securityService = securityService;
	}

	/**
	 * Selects which application's properties are loaded.
	 */
	public void setAppId(String appId)
	{
		this.appId = appId;
	}

}
