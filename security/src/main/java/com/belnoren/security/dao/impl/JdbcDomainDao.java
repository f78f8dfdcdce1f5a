/*
 * Reads and writes domain rows through Spring's JdbcTemplate. User and group assignments sit in
 * red_org_domain_mapping as six level columns keyed by user_id or group_id, while dcp_program
 * holds the program catalogue with program and institution columns. Each read maps rows into
 * Domain objects through an anonymous RowCallbackHandler that fills a list or a single object
 * captured from the enclosing method. Group names are upper-cased, and trimmed where trimToEmpty
 * is used, before binding. setDataSource must run before any query, because it is the only place
 * the shared template is created.
 */
package com.belnoren.security.dao.impl;

import com.belnoren.security.dao.DomainDao;
import com.belnoren.security.domain.Domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class JdbcDomainDao implements DomainDao
{

	/**
	 * Shared by every method; stays null until setDataSource is called, so any call before that
	 * fails with a NullPointerException.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Returns the domains mapped to the user directly or to any of the given groups, with
	 * duplicate rows removed by distinct; only the six level values are filled.
	 */
	public List<Domain> getDomainsForUser(String username, List<String> groupNames)
	{
		final StringBuilder query = new StringBuilder();

		query.append("SELECT distinct level_1, level_2, level_3, level_4, level_5, level_6 FROM red_org_domain_mapping WHERE user_id = ? ");

		final List<String> upperGroupNames = new ArrayList<String>();
		// Adds one OR clause and one upper-cased argument per group, so placeholders and arguments
		// stay in step: groups [sales, ops] give WHERE user_id = ? OR group_id = ? OR group_id = ?
		// bound to [username, SALES, OPS]. An empty list leaves only the user_id test.
		for (String groupName : groupNames)
		{
			query.append("OR group_id = ? ");
			upperGroupNames.add(StringUtils.upperCase(groupName));
		}

		// The username goes first because its placeholder comes before the group placeholders.
		final List<String> args = new ArrayList<String>();
		args.add(username);
		args.addAll(upperGroupNames);

		final List<Domain> userDomains = new ArrayList<Domain>();
		jdbcTemplate.query(query.toString(), args.toArray(new String[0]), new RowCallbackHandler()
		{

			public void processRow(ResultSet results) throws SQLException
			{
				Domain domain = new Domain();
				domain.setLevelOne(results.getString("level_1"));
				domain.setLevelTwo(results.getString("level_2"));
				domain.setLevelThree(results.getString("level_3"));
				domain.setLevelFour(results.getString("level_4"));
				domain.setLevelFive(results.getString("level_5"));
				domain.setLevelSix(results.getString("level_6"));
				userDomains.add(domain);
			}
		});

		return userDomains;
	}

	/**
	 * Lists the distinct catalogue rows, each as a Domain carrying the levels plus program name,
	 * program id and the three institution values.
	 */
	public List<Domain> getAllDomains()
	{
		final String query = "SELECT distinct level_1, level_2, level_3, level_4, level_5, level_6, program_name, program, instidq, instid, instcd FROM dcp_program";

		final List<Domain> domains = new ArrayList<Domain>();
		jdbcTemplate.query(query, new RowCallbackHandler()
		{

			public void processRow(ResultSet results) throws SQLException
			{
				Domain domain = new Domain();
				domain.setLevelOne(results.getString("level_1"));
				domain.setLevelTwo(results.getString("level_2"));
				domain.setLevelThree(results.getString("level_3"));
				domain.setLevelFour(results.getString("level_4"));
				domain.setLevelFive(results.getString("level_5"));
				domain.setLevelSix(results.getString("level_6"));
				domain.setProgramName(results.getString("program_name"));
				domain.setProgramId(results.getString("program"));
				domain.setInstidq(results.getString("instidq"));
				domain.setInstid(results.getString("instid"));
				domain.setInstcd(results.getString("instcd"));

				domains.add(domain);
			}
		});
		return domains;
	}

	/**
	 * Looks up the catalogue row for a program and institution triple, or returns null when none
	 * matches.
	 */
	public Domain findDomainForProgram(final String dprog, final String instidq, final String instid, final String instcd)
	{
		final String query = "SELECT level_1, level_2, level_3, level_4, level_5, level_6, program_name, instidq, instid, instcd FROM dcp_program WHERE program = ? and " +
				"      instidq = ? and " +
				"      instid = ? and " +
				"      instcd = ? ";

		// Filled inside the callback; if several rows match, each overwrites the previous values,
		// so the last row read wins.
		final Domain domain = new Domain();
		jdbcTemplate.query(query, new Object[] { dprog, instidq, instid, instcd }, new RowCallbackHandler()
		{
			public void processRow(ResultSet results) throws SQLException
			{
				domain.setLevelOne(results.getString("level_1"));
				domain.setLevelTwo(results.getString("level_2"));
				domain.setLevelThree(results.getString("level_3"));
				domain.setLevelFour(results.getString("level_4"));
				domain.setLevelFive(results.getString("level_5"));
				domain.setLevelSix(results.getString("level_6"));
				// The program id comes from the argument rather than the row, and it also serves
				// as the marker tested below.
				domain.setProgramId(dprog);
				domain.setProgramName(results.getString("program_name"));
				domain.setInstidq(results.getString("instidq"));
				domain.setInstid(results.getString("instid"));
				domain.setInstcd(results.getString("instcd"));
			}
		});

		// Only the callback sets the program id, so null here means no row matched.
		if (domain.getProgramId() == null)
		{
			return null;
		}
		else
		{
			return domain;
		}
	}

	/**
	 * Returns the domains assigned to a group, comparing group ids case-insensitively; program and
	 * institution fields are left null.
	 */
	public List<Domain> getDomainsForGroup(final String group)
	{
		final String query = "SELECT level_1, level_2, level_3, level_4,level_5, level_6 FROM red_org_domain_mapping WHERE UPPER(group_id) = ?";
		final List<Domain> domains = new ArrayList<Domain>();
		// Null becomes an empty string and " ops " becomes OPS, matching the UPPER(group_id) side
		// of the comparison.
		jdbcTemplate.query(query, new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group)) },
		                   new RowCallbackHandler()
		                   {
			                   public void processRow(ResultSet results) throws SQLException
			                   {
				                   Domain domain = new Domain(results.getString("level_1"), results.getString("level_2"),
				                                              results.getString("level_3"), results.getString("level_4"), results.getString("level_5"),
				                                              results.getString("level_6"), null, null, null, null, null);
				                   domains.add(domain);
			                   }
		                   });
		return domains;
	}

	/**
	 * Returns only domains mapped directly to the user id, without group mappings and without
	 * duplicate removal.
	 */
	public List<Domain> getUserDomains(String username)
	{
		final String query = "SELECT level_1, level_2, level_3, level_4, level_5, level_6 FROM red_org_domain_mapping WHERE user_id = ?";
		final List<Domain> domains = new ArrayList<Domain>();
		jdbcTemplate.query(query, new Object[] { username }, new RowCallbackHandler()
		{
			public void processRow(ResultSet results) throws SQLException
			{
				Domain domain = new Domain(results.getString("level_1"), results.getString("level_2"),
				                           results.getString("level_3"), results.getString("level_4"), results.getString("level_5"),
				                           results.getString("level_6"), null, null, null, null, null);
				domains.add(domain);
			}
		});

		return domains;
	}

	/**
	 * Inserts one mapping row for the user with the domain's six levels; group_id is left unset.
	 */
	public void addUserDomain(String username, Domain domain)
	{
		String query = "INSERT INTO red_org_domain_mapping (user_id, level_1, level_2, level_3, level_4, level_5, level_6) " + "values (?, ?, ?, ?, ?, ?, ?)";

		jdbcTemplate.update(query,
		                    new Object[] { username, domain.getLevelOne(), domain.getLevelTwo(), domain.getLevelThree(), domain.getLevelFour(),
		                            domain.getLevelFive(), domain.getLevelSix() });
	}

	/**
	 * Stores the group trimmed and upper-cased, the same form that getDomainsForGroup and
	 * removeGroupDomain compare against.
	 */
	public void addGroupDomain(String group, Domain domain)
	{
		String query = "INSERT INTO red_org_domain_mapping (group_id, level_1, level_2, level_3, level_4, level_5, level_6) " + "values (?, ?, ?, ?, ?, ?, ?)";

		jdbcTemplate.update(
				query,
				new Object[] {
						StringUtils.upperCase(StringUtils.trimToEmpty(group)),
						domain.getLevelOne(), domain.getLevelTwo(), domain.getLevelThree(), domain.getLevelFour(), domain.getLevelFive(),
						domain.getLevelSix()
		        });
	}

	/**
	 * Deletes rows matching the user and all six levels; SQL equality with null is never true, so
	 * a domain with a null level removes nothing.
	 */
	public void removeUserDomain(String username, Domain domain)
	{
		String query = "DELETE FROM red_org_domain_mapping WHERE user_id = ? AND level_1 = ? "
				+ "AND level_2 = ? AND level_3 = ? AND level_4 = ? AND level_5 = ? AND level_6 = ?";

		jdbcTemplate.update(query,
		                    new Object[] { username, domain.getLevelOne(), domain.getLevelTwo(), domain.getLevelThree(), domain.getLevelFour(),
		                            domain.getLevelFive(), domain.getLevelSix() });
	}

	/**
	 * Normalises the group the same way as on insert, so rows added through addGroupDomain are
	 * found whatever case the caller uses.
	 */
	public void removeGroupDomain(String group, Domain domain)
	{
		String query = "DELETE FROM red_org_domain_mapping WHERE UPPER(group_id) = ? AND level_1 = ? "
				+ "AND level_2 = ? AND level_3 = ? AND level_4 = ? AND level_5 = ? AND level_6 = ?";

		jdbcTemplate.update(query,
		                    new Object[] { StringUtils.upperCase(StringUtils.trimToEmpty(group)), domain.getLevelOne(), domain.getLevelTwo(),
		                            domain.getLevelThree(), domain.getLevelFour(),
		                            domain.getLevelFive(), domain.getLevelSix() });
	}

	/**
	 * Builds the template that every method shares; call this during wiring, before the DAO is
	 * used.
	 */
	public void setDataSource(DataSource dataSource)
	{
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
