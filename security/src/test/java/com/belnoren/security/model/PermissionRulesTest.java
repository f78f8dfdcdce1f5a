/*
 * Checks the rules of the permission model: how two UserPermission values merge action by action,
 * and how granting or denying one action pulls the others along. It also checks how
 * MethodPermission matches a granted permission, and how Access, ActionType and ConditionCode are
 * parsed and compared.
 */
package com.belnoren.security.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.junit.Test;

public class PermissionRulesTest {

	@Test
	public void mergeKeepsTheStrongestAccessOfEachAction() {
		// After the app function, the arguments are read, update, create and delete access, in
		// that order, as the getters below show.
		UserPermission mine = new UserPermission("student", Access.RESTRICTED, Access.NONE, Access.NONE, Access.FULL);
		// Each action keeps the stronger of the two values: read RESTRICTED and FULL give FULL,
		// and delete FULL and RESTRICTED also give FULL.
		mine.merge(new UserPermission("student", Access.FULL, Access.RESTRICTED, Access.NONE, Access.RESTRICTED));

		assertEquals(Access.FULL, mine.getCanRead());
		assertEquals(Access.RESTRICTED, mine.getCanUpdate());
		assertEquals(Access.NONE, mine.getCanCreate());
		assertEquals(Access.FULL, mine.getCanDelete());

		// the result does not depend on the order: update FULL does not lift the merged read above RESTRICTED
		UserPermission none = new UserPermission("student", Access.NONE, Access.NONE, Access.NONE, Access.NONE);
		UserPermission restrictedRead = new UserPermission("student", Access.RESTRICTED, Access.FULL, Access.NONE, Access.NONE);
		none.merge(restrictedRead);
		restrictedRead.merge(new UserPermission("student", Access.NONE, Access.NONE, Access.NONE, Access.NONE));
		for (UserPermission merged : new UserPermission[] {none, restrictedRead}) {
			assertEquals(Access.RESTRICTED, merged.getCanRead());
			assertEquals(Access.FULL, merged.getCanUpdate());
			assertEquals(Access.NONE, merged.getCanCreate());
			assertEquals(Access.NONE, merged.getCanDelete());
		}
	}

	@Test
	public void grantingAnyActionGrantsReadAndDenyingReadDeniesAll() {
		UserPermission permission = new UserPermission();
		// Granting update implies read at the same level, so update RESTRICTED lifts read from
		// NONE to RESTRICTED.
		permission.setCanUpdate(Access.RESTRICTED);
		assertEquals(Access.RESTRICTED, permission.getCanRead());

		// The letter string grants FULL to each action it names, and read comes along with c, u
		// and d.
		permission = new UserPermission("student", "cud");
		assertEquals(Access.FULL, permission.getCanRead());
		// Setting read to NONE drops every other action to NONE as well.
		permission.setCanRead(Access.NONE);
		assertEquals(Access.NONE, permission.getCanCreate());
		assertEquals(Access.NONE, permission.getCanUpdate());
		assertEquals(Access.NONE, permission.getCanDelete());
	}

	@Test
	public void methodPermissionNeedsEveryActionOnTheSameAppFunction() {
		UserPermission readOnly = new UserPermission("Student", "r");

		// App function names compare without case, and every requested action letter must be
		// granted, so asking for read and update on a read-only permission fails.
		assertTrue(new MethodPermission("STUDENT", "r").checkAccessForGivenPermission(readOnly));
		assertFalse(new MethodPermission("student", "ru").checkAccessForGivenPermission(readOnly));
		assertFalse(new MethodPermission("course", "r").checkAccessForGivenPermission(readOnly));
	}

	@Test
	public void accessAndActionTypesAreParsedFromTheirLetters() {
		assertEquals(Access.FULL, Access.parse("f"));
		assertEquals(Access.RESTRICTED, Access.parse("R"));
		assertEquals(Access.NONE, Access.parse("X"));
		assertEquals(Access.NONE, Access.parse(null));
		assertEquals("X", Access.NONE.toAbbr());

		// Letters are read without case or surrounding spaces, and in any order.
		assertEquals(EnumSet.of(ActionType.CREATE, ActionType.DELETE), ActionType.parse(" DC "));
		assertTrue(ActionType.parse(null).isEmpty());
		assertEquals(ActionType.UPDATE, ActionType.fromString("update"));
		assertEquals(ActionType.READ, ActionType.fromString("r"));
		assertNull(ActionType.fromString("write"));
	}

	@Test
	public void conditionCodesCompareWithoutCaseAndDefaultToWildcards() {
		// A null field counts as the wildcard *, and equals and hashCode ignore case, so these two
		// codes are equal and hash alike.
		ConditionCode code = new ConditionCode("ab", "cd", null, "rn", "bsc");
		ConditionCode other = new ConditionCode("AB", "CD", "*", "RN", "BSC");

		assertEquals(code, other);
		assertEquals(code.hashCode(), other.hashCode());
		assertFalse(code.equals(new ConditionCode("AB", "CD", "X", "RN", "BSC")));
	}
}
