/*
 * Puts SecuredMethodInterceptor, with a DomainSecurityCheck, in front of an in-memory
 * CourseService through a Spring proxy. Users are signed in by placing a BelnoRenAuthentication
 * straight into the security context. The tests cover refusal without permission, restriction to
 * the principal's domains under RESTRICTED access, the answers of DefaultSecurityService and
 * DefaultDomainService, and RestrictDomainTag's show-or-skip choice. Both courses sit in MAIN:
 * ENGINEERING in college ENG, which the user holds, and LAW, which the user does not.
 */
package com.belnoren.security.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.domain.DomainObject;
import com.belnoren.security.domain.DomainSecurityCheck;
import com.belnoren.security.domain.RestrictDomainTag;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.BelnoRenSecurityException;
import com.belnoren.security.model.MethodPermission;
import com.belnoren.security.model.Rights;
import com.belnoren.security.model.SecuredMethod;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.impl.DefaultDomainService;
import com.belnoren.security.service.impl.DefaultSecurityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecuredMethodsTest {

	/** A host application's domain object. */
	public static class Course implements DomainObject {
		private final Domain domain;

		public Course(String college) {
			// Level one is MAIN and level two the college; signIn gives the user a domain of the
			// same shape for ENG.
			domain = new Domain("MAIN", college, "", "", "", "", null, null, null, null, null);
		}

		public Domain getDomain() {
			return domain;
		}
	}

	/** A host application's secured service. */
	public interface CourseService {
		/**
		 * The annotations sit on the interface, and the interceptor finds them from the anonymous
		 * implementation.
		 */
		@SecuredMethod(definitions = { @Rights(appFunction = "course", action = "read") })
		List<Course> listCourses();

		@SecuredMethod(definitions = { @Rights(appFunction = "course", action = "update") })
		void updateCourse(Course course);

		/**
		 * Not annotated, so it runs for anyone, even with no one signed in.
		 */
		String version();
	}

	private static final Course ENGINEERING = new Course("ENG");
	private static final Course LAW = new Course("LAW");

	private DefaultSecurityService securityService = new DefaultSecurityService();
	private DefaultDomainService domainService = new DefaultDomainService();
	private CourseService courses;

	@Before
	public void proxyTheService() {
		// The domain service, the domain check and the interceptor all share this one security
		// service instance.
		domainService.setSecurityService(securityService);
		DomainSecurityCheck domainCheck = new DomainSecurityCheck();
		domainCheck.setDomainService(domainService);
		domainCheck.setSecurityService(securityService);

		SecuredMethodInterceptor interceptor = new SecuredMethodInterceptor();
		interceptor.setSecurityService(securityService);
		interceptor.setAddOnSecurityChecks(Collections.<AddOnSecurityCheck>singletonList(domainCheck));

		ProxyFactory factory = new ProxyFactory(new CourseService() {
			public List<Course> listCourses() {
				// Returns a fresh list on each call, so filtering one result cannot affect the
				// next call.
				return new ArrayList<Course>(Arrays.asList(ENGINEERING, LAW));
			}

			public void updateCourse(Course course) {
			}

			public String version() {
				return "1";
			}
		});
		// ProxyFactory proxies the target's interface, so every call through courses passes the
		// interceptor.
		factory.addAdvice(interceptor);
		courses = (CourseService) factory.getProxy();
	}

	@After
	public void signOut() {
		// Clears the thread's authentication so that no sign-in carries over to the next test.
		SecurityContextHolder.clearContext();
	}

	private static void signIn(UserPermission... permissions) {
		BelnoRenPrincipal principal = new BelnoRenPrincipal("jdoe");
		principal.addProperty("domains", Arrays.asList(new Domain("MAIN", "ENG", "", "", "", "", null, null, null, null, null)));
		BelnoRenAuthentication authentication = new BelnoRenAuthentication(
				new UsernamePasswordAuthenticationToken("jdoe", "", new ArrayList<GrantedAuthority>()), principal,
				new HashSet<UserPermission>(Arrays.asList(permissions)));
		// Replaces any earlier sign-in, which lets a test change users midway.
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}

	@Test
	public void securedMethodIsRefusedWithoutThePermissionAndRunsWithIt() {
		assertEquals("1", courses.version());

		// A student permission does not cover course, so listCourses is refused.
		signIn(new UserPermission("student", "r"));
		try {
			courses.listCourses();
			fail("a user without the course permission was let through");
		} catch (AccessDeniedException expected) {
		}

		// Read access given as r allows listing both courses but not an update.
		signIn(new UserPermission("course", "r"));
		assertEquals(2, courses.listCourses().size());
		try {
			courses.updateCourse(ENGINEERING);
			fail("a read-only user could update");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void restrictedAccessKeepsToTheUsersDomains() {
		// The expectations elsewhere show the second argument is read and the third update.
		// RESTRICTED update allows ENGINEERING, inside the user's domains, and null. LAW fails in
		// the domain check with BelnoRenSecurityException rather than AccessDeniedException.
		signIn(new UserPermission("course", Access.RESTRICTED, Access.RESTRICTED, Access.NONE, Access.NONE));
		courses.updateCourse(ENGINEERING);
		courses.updateCourse(null);
		try {
			courses.updateCourse(LAW);
			fail("an object outside the user's domains was let through");
		} catch (BelnoRenSecurityException expected) {
		}
		// Restricted read filters the result down to courses in the user's domains.
		assertEquals(Arrays.asList(ENGINEERING), courses.listCourses());

		// FULL access ignores domains.
		signIn(new UserPermission("course", Access.FULL, Access.FULL, Access.NONE, Access.NONE));
		courses.updateCourse(LAW);
		assertEquals(2, courses.listCourses().size());
	}

	@Test
	public void securityServiceAnswersFromTheSignedInPermissions() {
		signIn(new UserPermission("course", Access.RESTRICTED, Access.FULL, Access.NONE, Access.NONE));
		HashSet<UserPermission> userPermissions = new HashSet<UserPermission>(securityService.getAuthentication().getUserPermissions());

		// The app function is matched regardless of case, and one MethodPermission may carry
		// several action letters.
		assertTrue(securityService.hasPermission(Collections.singleton(new MethodPermission("COURSE", "ru")), userPermissions));
		assertFalse(securityService.hasPermission(Collections.singleton(new MethodPermission("course", "c")), userPermissions));
		assertFalse(securityService.hasPermission(Collections.singleton(new MethodPermission("grades", "r")), userPermissions));
		// Expected true for read, which is RESTRICTED, and false for update, which is FULL.
		assertTrue(securityService.hasRestrictedPermission(Collections.singleton(new MethodPermission("course", "r")), userPermissions));
		assertFalse(securityService.hasRestrictedPermission(Collections.singleton(new MethodPermission("course", "u")), userPermissions));

		assertEquals(Access.RESTRICTED, securityService.getAccessRightsForUser("course", ActionType.READ));
		assertEquals(Access.FULL, securityService.getAccessRightsForUser("Course", ActionType.UPDATE));
		assertEquals(Access.NONE, securityService.getAccessRightsForUser("grades", ActionType.READ));

		// Only ENGINEERING lies in the signed-in user's domains.
		assertTrue(domainService.isUserDomainPrivileged(ENGINEERING));
		assertFalse(domainService.isUserDomainPrivileged(LAW));
	}

	/**
	 * Runs the tag's start without a page context and returns its decision for the course app
	 * function.
	 */
	private static int tag(String action, DomainObject object, boolean inverse) throws Exception {
		RestrictDomainTag tag = new RestrictDomainTag();
		tag.setAppFunction("course");
		tag.setAction(action);
		tag.setDomainObject(object);
		tag.setInverse(inverse);
		return tag.doStartTag();
	}

	@Test
	public void restrictDomainTagShowsTheBodyByAccessAndDomain() throws Exception {
		// FULL read and RESTRICTED update; inverse flips each outcome below.
		signIn(new UserPermission("course", Access.FULL, Access.RESTRICTED, Access.NONE, Access.NONE));

		// FULL read shows the body even for LAW, outside the user's domains.
		assertEquals(Tag.EVAL_BODY_INCLUDE, tag("read", LAW, false));
		assertEquals(Tag.SKIP_BODY, tag("read", LAW, true));
		// create is not granted, so the body is skipped unless inverted.
		assertEquals(Tag.SKIP_BODY, tag("create", ENGINEERING, false));
		assertEquals(Tag.EVAL_BODY_INCLUDE, tag("create", ENGINEERING, true));
		assertEquals(Tag.EVAL_BODY_INCLUDE, tag("update", ENGINEERING, false));
		// RESTRICTED update shows the body only for ENGINEERING.
		assertEquals(Tag.SKIP_BODY, tag("update", LAW, false));
		assertEquals(Tag.EVAL_BODY_INCLUDE, tag("update", LAW, true));
		// An empty action and a null object both skip the body, the latter even with FULL read.
		assertEquals(Tag.SKIP_BODY, tag("", ENGINEERING, false));
		assertEquals(Tag.SKIP_BODY, tag("read", null, false));
	}
}
