/*
 * Sets a user's SIS id from a configured single-row SQL query, bound to the trimmed, lower-cased
 * username, by reading the configured column of the result. Until the datasource, query and column
 * are all set, populate does nothing.
 */
package com.belnoren.security.populator.impl;

import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.populator.UserPopulator;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Populates additional information about a user by looking up information in a
 * JDBC accessible source.
 *
 */
public class JdbcUserPopulator implements UserPopulator {

	private Logger logger = Logger.getLogger(JdbcUserPopulator.class);

	private JdbcTemplate jdbcTemplate;
	private String query;
	private String sisIdField;

	@Override
	public void populate(BelnoRenUser user) {
		logger.debug("Populating user via JDBC");

		if (query != null && sisIdField != null && jdbcTemplate != null) {
			try {
				// queryForMap expects exactly one row; zero or several rows throw a
				// DataAccessException, which is caught below and leaves the SIS id unchanged.
				// Example: username " JDoe " is bound as "jdoe".
				Map<String, Object> map = jdbcTemplate.queryForMap(query,
						new Object[] { user.getUsername().trim().toLowerCase() });
				user.setSisId((String) map.get(sisIdField));
			}
			catch (DataAccessException e) {
				logger.debug(e.getMessage(), e);
			}

			logger.debug("query = " + query);
			logger.debug("username = " + user.getUsername().trim().toLowerCase());
			logger.debug("sisIdField = " + sisIdField);
			logger.debug("sisid = " + user.getSisId());
		}
	}

	public void setDatasource(DataSource ds) {
		// Only this setter builds the template, so without it populate always skips the lookup.
		this.jdbcTemplate = new JdbcTemplate(ds);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setSisIdField(String sisIdField) {
		this.sisIdField = sisIdField;
	}

}
