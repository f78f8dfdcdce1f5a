/*
 * Wires three user lookup services over one data source and chains them in UserLookupServiceUtil,
 * in this order: a DAO-backed one, one over the sis_person table, and one over StuMasterDao
 * student records. The data source holds the SecurityServiceTest rows plus domain mappings, degree
 * programs and a SIS person. The tests check that the first service to find a user answers, that a
 * failing student lookup is logged and finds nobody, that degree programs are read per student,
 * and that users with an app function are filtered by domain.
 */
package com.belnoren.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.TestDatabase;
import com.belnoren.security.dao.impl.JdbcDomainDao;
import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.dao.impl.SisJdbcSecurityDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.impl.DaoUserLookupService;
import com.belnoren.security.service.impl.DefaultDomainService;
import com.belnoren.security.service.impl.DefaultSecurityService;
import com.belnoren.security.service.impl.SisUserLookupService;
import com.belnoren.security.service.impl.StuMasterUserLookupService;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

import uachieve.apis.student.StuDemo;
import uachieve.apis.student.StuMaster;
import uachieve.apis.student.dao.StuMasterDao;

public class UserLookupTest {

	private static final String SIS_COLUMNS = "SELECT user_id, first_name, last_name, stu_id, email, password, notes FROM sis_person";

	private DaoUserLookupService daoLookup;
	private SisUserLookupService sisLookup;
	private UserLookupServiceUtil lookup;

	@Before
	public void setUp() throws Exception {
		// Makes room for five statements after the shared ROWS; the negative offsets below fill
		// those five slots.
		String[] rows = Arrays.copyOf(SecurityServiceTest.ROWS, SecurityServiceTest.ROWS.length + 5);
		rows[rows.length - 5] = "INSERT INTO red_org_domain_mapping (user_id, level_1, level_2) VALUES ('jdoe', 'MAIN', 'ENG')";
		rows[rows.length - 4] = "INSERT INTO red_org_domain_mapping (group_id, level_1, level_2) VALUES ('REGISTRAR', 'MAIN', 'LAW')";
		rows[rows.length - 3] = "CREATE TABLE stu_dprog (stuno VARCHAR(16), dprog VARCHAR(16), catlyt VARCHAR(8), instidq VARCHAR(8), instid VARCHAR(16), instcd VARCHAR(8))";
		rows[rows.length - 2] = "INSERT INTO stu_dprog VALUES ('S100', 'BSCE', '2024', 'IQ', 'ID', 'CD')";
		// CREATE TABLE AS SELECT builds a one-row table; the CASTs give the NULL password and
		// notes columns a type.
		rows[rows.length - 1] = "CREATE TABLE sis_person AS SELECT 'sis1' user_id, 'Sam' first_name, 'Sisson' last_name,"
				+ " 'S500' stu_id, 'sam@example.edu' email, CAST(NULL AS VARCHAR) password, CAST(NULL AS VARCHAR) notes";
		DataSource dataSource = TestDatabase.create(rows);

		JdbcSecurityDao securityDao = new JdbcSecurityDao();
		securityDao.setDataSource(dataSource);
		DefaultSecurityService securityService = new DefaultSecurityService();
		securityService.setSecurityDao(securityDao);
		JdbcDomainDao domainDao = new JdbcDomainDao();
		domainDao.setDataSource(dataSource);
		DefaultDomainService domainService = new DefaultDomainService();
		domainService.setDomainDao(domainDao);

		daoLookup = new DaoUserLookupService();
		daoLookup.setSecurityService(securityService);
		daoLookup.setDomainService(domainService);
		daoLookup.setDataSource(dataSource);
		// The query binds the student number as its only parameter, and the field setters name the
		// columns read into each DProg.
		daoLookup.setDprogQuery("SELECT dprog, catlyt, instidq, instid, instcd FROM stu_dprog WHERE stuno = ?");
		daoLookup.setDprogField("dprog");
		daoLookup.setCatlytField("catlyt");
		daoLookup.setInstidqField("instidq");
		daoLookup.setInstidField("instid");
		daoLookup.setInstcdField("instcd");

		SisJdbcSecurityDao sisDao = new SisJdbcSecurityDao();
		sisDao.setDataSource(dataSource);
		sisDao.setLookupUserByUsernameQuery(SIS_COLUMNS + " WHERE UPPER(user_id) = ?");
		sisDao.setLookupUserBySisIdQuery(SIS_COLUMNS + " WHERE UPPER(stu_id) = ?");
		sisDao.setLookupUserByNameQuery(SIS_COLUMNS + " WHERE 1 = 1");
		sisLookup = new SisUserLookupService();
		sisLookup.setSisJdbcSecurityDao(sisDao);

		StuMasterUserLookupService stuMasterLookup = new StuMasterUserLookupService();
		// StuMasterDao.find accepts a student only when both instidq and instid match, ignoring
		// case, and it trims both numbers. So "900123 " is found while 900124, filed under OTHER,
		// never is.
		stuMasterLookup.setInstidq("IQ");
		stuMasterLookup.setInstid("ID");
		stuMasterLookup.setStuMasterDao(new StuMasterDao(Arrays.asList(
				new StuMaster("IQ", "ID", "900123 ", Arrays.asList(new StuDemo("Mary Ann Major"))),
				new StuMaster("IQ", "OTHER", "900124", Arrays.asList(new StuDemo("Mary Minor"))))));

		lookup = new UserLookupServiceUtil();
		// The order sets which service answers first: DAO, then SIS, then student records.
		lookup.setUserLookupServices(Arrays.asList(daoLookup, sisLookup, stuMasterLookup));
	}

	@Test
	public void firstServiceThatFindsTheUserWins() {
		assertEquals("Jane", lookup.lookupUserByUsername("jdoe").getFirstName());
		assertEquals("S500", lookup.lookupUserByUsername("sis1").getSisId());
		// 900123 is in neither red_user nor sis_person, so only the student records can answer.
		// "Mary Ann Major" splits at the first whitespace into first name Mary and last name "Ann
		// Major".
		BelnoRenUser student = lookup.lookupUserByUsername("900123");
		assertEquals("900123", student.getSisId());
		assertEquals("Mary", student.getFirstName());
		assertEquals("Ann Major", student.getLastName());
		assertNull(lookup.lookupUserByUsername("900124"));
		assertNull(lookup.lookupUserBySisId("nobody"));

		assertEquals("Sisson", lookup.lookupUserByName("sa", null).get(0).getLastName());
		// The name "Mary Ann Major" splits into MARY and ANN MAJOR, which start with MARY and ANN,
		// so the student record is expected first.
		assertEquals("900123", lookup.lookupUserByName("mary", "ann").get(0).getSisId());
		assertEquals(Arrays.asList("ADVISORS"), lookup.getGroupsForUser("jdoe"));
		// the SIS is read only
		assertEquals(UserServiceCapability.READ, sisLookup.getCapability());
	}

	@Test
	public void aFailedStudentLookupIsLoggedAndFindsNobody() {
		StuMasterUserLookupService failing = new StuMasterUserLookupService();
		// With a null list the DAO holds no students; both finders are overridden to throw.
		failing.setStuMasterDao(new StuMasterDao(null) {
			public StuMaster find(String instidq, String instid, String stuno) {
				throw new IllegalStateException("u.achieve is down");
			}

			public List<StuMaster> findByStuname(String instidq, String instid, String firstName, String lastName) {
				throw new IllegalStateException("u.achieve is down");
			}
		});
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Captures this class's log4j output in the StringWriter; one logged message per failed
		// call gives the count of two.
		Logger.getLogger(StuMasterUserLookupService.class).addAppender(appender);
		try {
			assertNull(failing.lookupUserBySisId("900123"));
			assertTrue(failing.lookupUserByName("mary", null).isEmpty());
			assertEquals(2, StringUtils.countMatches(log.toString(), "u.achieve is down"));
		} finally {
			// Detaches the appender so it does not keep collecting from the shared logger after
			// this test.
			Logger.getLogger(StuMasterUserLookupService.class).removeAppender(appender);
		}
	}

	@Test
	public void dprogsAreReadForTheStudent() {
		// The padded " S100 " must still find the S100 row, so the number is trimmed before the
		// query.
		List<DProg> dprogs = lookup.getUserDProgs(" S100 ");
		assertEquals(1, dprogs.size());
		assertEquals("BSCE", dprogs.get(0).getDprog());
		assertEquals("2024", dprogs.get(0).getCatlyt());
		assertTrue(lookup.getUserDProgs("S999").isEmpty());
	}

	@Test
	public void appFunctionUsersAreFilteredByDomain() {
		Domain law = new Domain("MAIN", "LAW", "", "", "", "", null, null, null, null, null);
		// Wildcards below the first level let any MAIN domain match, including jdoe's MAIN/ENG.
		Domain anyCollege = new Domain("MAIN", "*", "*", "*", "*", "*", null, null, null, null, null);

		assertEquals("jdoe", lookup.lookupUsersByAppFnAndDomain("course", "can_read", "R", anyCollege).get(0).getUsername());
		// rroe qualifies through the REGISTRAR group, which is mapped to MAIN/LAW.
		assertEquals("rroe", lookup.lookupUsersByAppFnAndDomain("course", "can_read", "F", law).get(0).getUsername());
		// jdoe holds course read R, but only in MAIN/ENG, so LAW excludes jdoe.
		assertTrue(lookup.lookupUsersByAppFnAndDomain("course", "can_read", "R", law).isEmpty());
		assertTrue(daoLookup.doesUserHaveAppFnAndDomain("rroe", "course", "can_update", "F", law));
		assertFalse(daoLookup.doesUserHaveAppFnAndDomain("jdoe", "course", "can_read", "R", law));
		assertTrue(lookup.doesUserHaveAppFn("jdoe", "grades", "can_read", "R"));

		try {
			// A null domain and an empty app function must each throw IllegalArgumentException.
			daoLookup.lookupUsersByAppFnAndDomain("course", "can_read", "F", null);
			fail("a search without a domain ran");
		} catch (IllegalArgumentException expected) {
		}
		try {
			daoLookup.lookupUsersByAppFnAndDomain("", "can_read", "F", law);
			fail("a search without an app function ran");
		} catch (IllegalArgumentException expected) {
		}
	}
}
