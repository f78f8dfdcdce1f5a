/*
 * Tests CustomDaoUserDetailsService against a fresh H2 database. setUp loads the schema and a few
 * rows, wires a DefaultSecurityService over JdbcSecurityDao, and configures the service with SQL
 * for users and groups, a group prefix and a default group. DeferredLdapAuthoritiesTest also uses
 * the fields, setUp and names as its database fixture, and calls setUp itself.
 */
package com.belnoren.security.custom.authorization;

import static org.junit.Assert.assertEquals;

import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.service.impl.DefaultSecurityService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class CustomDaoUserDetailsServiceTest {

	CustomDaoUserDetailsService service;
	DefaultSecurityService securityService;

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix gives each setUp its own in-memory database. DB_CLOSE_DELAY=-1 keeps
		// that database alive after the populating connection closes, and NON_KEYWORDS=VALUE lets
		// H2 accept VALUE as an identifier.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(
				"jdbc:h2:mem:authorization" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
		populator.addScript(new ClassPathResource("security-schema.sql"));
		// Scripts run in the order added, so the schema exists before these rows. Only ADVISORS
		// maps to a role; GUESTS maps to none.
		populator.addScript(new ByteArrayResource(("INSERT INTO red_app_fn VALUES ('course', 'SIS');"
				+ "INSERT INTO red_roles VALUES ('advisor', 'course', 'R', 'X', 'X', 'X');"
				+ "INSERT INTO red_role_mapping VALUES ('GRP_ADVISORS', 'advisor');"
				+ "INSERT INTO red_user (user_id, password) VALUES ('jdoe', 'x'), ('rroe', 'y');"
				+ "INSERT INTO red_user_group VALUES ('jdoe', 'ADVISORS'), ('rroe', 'GUESTS');").getBytes("UTF-8")));
		Connection connection = dataSource.getConnection();
		try {
			populator.populate(connection);
		} finally {
			connection.close();
		}

		JdbcSecurityDao dao = new JdbcSecurityDao();
		dao.setDataSource(dataSource);
		securityService = new DefaultSecurityService();
		securityService.setSecurityDao(dao);

		service = new CustomDaoUserDetailsService();
		service.setDataSource(dataSource);
		// The user query matches names regardless of case, but the group query compares user_id
		// exactly, so the JDOE test expects the groups of the stored lower-case jdoe.
		service.setUsersByUsernameQuery("SELECT user_id, password, TRUE FROM red_user WHERE UPPER(user_id) = UPPER(?)");
		service.setAuthoritiesByUsernameQuery("SELECT user_id, group_id FROM red_user_group WHERE user_id = ?");
		service.setRolePrefix("GRP_");
		service.setDefaultUserGroup("DEFAULT_USERS");
		service.setSecurityService(securityService);
	}

	/** The sorted names of the authorities. */
	static List<String> names(Collection<GrantedAuthority> authorities) {
		List<String> names = new ArrayList<String>();
		for (GrantedAuthority authority : authorities) {
			names.add(authority.getAuthority());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void userAndAuthoritiesComeFromTheConfiguredQueries() {
		// JDOE finds row jdoe, whose group ADVISORS gains the GRP_ prefix; GRP_ADVISORS is the
		// name red_role_mapping maps to advisor.
		UserDetails user = service.loadUserByUsername("JDOE");
		assertEquals("jdoe", user.getUsername());
		assertEquals("x", user.getPassword());
		assertEquals(Collections.singletonList("GRP_ADVISORS"), names(user.getAuthorities()));
	}

	@Test
	public void defaultGroupIsAddedWhenTheGroupsGiveNoPermissions() {
		// rroe's only group becomes GRP_GUESTS, which has no role mapping, so DEFAULT_USERS is
		// expected beside it.
		assertEquals(Arrays.asList("DEFAULT_USERS", "GRP_GUESTS"), names(service.loadUserByUsername("rroe").getAuthorities()));
	}
}
