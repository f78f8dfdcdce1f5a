/*
 * Exercises DefaultDomainService over a JdbcDomainDao whose data source setUp builds from the
 * three PROGRAMS rows before each test. The tests add, read and remove domains held by users and
 * groups, match program rows against patterns that use "*" wildcards, and compare domains level by
 * level. The assertions fix the expected contract: user and group names match regardless of case,
 * and adding an equal domain twice throws IllegalArgumentException.
 */
package com.belnoren.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.TestDatabase;
import com.belnoren.security.dao.impl.JdbcDomainDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.service.impl.DefaultDomainService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DomainServiceTest {

	public static final String PROGRAMS = "INSERT INTO dcp_program VALUES"
			+ " ('BSCE', 'Civil Engineering', 'IQ', 'ID', 'CD', 'MAIN', 'ENG', 'CIVIL', '', '', ''),"
			+ " ('BSME', 'Mechanical Engineering', 'IQ', 'ID', 'CD', 'MAIN', 'ENG', 'MECH', '', '', ''),"
			+ " ('JD', 'Law', 'IQ', 'ID', 'CD', 'MAIN', 'LAW', '', '', '', '')";

	/**
	 * These two domains have the same first two levels as the BSCE/BSME and JD rows in PROGRAMS,
	 * with an empty third level.
	 */
	private static final Domain ENGINEERING = domain("MAIN", "ENG", "");
	private static final Domain LAW = domain("MAIN", "LAW", "");

	private DefaultDomainService service;

	/**
	 * Fills only the first three levels; the next three are empty strings and the last five are
	 * null, so tests compare on those three levels alone.
	 */
	static Domain domain(String one, String two, String three) {
		return new Domain(one, two, three, "", "", "", null, null, null, null, null);
	}

	@Before
	public void setUp() throws Exception {
		JdbcDomainDao dao = new JdbcDomainDao();
		dao.setDataSource(TestDatabase.create(PROGRAMS));
		service = new DefaultDomainService();
		service.setDomainDao(dao);
	}

	@Test
	public void userAndGroupDomainsAreAddedReadAndRemoved() {
		service.addUserDomain("jdoe", ENGINEERING);
		service.addGroupDomain("advisors", LAW);

		assertEquals(Arrays.asList(ENGINEERING), service.getUserDomains("jdoe"));
		assertEquals(Arrays.asList(LAW), service.getDomainsForGroup("Advisors"));
		// Expects two domains: jdoe's own ENGINEERING plus LAW, which comes through the "advisors"
		// group passed in.
		assertEquals(2, service.getDomainsForUser("jdoe", Arrays.asList("advisors")).size());
		assertEquals(Arrays.asList(ENGINEERING), service.getDomainsForUser("jdoe", Collections.<String>emptyList()));

		try {
			// The lower-case copy of ENGINEERING must count as a duplicate, so the duplicate check
			// ignores case.
			service.addUserDomain("jdoe", domain("main", "eng", ""));
			fail("a duplicate user domain was added");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The group was added as "advisors", so the duplicate check on group names ignores
			// case too.
			service.addGroupDomain("ADVISORS", LAW);
			fail("a duplicate group domain was added");
		} catch (IllegalArgumentException expected) {
		}

		service.removeUserDomain("jdoe", ENGINEERING);
		service.removeGroupDomain("advisors", LAW);
		assertTrue(service.getDomainsForUser("jdoe", Arrays.asList("ADVISORS")).isEmpty());
	}

	@Test
	public void programsAreMatchedWithWildcardsAndFound() {
		// Both engineering rows (BSCE and BSME) have levels MAIN/ENG, and "*" takes any third
		// level, so two match; the mixed-case "eng" still matches.
		List<Domain> engineering = service.getDomains(domain("MAIN", "eng", "*"));
		assertEquals(2, engineering.size());
		assertEquals(1, service.getDomains(domain("*", "*", "MECH")).size());
		assertEquals(3, service.getDomains().size());

		Domain civil = service.findDomainForProgram("BSCE", "IQ", "ID", "CD");
		assertEquals("CIVIL", civil.getLevelThree());
		assertEquals("Civil Engineering", civil.getProgramName());
		// No PHD row exists, so the lookup yields null rather than throwing.
		assertNull(service.findDomainForProgram("PHD", "IQ", "ID", "CD"));
	}

	@Test
	public void domainsCompareLevelByLevelWithWildcards() {
		assertTrue(service.compareDomains(domain("MAIN", "*", "*"), domain("MAIN", "ENG", "CIVIL")));
		// Trailing spaces and case differences on a level still count as equal.
		assertTrue(service.compareDomains(domain("MAIN", "ENG", "CIVIL  "), domain("main", "eng", "civil")));
		assertTrue(service.compareDomains(domain("MAIN", "ENG", "CIVIL"), domain("MAIN", "ENG", "*")));
		assertFalse(service.compareDomains(domain("MAIN", "ENG", "CIVIL"), domain("MAIN", "LAW", "")));
		// The null cases are not symmetric: a null first domain matches anything, but a null
		// second domain matches nothing.
		assertTrue(service.compareDomains(null, LAW));
		assertFalse(service.compareDomains(LAW, null));
	}
}
