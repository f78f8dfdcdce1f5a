/*
 * Decides group membership by running one count query per configured group name and keeping each
 * name whose count is above zero. Each query is first run with the trimmed, lowercased sisid. If
 * that count is zero, it is retried with the trimmed, lowercased id, so a group is added at most
 * once per query. Found names are joined with commas, and defaultGroups is appended when not
 * blank. setGroups and setDataSource are needed before search.
 */
package com.belnoren.security.search;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class BelnoRenGroupSearch implements GroupSearch {
    private static final Log logger = LogFactory.getLog(BelnoRenGroupSearch.class);

    private JdbcTemplate jdbcTemplate;
    private String defaultGroups = "";
    private Map<String, String> groups;

    @Override
    public String search(String id, String sisid) {
        if (id == null) {
            id = "";
        }

        if (sisid == null) {
            sisid = "";
        }

        StringBuffer sgroups = new StringBuffer();

        // Map keys are the group names that may be returned, and values are the SQL counting
        // matches for that group.
        for (String groupname : groups.keySet()) {
            int rows;
            String sql = groups.get(groupname);
            logger.debug("Searching for Group: " + groupname);
            logger.debug("Using SQL: " + sql);

            logger.debug("Parameter: " + sisid.toLowerCase());
            // queryForInt expects the SQL to yield a single numeric value, such as a COUNT.
            // trimToEmpty runs before lowerCase, so surrounding spaces never reach the query.
            rows = this.jdbcTemplate.queryForInt(sql, new Object[]{StringUtils
                    .lowerCase(StringUtils.trimToEmpty(sisid))});
            logger.debug("Result: " + rows);

            // Example: sisid count 0 and id count 2 still add the group once, through the retry
            // below.
            if (rows > 0) {
                if (sgroups.length() != 0) {
                    sgroups.append(",");
                }
                logger.debug("Row found, Adding Group to User Permissions: " + groupname);
                sgroups.append(groupname);
            } else {
                logger.debug("Searching for Group: " + groupname);
                logger.debug("Using SQL: " + sql);
                logger.debug("Parameter: " + id.toLowerCase());
                rows = this.jdbcTemplate.queryForInt(sql, new Object[]{StringUtils
                        .lowerCase(StringUtils.trimToEmpty(id))});
                logger.debug("Result: " + rows);
                if (rows > 0) {
                    if (sgroups.length() != 0) {
                        sgroups.append(",");
                    }
                    logger.debug("Row found, Adding Group to User Permissions: " + groupname);
                    sgroups.append(groupname);
                }
            }

        }

        // Defaults are appended even when they repeat a group already found.
        if (!StringUtils.isBlank(this.defaultGroups)) {
            if (sgroups.length() != 0) {
                sgroups.append(",");
            }
            sgroups.append(defaultGroups);
        }
        logger.debug("Groups found: [" + sgroups.toString() + "]");
        return sgroups.toString();
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void setGroups(Map<String, String> groups) {
        this.groups = groups;
    }

    public void setDefaultGroups(String defaultGroups) {
        this.defaultGroups = defaultGroups;
    }
}
