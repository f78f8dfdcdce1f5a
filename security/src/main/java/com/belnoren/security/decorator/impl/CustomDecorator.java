/*
 * Looks up stuid values for the user's username in sometable through a JdbcTemplate and writes
 * each one to the debug log; the principal is not modified.
 */
package com.belnoren.security.decorator.impl;

import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.decorator.UserDetailsDecorator;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class CustomDecorator implements UserDetailsDecorator
{
	private Logger log = Logger.getLogger(CustomDecorator.class);
	
	private JdbcTemplate jdbcTemplate;
	
	public void decorateUser(BelnoRenPrincipal user)
	{
		String query = "select stuid from sometable where userid = ?";
		// a user without a row is left as is
		for (Map<String,Object> data : jdbcTemplate.queryForList(query, new Object[]{user.getUsername()})) {
			log.debug("Output your debug message");
			log.debug(data.get("stuid"));
		}
	}
	
	/**
	 * Creates the template that decorateUser uses; it must be called before any user is decorated.
	 */
	public void setDatasource(DataSource ds) {
		this.jdbcTemplate = new JdbcTemplate(ds);
	}

}
