package com.belnoren.security.authorization;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.model.BelnoRenSecurityException;
import com.belnoren.security.model.MethodPermission;

import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;

/**
 * A security check that runs around a secured service or DAO method, beside the
 * permission check of its {@link com.belnoren.security.model.SecuredMethod} rights.
 */
public interface AddOnSecurityCheck {

	/**
	 * Called before the secured method is invoked.
	 * 
	 * @throws BelnoRenSecurityException to refuse the call
	 */
	void beforeMethodCall(BelnoRenAuthentication authentication, Set<MethodPermission> methodPermissions,
			MethodInvocation method) throws BelnoRenSecurityException;

	/**
	 * Called after the secured method has returned.
	 * 
	 * @return the object to hand to the caller in place of the returned one
	 */
	Object afterMethodCall(Set<MethodPermission> methodPermissions, Object returnedObject,
			BelnoRenAuthentication authentication) throws BelnoRenSecurityException;
}
