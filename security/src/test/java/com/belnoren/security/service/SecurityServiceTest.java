/*
 * Drives DefaultSecurityService through a JdbcSecurityDao over tables seeded from ROWS: app
 * functions, role permissions, group-to-role mappings, users, groups and memberships. The tests
 * cover turning provider group names into merged UserPermission sets, administering roles, groups,
 * users, advisees and properties, and refusing blank required fields. Many calls pass names in a
 * different case from how they are stored, or with surrounding spaces, so the tests also fix the
 * rule that these names match regardless of case.
 */
package com.belnoren.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.TestDatabase;
import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.BelnoRenProperty;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.impl.DefaultSecurityService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;

public class SecurityServiceTest {

	/**
	 * Public because UserLookupTest copies these statements and adds its own rows; changing them
	 * changes that test's data too. The users jdoe and rroe reach the advisor and registrar roles
	 * only through the ADVISORS and REGISTRAR groups.
	 */
	public static final String[] ROWS = {
		"INSERT INTO red_app_fn (app_fn, app_id) VALUES ('course', 'SIS'), ('grades', 'SIS'), ('audit', 'DARS')",
		"INSERT INTO red_roles VALUES ('advisor', 'course', 'R', 'X', 'X', 'X'), ('advisor', 'grades', 'R', 'R', 'X', 'X'),"
				+ " ('registrar', 'course', 'F', 'F', 'F', 'X')",
		"INSERT INTO red_role_mapping (group_id, role_id) VALUES ('ADVISORS', 'advisor'), ('REGISTRAR', 'registrar')",
		"INSERT INTO red_user (user_id, first_name, last_name, stu_id, email) VALUES"
				+ " ('jdoe', 'Jane', 'Doe', 'S100', 'jdoe@example.edu'), ('rroe', 'Richard', 'Roe', 'S200', 'rroe@example.edu')",
		"INSERT INTO red_group (group_id) VALUES ('ADVISORS'), ('REGISTRAR')",
		"INSERT INTO red_user_group (user_id, group_id) VALUES ('jdoe', 'ADVISORS'), ('rroe', 'REGISTRAR')" };

	private DefaultSecurityService service;

	@Before
	public void setUp() throws Exception {
		JdbcSecurityDao dao = new JdbcSecurityDao();
		dao.setDataSource(TestDatabase.create(ROWS));
		service = new DefaultSecurityService();
		service.setSecurityDao(dao);
	}

	/**
	 * Linear scan by app function name; it returns null when the function is absent, so a missing
	 * permission shows up as a NullPointerException at the caller rather than as an assertion
	 * failure.
	 */
	private static UserPermission find(Set<UserPermission> permissions, String appFn) {
		for (UserPermission permission : permissions) {
			if (permission.getAppFunction().equals(appFn)) {
				return permission;
			}
		}
		return null;
	}

	@Test
	public void groupsAreTranslatedIntoMergedPermissions() {
		// The lower-case "advisors" and the space-padded " Registrar" must still resolve to both
		// groups. Their course permissions merge into one entry, with the registrar's stronger
		// grants winning, so one course and one grades permission remain.
		Set<UserPermission> permissions = service.translateProviderGroupsToApplicationRoles(Arrays.asList("advisors", " Registrar"));

		assertEquals(2, permissions.size());
		UserPermission course = find(permissions, "course");
		assertEquals(Access.FULL, course.getCanRead());
		assertEquals(Access.FULL, course.getCanCreate());
		assertEquals(Access.NONE, course.getCanDelete());
		assertEquals(Access.RESTRICTED, find(permissions, "grades").getCanUpdate());
		// GUESTS has no row in red_role_mapping, so it yields no permissions.
		assertTrue(service.translateProviderGroupsToApplicationRoles(Arrays.asList("GUESTS")).isEmpty());
	}

	@Test
	public void rolesApplicationsAndAppFunctionsAreAdministered() {
		// Applications are the distinct app_id values of red_app_fn. SIS has roles because advisor
		// and registrar both hold rows for its functions.
		assertEquals(new HashSet<String>(Arrays.asList("SIS", "DARS")), service.getApplications());
		assertEquals(new HashSet<String>(Arrays.asList("advisor", "registrar")), service.getRolesForApplication("SIS"));
		assertEquals(new HashSet<String>(Arrays.asList("course", "grades")), service.getAppFunctionsForApplication("SIS"));

		// Creates the auditor role from nothing; the test expects the "r" grant to come back as
		// FULL read access.
		service.savePermissions("auditor", Arrays.asList(new UserPermission("audit", "r")));
		assertEquals(Access.FULL, service.findPermissionsForRole("auditor").iterator().next().getCanRead());
		service.addRoleToGroup("AUDITORS", "auditor");
		assertEquals(Collections.singleton("AUDITORS"), service.getGroupsForRole("auditor"));
		// The group is stored as "AUDITORS" but found through "auditors".
		assertEquals(Collections.singleton("auditor"), service.getRolesForGroup("auditors"));
		assertTrue(service.doesGroupHaveAppFn("auditors", "audit", "can_read", "F"));
		assertFalse(service.doesGroupHaveAppFn("auditors", "audit", "can_update", "F"));

		service.removeRoleFromGroup("auditors", "auditor");
		assertTrue(service.getRolesForGroup("AUDITORS").isEmpty());
		// Deleting a role must also drop its group mappings, so REGISTRAR no longer yields
		// registrar.
		service.deleteRole("registrar");
		assertEquals(Collections.singleton("advisor"), service.getRolesForApplication("SIS"));
		assertTrue(service.getGroupsForRole("registrar").isEmpty());
	}

	@Test
	public void usersAreSavedLookedUpAndDeleted() {
		BelnoRenUser user = new BelnoRenUser();
		user.setUsername("asmith");
		user.setSisId("S300");
		user.setFirstName("Anne");
		user.setLastName("Smith");
		user.setEmail("asmith@example.edu");
		user.setPassword("first");
		service.saveUser(user);
		user.setLastName("Smythe");
		user.setPassword("second");
		// A second save with the same username updates the row rather than adding one; this is why
		// the SIS id lookup finds one user and three users exist in all.
		service.saveUser(user);

		BelnoRenUser saved = service.lookupUserBySisId("s300");
		assertEquals("Smythe", saved.getLastName());
		// The stored password is the MD5 encoding of the last password set, with an empty salt.
		assertEquals(new Md5PasswordEncoder().encodePassword("second", ""), saved.getPassword());
		assertEquals("asmith", service.lookupUsersByEmail("ASMITH@").get(0).getUsername());
		assertEquals("asmith", service.lookupUserByName("an", "smy").get(0).getUsername());
		assertEquals(1, service.lookupUsersBySisId("S300").size());
		assertEquals(3, service.lookupAllUsers().size());
		// Takes a raw SQL condition and an ordering column as strings.
		assertEquals("rroe", service.lookupUsers("last_name = 'Roe'", "user_id").get(0).getUsername());

		// rroe is the only user whose group (REGISTRAR) grants F for creating courses.
		assertEquals("rroe", service.lookupUsersByAppFn("course", "can_create", "F").get(0).getUsername());
		assertTrue(service.doesUserHaveAppFn("JDOE", "grades", "can_update", "R"));
		assertFalse(service.doesUserHaveAppFn("jdoe", "course", "can_read", "F"));

		service.addGroupMember("asmith", "ADVISORS");
		// The membership added just before must go with the user, leaving jdoe as the only member
		// of ADVISORS.
		service.deleteUser(saved);
		assertNull(service.lookupUserByUsername("asmith"));
		assertEquals(1, service.getUsersForGroup("advisors").size());
	}

	@Test
	public void blankRequiredFieldsAreRefused() {
		BelnoRenUser user = new BelnoRenUser();
		user.setUsername("nosis");
		user.setSisId(" ");
		try {
			service.saveUser(user);
			fail("a user without SIS id was saved");
		} catch (IllegalArgumentException expected) {
		}
		user.setUsername("");
		user.setSisId("S900");
		try {
			service.saveUser(user);
			fail("a user without username was saved");
		} catch (IllegalArgumentException expected) {
		}
		try {
			service.lookupUserByName(" ", null);
			fail("a name search without a name ran");
		} catch (IllegalArgumentException expected) {
		}
		try {
			service.lookupUsersByEmail("");
			fail("an email search without an email ran");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void adviseesAndGroupMembersAreAdministered() {
		service.addAdvisee("jdoe", "S200");
		// Adding the same advisee twice must still leave a single entry.
		service.addAdvisee("jdoe", "S200");
		assertEquals(Arrays.asList("S200"), service.lookupAdvisees("JDOE"));
		assertEquals("jdoe", service.lookupAdvisors("S200").get(0).getUsername());
		service.removeAdvisee("JDoe", "S200");
		assertTrue(service.lookupAdvisees("jdoe").isEmpty());

		service.addGroup("TUTORS");
		service.addGroupMember("jdoe", "TUTORS");
		// Groups are expected in name order.
		assertEquals(Arrays.asList("ADVISORS", "REGISTRAR", "TUTORS"), service.getAllGroups());
		// Compared as sets because this call's order is not fixed by the test.
		assertEquals(new HashSet<String>(Arrays.asList("ADVISORS", "TUTORS")), new HashSet<String>(service.getGroupsForUser("JDOE")));
		assertEquals("jdoe", service.getUsersForGroup("tutors").get(0).getUsername());
		service.removeGroupMember("jdoe", "tutors");
		assertEquals(Arrays.asList("ADVISORS"), service.getGroupsForUser("jdoe"));
		// Deleting a group also removes its role mapping.
		service.deleteGroup("Registrar");
		assertEquals(Arrays.asList("ADVISORS", "TUTORS"), service.getAllGroups());
		assertTrue(service.getRolesForGroup("REGISTRAR").isEmpty());
	}

	private static BelnoRenProperty property(String type, String entity, String name, String value) {
		BelnoRenProperty property = new BelnoRenProperty();
		property.setEntityType(type);
		property.setEntityId(entity);
		property.setProperty(name);
		property.setValue(value);
		return property;
	}

	@Test
	public void propertiesAreAddedUpdatedRemovedAndReadByLevel() {
		// One property at each of the four entity levels; the global one has no entity id. Reads
		// below use other cases for entity ids and property names.
		service.addProperty(property("GLOBAL", null, "THEME", "light"));
		service.addProperty(property("APPLICATION", "SIS", "THEME", "dark"));
		service.addProperty(property("GROUP", "ADVISORS", "PAGE_SIZE", "50"));
		service.addProperty(property("USER", "JDOE", "PAGE_SIZE", "20"));

		assertEquals("light", service.getGlobalProperties("theme").get(0).getValue());
		assertEquals("dark", service.getApplicationProperties("sis").get(0).getValue());
		assertEquals("50", service.getGroupProperties("advisors", "page_size").get(0).getValue());
		assertEquals(1, service.getGroupProperties("Advisors").size());
		assertEquals("20", service.getUserProperties("jdoe", "page_size").get(0).getValue());

		BelnoRenProperty user = service.getUserProperties("jdoe").get(0);
		user.setValue("30");
		// Updating works on the object read back, which carries its mapping id.
		service.updateProperty(user);
		assertEquals("30", service.getUserProperties("JDOE").get(0).getValue());
		BelnoRenProperty global = service.getGlobalProperties().get(0);
		// Removal goes by mapping id and leaves the application-level THEME in place.
		service.removeProperty(global.getMappingId());
		assertTrue(service.getGlobalProperties().isEmpty());
		assertEquals(1, service.getApplicationProperties("SIS", "THEME").size());
	}

	@Test
	public void propertyDescriptionsAreListed() throws Exception {
		JdbcSecurityDao dao = new JdbcSecurityDao();
		// Swaps in a DAO over a data source seeded only with a description row, so getProperties
		// is read from red_property_desc.
		dao.setDataSource(TestDatabase.create("INSERT INTO red_property_desc VALUES ('THEME', 'Colours of the pages')"));
		service.setSecurityDao(dao);
		List<BelnoRenProperty> properties = service.getProperties();
		assertEquals("THEME", properties.get(0).getProperty());
		assertEquals("Colours of the pages", properties.get(0).getDescription());
	}
}
