/*
 * Runs the LDAP sign-in and user lookup classes against an in-memory directory that is started
 * once per class on a loopback port. Each test gets its own context source rooted at the directory
 * base, and a test database holding roles, role mappings and pairs of SIS ids. The bind test
 * checks sign-in by DN pattern, by an alternate id found through a mail search, and by user
 * search, along with the refusals. Two lookup tests run the plain and the SIS-translating lookup
 * services through the same searches and group populator, and a last test checks that attribute
 * reading ignores case.
 */
package com.belnoren.security.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.TestDatabase;
import com.belnoren.security.authentication.BelnoRenLdapAuthenticator;
import com.belnoren.security.authorization.BelnoRenDeferredLdapAuthoritiesPopulator;
import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.search.BelnoRenLdapUserSearch;
import com.belnoren.security.service.impl.DefaultSecurityService;
import com.belnoren.security.service.impl.LdapUserLookupService;
import com.belnoren.security.service.impl.SisLdapUserLookupService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapDirectoryTest {

	/** Entries of the test directory, in LDIF. */
	public static final String[][] ENTRIES = {
		{ "dn: dc=example,dc=edu", "objectClass: domain", "dc: example" },
		{ "dn: ou=people,dc=example,dc=edu", "objectClass: organizationalUnit", "ou: people" },
		{ "dn: ou=staff,dc=example,dc=edu", "objectClass: organizationalUnit", "ou: staff" },
		{ "dn: ou=groups,dc=example,dc=edu", "objectClass: organizationalUnit", "ou: groups" },
		{ "dn: uid=jdoe,ou=people,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: jdoe", "cn: Jane Doe",
			"givenName: Jane", "sn: Doe", "mail: jdoe@example.edu", "employeeNumber: S100", "groupRole: ADVISORS",
			"userPassword: secret" },
		{ "dn: uid=900123,ou=people,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: 900123", "cn: Mary Major",
			"givenName: Mary", "sn: Major", "advisorName: jdoe" },
		{ "dn: uid=rroe,ou=staff,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: rroe", "cn: Richard Roe",
			"givenName: Richard", "sn: Roe", "mail: rroe@example.edu", "userPassword: pw2" },
		{ "dn: cn=tutors,ou=groups,dc=example,dc=edu", "objectClass: groupOfNames", "cn: tutors", "groupRole: tutors",
			"memberUid: rroe", "member: uid=rroe,ou=staff,dc=example,dc=edu" } };

	/**
	 * Shared by every test in the class; startDirectory starts it and stopDirectory shuts it down.
	 */
	private static InMemoryDirectoryServer server;
	private static String url;

	private DefaultSpringSecurityContextSource contextSource;
	private DataSource dataSource;

	/** Starts a directory server on 127.0.0.1 with the entries given. */
	public static InMemoryDirectoryServer startServer(String[][] entries) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=edu");
		// A null schema turns off schema checking in the in-memory server. The entries need this
		// because they use attributes such as groupRole and advisorName.
		config.setSchema(null);
		// few connections, so that a lookup that leaves its connection open makes the next ones fail
		config.setMaxConnections(4);
		// Port 0 lets the system pick a free port; startDirectory reads the real one back through
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		for (String[] entry : entries) {
			// Entries are added in array order, which puts each parent entry before its children.
			directory.add(entry);
		}
		directory.startListening();
		return directory;
	}

	@BeforeClass
	public static void startDirectory() throws Exception {
		// The test data: jdoe under ou=people carries an employeeNumber and his own groupRole,
		// 900123 names jdoe as advisor, rroe sits under ou=staff, and the tutors group lists rroe
		// by memberUid.
		server = startServer(ENTRIES);
		url = "ldap://127.0.0.1:" + server.getListenPort();
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
	}

	@Before
	public void setUp() throws Exception {
		// Each test gets a new context source rooted at the directory base, so the DNs in the
		// tests are relative to that base.
		contextSource = new DefaultSpringSecurityContextSource(url + "/dc=example,dc=edu");
		contextSource.afterPropertiesSet();
		// The rows give the advisor role the value R on the course function and map the TUTORS
		// group to that role, which the can_read checks below rely on. sis_ids pairs the LDAP id
		// S100 with student number 000100.
		dataSource = TestDatabase.create(
				"INSERT INTO red_app_fn VALUES ('course', 'SIS')",
				"INSERT INTO red_roles VALUES ('advisor', 'course', 'R', 'X', 'X', 'X')",
				"INSERT INTO red_role_mapping VALUES ('TUTORS', 'advisor')",
				"CREATE TABLE sis_ids (ldap_id VARCHAR(16), stuno VARCHAR(16))",
				"INSERT INTO sis_ids VALUES ('S100', '000100')");
	}

	private BelnoRenLdapUserSearch search(String filter) {
		BelnoRenLdapUserSearch search = new BelnoRenLdapUserSearch();
		search.setContextSource(contextSource);
		// The tests below find rroe, who is stored under ou=staff, through this base, so the
		// slash-separated value covers both branches.
		search.setSearchBase("ou=people/ou=staff");
		search.setSearchFilter(filter);
		search.setSearchSubtree(true);
		return search;
	}

	private static UsernamePasswordAuthenticationToken login(String username, String password) {
		return new UsernamePasswordAuthenticationToken(username, password);
	}

	@Test
	public void bindSignInByPatternAlternateIdAndSearch() throws Exception {
		// the authenticator and its user search share one context source
		BelnoRenLdapAuthenticator authenticator = new BelnoRenLdapAuthenticator(contextSource);
		authenticator.setUserDnPatterns(new String[] { "uid={0},ou=people" });
		authenticator.setUserSearch(search("(uid={0})"));
		authenticator.setLdapUrl(url);
		authenticator.setAltBindIdSearchBase("ou=people,dc=example,dc=edu");
		authenticator.setAltBindIdFilter("(mail={0})");
		authenticator.setAltBindAttribute("uid");
		authenticator.afterPropertiesSet();

		assertEquals("Jane", authenticator.authenticate(login("jdoe", "secret")).getStringAttribute("givenName"));
		// The mail filter under the people base finds jdoe's entry, and its uid is used for the
		// bind, so the DN that comes back is relative to the context base.
		assertEquals("uid=jdoe,ou=people", authenticator.authenticate(login("jdoe@example.edu", "secret")).getDn().toString());
		assertEquals("Roe", authenticator.authenticate(login("rroe", "pw2")).getStringAttribute("sn"));
		// A wrong password, a blank password, an unknown user and a display-style name with a
		// comma must each end in BadCredentialsException. Any other exception propagates and fails
		// the test.
		for (UsernamePasswordAuthenticationToken bad : Arrays.asList(login("jdoe", "wrong"), login("jdoe", " "), login("nobody", "x"),
				login("Doe, Jane", "secret"))) {
			try {
				authenticator.authenticate(bad);
				fail("signed in with " + bad.getName() + "/" + bad.getCredentials());
			} catch (BadCredentialsException expected) {
			}
		}
	}

	/**
	 * Searches groups under ou=groups by memberUid, takes their groupRole values and upper-cases
	 * them. So rroe gets TUTORS, while jdoe, whose groupRole sits on his own entry, gets no
	 * groups.
	 */
	private BelnoRenDeferredLdapAuthoritiesPopulator populator() {
		BelnoRenDeferredLdapAuthoritiesPopulator populator = new BelnoRenDeferredLdapAuthoritiesPopulator();
		populator.setContextSource(contextSource);
		populator.setGroupSearchBase("ou=groups");
		populator.setGroupSearchFilter("(memberUid={0})");
		populator.setGroupAttribute("groupRole");
		populator.setConvertToUpperCase(true);
		return populator;
	}

	/**
	 * Wires the JDBC DAO over the per-test database into a security service, which the app
	 * function checks below depend on.
	 */
	private DefaultSecurityService securityService() {
		JdbcSecurityDao dao = new JdbcSecurityDao();
		dao.setDataSource(dataSource);
		DefaultSecurityService securityService = new DefaultSecurityService();
		securityService.setSecurityDao(dao);
		return securityService;
	}

	@Test
	public void ldapUserLookupFindsUsersAdviseesAndGroups() {
		LdapUserLookupService lookup = new LdapUserLookupService();
		lookup.setContextSource(contextSource);
		lookup.setUserSearch(search("(uid={0})"));
		lookup.setSisidSearch(search("(employeeNumber={0})"));
		lookup.setSearchBase("ou=people/ou=staff");
		lookup.setUsernameField("uid");
		lookup.setFirstNameField("givenName");
		lookup.setLastNameField("sn");
		lookup.setEmailField("mail");
		lookup.setSisidField("employeeNumber");
		lookup.setAdvisorNameField("advisorName");
		lookup.setLdapAuthoritiesPopulator(populator());
		lookup.setSecurityService(securityService());

		assertEquals("S100", lookup.lookupUserByUsername("jdoe").getSisId());
		assertNull(lookup.lookupUserByUsername("nobody"));
		// The SIS id is expected to be trimmed before the search.
		assertEquals("jdoe", lookup.lookupUserBySisId(" S100 ").getUsername());
		assertTrue(lookup.lookupUsersBySisId("S999").isEmpty());
		// Partial names match: Rich finds Richard, and Ma together with Maj narrows the result to
		// Mary Major alone.
		assertEquals("Roe", lookup.lookupUserByName("Rich", null).get(0).getLastName());
		assertEquals(1, lookup.lookupUserByName("Ma", "Maj").size());
		assertEquals("rroe", lookup.lookupUsersByEmail("rroe@").get(0).getUsername());
		// Advisees are the uids of the entries whose advisorName is jdoe.
		assertEquals(Arrays.asList("900123"), lookup.lookupAdvisees("jdoe"));
		assertEquals(Arrays.asList("TUTORS"), lookup.getGroupsForUser("rroe"));
		// rroe is in tutors, TUTORS maps to the advisor role, and that role has R on course. jdoe
		// belongs to no group entry, so his check fails.
		assertTrue(lookup.doesUserHaveAppFn("rroe", "course", "can_read", "R"));
		assertFalse(lookup.doesUserHaveAppFn("jdoe", "course", "can_read", "R"));
	}

	@Test
	public void sisLdapUserLookupTranslatesIdsThroughTheSis() {
		SisLdapUserLookupService lookup = new SisLdapUserLookupService();
		lookup.setContextSource(contextSource);
		lookup.setUserSearch(search("(uid={0})"));
		lookup.setSisidSearch(search("(employeeNumber={0})"));
		lookup.setSearchBase("ou=people/ou=staff");
		lookup.setUsernameField("uid");
		lookup.setFirstNameField("givenName");
		lookup.setLastNameField("sn");
		lookup.setEmailField("mail");
		lookup.setSisidField("employeeNumber");
		lookup.setAdvisorNameField("advisorName");
		lookup.setSisDataSource(dataSource);
		lookup.setLookupSisIdQuery("SELECT ldap_id FROM sis_ids WHERE stuno = ?");
		lookup.setLookupStunoQuery("SELECT stuno FROM sis_ids WHERE ldap_id = ?");
		lookup.setLdapAuthoritiesPopulator(populator());
		lookup.setSecurityService(securityService());

		// Through the SIS query, the LDAP id S100 is reported as student number 000100. rroe has
		// no employeeNumber and gets no student number.
		assertEquals("000100", lookup.lookupUserByUsername("jdoe").getSisId());
		assertEquals("", lookup.lookupUserByUsername("rroe").getSisId());
		// The reverse query maps 000100 back to S100 before the directory search. An unknown
		// number gives null for the single lookup and an empty list for the plural one.
		assertEquals("jdoe", lookup.lookupUserBySisId("000100").getUsername());
		assertNull(lookup.lookupUserBySisId("999999"));
		assertTrue(lookup.lookupUsersBySisId("999999").isEmpty());
		assertEquals("Jane", lookup.lookupUserByName("J", null).get(0).getFirstName());
		assertEquals("jdoe", lookup.lookupUsersByEmail("jdoe").get(0).getUsername());
		assertEquals(Arrays.asList("900123"), lookup.lookupAdvisees("jdoe"));
		assertTrue(lookup.doesUserHaveAppFn("rroe", "course", "can_read", "R"));
		// jdoe's own groupRole attribute is not a group entry, so the group search finds nothing
		// for him.
		assertEquals(Collections.emptyList(), lookup.getGroupsForUser("jdoe"));

		// the alternate LDAP user name: the username is a SIS id, found through the SIS
		lookup.setUseAlternateLdapUserName(true);
		// Here 000100 pairs with S100 in sis_ids, and S100 is jdoe's employeeNumber.
		assertEquals("jdoe", lookup.lookupUserByUsername("000100").getUsername());
	}

	@Test
	public void attributeValuesAreCollectedWithoutCase() {
		// Passing true makes the attribute set ignore case in attribute ids, which is what lets
		// MEMBEROF find memberOf.
		BasicAttributes attributes = new BasicAttributes(true);
		BasicAttribute memberOf = new BasicAttribute("memberOf");
		memberOf.add("tutors");
		memberOf.add("advisors");
		attributes.put(memberOf);
		attributes.put("mail", "jdoe@example.edu");

		// Values keep the order they were added in, and a missing attribute gives an empty list.
		assertEquals(Arrays.asList("tutors", "advisors"), LdapAttributesUtil.getAttributeValues(attributes, "MEMBEROF", true));
		assertTrue(LdapAttributesUtil.getAttributeValues(attributes, "cn", false).isEmpty());
	}
}
