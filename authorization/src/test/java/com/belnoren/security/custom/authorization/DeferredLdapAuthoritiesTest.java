/*
 * Checks the deferred LDAP authorities populator and the deferred CAS user details service against
 * an in-memory directory of three people, reusing CustomDaoUserDetailsServiceTest as the H2 side.
 * The directory starts once per class and stops after it, while each test gets a new context
 * source and a fresh database. LDAP group names are prefixed and upper-cased. When a group is
 * listed as deferred, it is replaced by the groups the database service finds for the user.
 */
package com.belnoren.security.custom.authorization;

import static com.belnoren.security.custom.authorization.CustomDaoUserDetailsServiceTest.names;
import static org.junit.Assert.assertEquals;

import com.belnoren.security.authorization.BelnoRenDeferredLdapAuthoritiesPopulator;
import com.belnoren.security.authorization.BelnoRenDeferredLdapCasUserDetailsService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import javax.naming.directory.BasicAttributes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP groups, deferred to CustomDaoUserDetailsService over H2 where configured, against
 * UnboundID's in-memory directory server on 127.0.0.1.
 */
public class DeferredLdapAuthoritiesTest {

	/**
	 * Shared by every test of the class; started in startDirectory and shut down in stopDirectory.
	 */
	private static InMemoryDirectoryServer server;

	private DefaultSpringSecurityContextSource contextSource;
	/**
	 * Used only as a fixture: its setUp builds the H2 database, and its service fields feed the
	 * populators.
	 */
	private CustomDaoUserDetailsServiceTest database = new CustomDaoUserDetailsServiceTest();

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=edu");
		// A null schema turns off schema checking, so entries may carry attributes such as
		// groupRole.
		config.setSchema(null);
		// few connections, so that a search that leaves its connection open makes the next ones fail
		config.setMaxConnections(4);
		// Port 0 lets the system pick a free port, which setUp reads back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=edu", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=edu", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=jdoe,ou=people,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: jdoe", "sn: Doe",
				"groupRole: staffdb");
		server.add("dn: uid=tutor1,ou=people,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: tutor1", "sn: One",
				"groupRole: tutors");
		server.add("dn: uid=casuser,ou=people,dc=example,dc=edu", "objectClass: inetOrgPerson", "uid: casuser", "sn: User",
				"employeeNumber: rroe");
		server.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		// True also closes any connections still open.
		server.shutDown(true);
	}

	@Before
	public void setUp() throws Exception {
		contextSource = new DefaultSpringSecurityContextSource("ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=edu");
		// The context source must be initialised before the populators use it.
		contextSource.afterPropertiesSet();
		database.setUp();
	}

	private BelnoRenDeferredLdapAuthoritiesPopulator populator() {
		BelnoRenDeferredLdapAuthoritiesPopulator populator = new BelnoRenDeferredLdapAuthoritiesPopulator();
		populator.setContextSource(contextSource);
		populator.setGroupSearchBase("ou=people");
		populator.setGroupSearchFilter("(uid={0})");
		populator.setGroupAttribute("groupRole");
		// The test expects the prefix to be upper-cased along with the group, so tutors becomes
		// GRP_TUTORS.
		populator.setRolePrefix("grp_");
		populator.setConvertToUpperCase(true);
		populator.setDefaultUserGroup("DEFAULT_USERS");
		populator.setSecurityService(database.securityService);
		populator.setDaoUserDetailsService(database.service);
		// jdoe's directory group staffdb becomes GRP_STAFFDB, which is listed here, so jdoe's
		// database group GRP_ADVISORS is expected instead.
		populator.setDeferredLdapGroups("GRP_STAFFDB");
		return populator;
	}

	/**
	 * Builds an entry in memory, not read from the directory, that carries the given groupRole
	 * values as the user's own profile.
	 */
	private static DirContextAdapter entry(String uid, String... groupRoles) {
		BasicAttributes attributes = new BasicAttributes(true);
		for (String groupRole : groupRoles) {
			attributes.put("groupRole", groupRole);
		}
		return new DirContextAdapter(attributes, new DistinguishedName("uid=" + uid + ",ou=people"),
				new DistinguishedName("dc=example,dc=edu"));
	}

	@Test
	public void ldapGroupsComeFromTheProfileOrTheSearchOrTheDatabase() {
		BelnoRenDeferredLdapAuthoritiesPopulator populator = populator();

		// x is absent from the directory, so GRP_ADVISORS can only come from the entry itself.
		assertEquals(Collections.singletonList("GRP_ADVISORS"), names(populator.getGrantedAuthorities(entry("x", "GRP_ADVISORS"), "x")));
		// tutor1's entry carries no groups, so the directory search supplies tutors, and
		// DEFAULT_USERS is expected beside it.
		assertEquals(Arrays.asList("DEFAULT_USERS", "GRP_TUTORS"), names(populator.getGrantedAuthorities(entry("tutor1"), "tutor1")));
		assertEquals(Collections.singletonList("GRP_ADVISORS"), names(populator.getGrantedAuthorities(entry("jdoe"), "jdoe")));
		// nobody has no groups in the entry, the directory or the database, leaving only
		// DEFAULT_USERS.
		assertEquals(Collections.singletonList("DEFAULT_USERS"), names(populator.getGrantedAuthorities(entry("nobody"), "nobody")));
	}

	@Test
	public void casUserDetailsDeferEveryoneToTheDatabaseWithAStar() {
		BelnoRenDeferredLdapCasUserDetailsService service = new BelnoRenDeferredLdapCasUserDetailsService();
		service.setContextSource(contextSource);
		service.setGroupSearchBase("ou=people");
		service.setGroupSearchFilter("(uid={0})");
		service.setGroupAttribute("groupRole");
		service.setConvertToUpperCase(true);
		service.setDefaultUserGroup("DEFAULT_USERS");
		service.setSecurityService(database.securityService);
		service.setDaoUserDetailsService(database.service);

		UserDetails tutor = service.loadUserDetails(new UsernamePasswordAuthenticationToken("tutor1", ""));
		assertEquals("tutor1", tutor.getUsername());
		// No role prefix is set on this service, so the directory group comes back as TUTORS.
		assertEquals(Arrays.asList("DEFAULT_USERS", "TUTORS"), names(tutor.getAuthorities()));

		service.setDeferredLdapGroups("*");
		// With * every user is deferred, and the database is asked about the name held in
		// employeeNumber. casuser's entry holds rroe, so the expected result is rroe with
		// GRP_GUESTS and DEFAULT_USERS.
		service.setAlternateUserNameAttribute("employeeNumber");
		UserDetails deferred = service.loadUserDetails(new UsernamePasswordAuthenticationToken("casuser", ""));
		assertEquals("rroe", deferred.getUsername());
		assertEquals(Arrays.asList("DEFAULT_USERS", "GRP_GUESTS"), names(deferred.getAuthorities()));
	}
}
