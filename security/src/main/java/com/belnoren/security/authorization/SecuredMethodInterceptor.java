/*
 * Intercepts calls on proxied services and looks up SecuredMethod on the target's implementation
 * of the called method. Unannotated calls pass straight through. Annotated calls become one
 * MethodPermission per Rights entry, checked against the signed-in user's permissions from
 * SecurityService. A call that passes runs the add-on checks' before hooks in list order and then
 * proceeds. The result is then threaded through each after hook, so every check receives the
 * previous check's output.
 */
package com.belnoren.security.authorization;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.MethodPermission;
import com.belnoren.security.model.Rights;
import com.belnoren.security.model.SecuredMethod;
import com.belnoren.security.service.SecurityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.AccessDeniedException;

/**
 * Secures the service methods annotated with {@link SecuredMethod}: the signed-in user must
 * have every {@link Rights} of the method, then each configured {@link AddOnSecurityCheck}
 * runs before and after the call. Methods without the annotation run untouched.
 * Configured through bean definition, as advice of the host's service proxies.
 */
public class SecuredMethodInterceptor implements MethodInterceptor {

	private static final Log logger = LogFactory.getLog(SecuredMethodInterceptor.class);

	private SecurityService securityService;

	private List<AddOnSecurityCheck> addOnSecurityChecks = new ArrayList<AddOnSecurityCheck>();

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// getMostSpecificMethod maps an interface method to the target class, and findAnnotation
		// also searches interfaces, so an annotation declared on a service interface is found.
		SecuredMethod securedMethod = AnnotationUtils.findAnnotation(
				AopUtils.getMostSpecificMethod(invocation.getMethod(), invocation.getThis().getClass()), SecuredMethod.class);
		if (securedMethod == null) {
			return invocation.proceed();
		}

		Set<MethodPermission> methodPermissions = new HashSet<MethodPermission>();
		for (Rights rights : securedMethod.definitions()) {
			Set<ActionType> actions = new HashSet<ActionType>(Collections.singleton(ActionType.fromString(rights.action())));
			methodPermissions.add(new MethodPermission(rights.appFunction(), actions));
		}

		BelnoRenAuthentication authentication = securityService.getAuthentication();
		// A call with no signed-in user is refused exactly like one from a user lacking a
		// permission.
		if (authentication == null || !securityService.hasPermission(methodPermissions, authentication.getUserPermissions())) {
			logger.debug("Access denied to " + invocation.getMethod() + " for " + methodPermissions);
			throw new AccessDeniedException("You do not have permission to call " + invocation.getMethod().getName() + ".");
		}

		for (AddOnSecurityCheck check : addOnSecurityChecks) {
			// A check that throws here stops the call before the method runs.
			check.beforeMethodCall(authentication, methodPermissions, invocation);
		}
		Object result = invocation.proceed();
		for (AddOnSecurityCheck check : addOnSecurityChecks) {
			result = check.afterMethodCall(methodPermissions, result, authentication);
		}
		return result;
	}

	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}

	/**
	 * Replaces the default empty list; the list is used as given and must not be null.
	 */
	public void setAddOnSecurityChecks(List<AddOnSecurityCheck> addOnSecurityChecks) {
		this.addOnSecurityChecks = addOnSecurityChecks;
	}
}
