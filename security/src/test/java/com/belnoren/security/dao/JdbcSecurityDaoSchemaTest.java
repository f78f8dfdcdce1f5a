/*
 * Saves a user through the JDBC DAO into a fresh test database, then reads it back by name,
 * checking the stored fields and that the password comes back MD5-encoded rather than as given.
 */
package com.belnoren.security.dao;

import static org.junit.Assert.assertEquals;

import com.belnoren.security.TestDatabase;
import com.belnoren.security.dao.impl.JdbcSecurityDao;
import com.belnoren.security.model.BelnoRenUser;

import org.junit.Test;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;

public class JdbcSecurityDaoSchemaTest {

	@Test
	public void savedUserIsFoundWithItsPasswordEncoded() throws Exception {
		JdbcSecurityDao dao = new JdbcSecurityDao();
		dao.setDataSource(TestDatabase.create());

		BelnoRenUser user = new BelnoRenUser();
		user.setUsername("jdoe");
		user.setSisId("S100");
		user.setFirstName("Jane");
		user.setLastName("Doe");
		user.setEmail("jdoe@example.edu");
		user.setPassword("secret");
		dao.saveUser(user);

		// The padded, upper-case name is expected to find the lower-case user, so the lookup must
		// trim the name and ignore its case.
		BelnoRenUser found = dao.lookupUserByUsername("JDOE ");
		assertEquals("jdoe", found.getUsername());
		assertEquals("S100", found.getSisId());
		assertEquals("jdoe@example.edu", found.getEmail());
		assertEquals(new Md5PasswordEncoder().encodePassword("secret", ""), found.getPassword());
	}
}
