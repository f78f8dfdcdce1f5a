/*
 * Builds a comma-separated authority list for a user by running each configured SQL query with one
 * positional parameter. For each query, the lowercased sisid is bound first. Only when that
 * returns no rows is the same query retried with the lowercased, trimmed id. The "authority"
 * column of every returned row is appended, followed by defaultGroups if it is not blank.
 * setQueries and setDataSource must both be called before search.
 */
package com.belnoren.security.search;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class BelnoRenDaoAuthoritiesGroupSearch implements GroupSearch {
    private static final Log logger = LogFactory.getLog(BelnoRenDaoAuthoritiesGroupSearch.class);

    private JdbcTemplate jdbcTemplate;
    private String defaultGroups = "";
    private Map<String, String> queries;

    @Override
    public String search(String id, String sisid) {
        // Null identifiers become empty strings so the toLowerCase calls below do not fail.
        if (id == null) {
            id = "";
        }

        if (sisid == null) {
            sisid = "";
        }

        StringBuffer sgroups = new StringBuffer();

        // Output order follows the iteration order of the queries map's keys.
        for (String queryName : queries.keySet()) {
            String sql = queries.get(queryName);
            logger.debug("Searching for permissions with Query: " + queryName);
            logger.debug("Using SQL: " + sql);

            logger.debug("Parameter: " + sisid.toLowerCase());
            // The sisid is lowercased but not trimmed, unlike the id in the retry.
            List<Map<String, Object>> rows = this.jdbcTemplate.queryForList(sql, new Object[]{sisid.toLowerCase()});
            logger.debug("Result: " + rows);

            if (rows.size() > 0) {
                for (Map<String, Object> map : rows) {
                    // A comma is written only between entries. Example: rows "A" and "B" plus
                    // default "USER" give "A,B,USER".
                    if (sgroups.length() != 0) {
                        sgroups.append(",");
                    }

                    // Each query must return a string column named "authority".
                    String authority = (String) map.get("authority");

                    logger.debug("Adding Group to User Permissions: " + authority);
                    sgroups.append(authority);
                }
            } else {
                logger.debug("Searching for permissions with Query:  " + queryName);
                logger.debug("Using SQL: " + sql);
                logger.debug("Parameter: " + id.toLowerCase());
                rows = this.jdbcTemplate.queryForList(sql, new Object[]{id.toLowerCase().trim()});

                logger.debug("Result: " + rows);

                if (rows.size() > 0) {
                    for (Map<String, Object> map : rows) {
                        if (sgroups.length() != 0) {
                            sgroups.append(",");
                        }

                        String authority = (String) map.get("authority");
                        logger.debug("Adding Group to User Permissions: " + authority);
                        sgroups.append(authority);
                    }
                }
            }
        }

        // Defaults are appended as given, without removing duplicates of authorities already
        // found.
        if (!StringUtils.isBlank(this.defaultGroups)) {
            if (sgroups.length() != 0) {
                sgroups.append(",");
            }
            sgroups.append(this.defaultGroups);
        }

        logger.debug("Groups found: [" + sgroups.toString() + "]");
        return sgroups.toString();
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void setQueries(Map<String, String> queries) {
        this.queries = queries;
    }

    public void setDefaultGroups(String defaultGroups) {
        this.defaultGroups = defaultGroups;
    }
}
