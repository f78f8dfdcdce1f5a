/*
 * Runs sign-in through SignInFixture's authentication manager and checks the principal,
 * permissions and authorities it builds. It then drives the realm, domain-based realm, programs
 * and custom decorators directly. setUp adds domain, property, program and realm rows plus two ad
 * hoc tables to the base data, giving each test a fresh database. names sorts authorities so that
 * their order does not matter.
 */
package com.belnoren.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnoren.security.SignInFixture;
import com.belnoren.security.decorator.impl.CustomDecorator;
import com.belnoren.security.decorator.impl.DomainBasedRealmDecorator;
import com.belnoren.security.decorator.impl.RealmDecorator;
import com.belnoren.security.decorator.impl.UserDProgsDecorator;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.UserLookupService;
import com.belnoren.security.service.impl.DaoUserLookupService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class SignInPipelineTest {

	private SignInFixture fixture;

	@Before
	public void setUp() throws Exception {
		// ADVISORS maps to domain MAIN/ENG, and properties are set for everyone (THEME) and for
		// ADVISORS and JDOE (PAGE_SIZE). Program BSCE belongs to MAIN/ENG; student 900123 is in
		// BSCE and 900124 is not.
		fixture = new SignInFixture(
				"INSERT INTO red_org_domain_mapping (group_id, level_1, level_2) VALUES ('ADVISORS', 'MAIN', 'ENG')",
				"INSERT INTO red_property_domain_mapping (entity_type, entity_id, property_id, value) VALUES"
						+ " ('GLOBAL', NULL, 'THEME', 'light'), ('GROUP', 'ADVISORS', 'PAGE_SIZE', '50'), ('USER', 'JDOE', 'PAGE_SIZE', '20')",
				"INSERT INTO dcp_program VALUES ('BSCE', 'Civil', 'IQ', 'ID', 'CD', 'MAIN', 'ENG', '', '', '', '')",
				"INSERT INTO red_realm VALUES ('jdoe', '900123')",
				"CREATE TABLE students (stuno VARCHAR(16), dprog VARCHAR(16))",
				"INSERT INTO students VALUES ('900123', 'BSCE'), ('900124', 'JD')",
				"CREATE TABLE sometable (userid VARCHAR(16), stuid VARCHAR(16))",
				"INSERT INTO sometable VALUES ('jdoe', 'S100')");
	}

	/**
	 * Wraps each name as a granted authority, keeping its case.
	 */
	private static List<GrantedAuthority> groups(String... names) {
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		for (String name : names) {
			authorities.add(new GrantedAuthorityImpl(name));
		}
		return authorities;
	}

	private static List<String> names(Iterable<GrantedAuthority> authorities) {
		List<String> names = new ArrayList<String>();
		for (GrantedAuthority authority : authorities) {
			names.add(authority.getAuthority());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void signInBuildsThePrincipalPermissionsAndAuthorities() {
		// The request carries the group in lower case and a first name of its own; the group is
		// expected back upper-cased.
		UsernamePasswordAuthenticationToken request = new UsernamePasswordAuthenticationToken("jdoe", "", groups("advisors"));
		BelnoRenUser details = new BelnoRenUser();
		details.setFirstName("Janet");
		request.setDetails(details);

		BelnoRenAuthentication auth = (BelnoRenAuthentication) fixture.authenticationManager.authenticate(request);
		BelnoRenPrincipal principal = (BelnoRenPrincipal) auth.getPrincipal();

		// Jane from red_user is expected over the request's Janet, and S100 comes from the
		// populator's stu_id.
		assertEquals("Jane", principal.getFirstName());
		assertEquals("S100", principal.getSisID());
		assertEquals(Arrays.asList("ADVISORS"), principal.getGroups());
		assertEquals(Arrays.asList(new Domain("MAIN", "ENG", null, null, null, null, null, null, null, null, null)),
				principal.getProperty("domains"));
		// THEME comes only from the GLOBAL row. PAGE_SIZE is expected twice because the ADVISORS
		// and JDOE values are both kept, not one overriding the other.
		assertEquals(1, ((List<?>) principal.getProperty("THEME")).size());
		assertEquals(2, ((List<?>) principal.getProperty("PAGE_SIZE")).size());
		// The advisor role gives two permissions, course and grades, yet only course is expected
		// among the authorities.
		assertEquals(2, auth.getUserPermissions().size());
		assertEquals(Arrays.asList("course"), names(auth.getAuthorities()));
		assertTrue(auth.isAuthenticated());
	}

	@Test
	public void unknownUserKeepsTheDetailsOfTheRequest() {
		UsernamePasswordAuthenticationToken request = new UsernamePasswordAuthenticationToken("guest", "", groups("GUESTS"));
		BelnoRenUser details = new BelnoRenUser();
		details.setFirstName("Gus");
		request.setDetails(details);

		BelnoRenAuthentication auth = (BelnoRenAuthentication) fixture.authenticationManager.authenticate(request);
		assertEquals("Gus", ((BelnoRenPrincipal) auth.getPrincipal()).getFirstName());
		// GUESTS has no role mapping, so nothing is granted, yet authenticate still returns a
		// result with the request's Gus.
		assertTrue(auth.getUserPermissions().isEmpty());
		assertTrue(auth.getAuthorities().isEmpty());
	}

	@Test
	public void alternativeProviderAddsTheAuthoritiesAndNameOfItsUserDetailsServices() {
		BelnoRenAlternativeAuthenticationProvider provider = new BelnoRenAlternativeAuthenticationProvider();
		// The first service reports no such user; the expectations show the provider moving on to
		// the second, which answers rroe with REGISTRAR.
		provider.setUserDetailsServices(Arrays.<UserDetailsService>asList(new UserDetailsService() {
			public UserDetails loadUserByUsername(String username) {
				throw new UsernameNotFoundException(username);
			}
		}, new UserDetailsService() {
			public UserDetails loadUserByUsername(String username) {
				return new User("rroe", "", true, true, true, true, groups("REGISTRAR"));
			}
		}));
		fixture.authenticationManager.setProviders(Arrays.<AuthenticationProvider>asList(provider));

		Authentication auth = fixture.authenticationManager.authenticate(
				new UsernamePasswordAuthenticationToken("R0E1", "", groups("ADVISORS")));
		BelnoRenPrincipal principal = (BelnoRenPrincipal) auth.getPrincipal();
		assertEquals("Richard", principal.getFirstName());
		assertEquals(Arrays.asList("ADVISORS", "REGISTRAR"), principal.getGroups());
		UserPermission course = ((BelnoRenAuthentication) auth).getUserPermissions().iterator().next();
		// The first permission is expected to allow FULL update.
		assertEquals(Access.FULL, course.getCanUpdate());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void decoratorsAddTheirProperties() {
		// Autowired through the fixture so its @Autowired fields get the fixture's services. The
		// query returns constant columns beside dprog.
		DaoUserLookupService lookup = fixture.autowire(new DaoUserLookupService());
		lookup.setDataSource(fixture.dataSource);
		lookup.setDprogQuery("SELECT dprog, '2024' catlyt, 'IQ' instidq, 'ID' instid, 'CD' instcd FROM students WHERE stuno = ?");
		lookup.setDprogField("dprog");
		lookup.setCatlytField("catlyt");
		lookup.setInstidqField("instidq");
		lookup.setInstidField("instid");
		lookup.setInstcdField("instcd");
		fixture.userLookupService.setUserLookupServices(Arrays.<UserLookupService>asList(lookup));

		BelnoRenPrincipal advisor = new BelnoRenPrincipal("jdoe");
		advisor.setGroups(Arrays.asList("advisors"));
		RealmDecorator realm = new RealmDecorator();
		realm.setUserLookupService(fixture.userLookupService);
		// jdoe's realm comes from red_realm: 900123.
		realm.decorateUser(advisor);
		assertEquals(Arrays.asList("900123"), advisor.getProperty("realm"));

		DomainBasedRealmDecorator domainRealm = fixture.autowire(new DomainBasedRealmDecorator());
		domainRealm.setJdbcTemplate(new JdbcTemplate(fixture.dataSource));
		domainRealm.setStudentsByDomainQuery("SELECT stuno FROM students WHERE dprog IN (?)");
		BelnoRenPrincipal other = new BelnoRenPrincipal("other");
		other.setGroups(Arrays.asList("ADVISORS"));
		// other has no realm row. ADVISORS leads to domain MAIN/ENG, then program BSCE, then its
		// student 900123, while 900124 in JD is left out.
		domainRealm.decorateUser(other);
		assertEquals(Arrays.asList("900123"), other.getProperty("realm"));

		BelnoRenPrincipal student = new BelnoRenPrincipal("900123");
		UserDProgsDecorator dprogs = new UserDProgsDecorator();
		dprogs.setUserLookupService(fixture.userLookupService);
		// A principal named by student number gets its programs through the lookup service's dprog
		// query: BSCE for 900123.
		dprogs.decorateUser(student);
		assertEquals("BSCE", ((List<DProg>) student.getProperty("dprogs")).get(0).getDprog());

		CustomDecorator custom = new CustomDecorator();
		custom.setDatasource(fixture.dataSource);
		// With only a data source set, the custom decorator is expected to add nothing, so realm
		// stays advisor's only property.
		custom.decorateUser(advisor);
		custom.decorateUser(other);
		assertNull(advisor.getProperty("stuid"));
		assertEquals(new HashSet<String>(Arrays.asList("realm")), advisor.getPropertyNames());
	}
}
