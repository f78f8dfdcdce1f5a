/*
 * Spring Security authentication exception with a message and optional cause, usable wherever an
 * AuthenticationException is expected.
 */
package com.belnoren.security.model;

import org.springframework.security.core.AuthenticationException;

public class BelnoRenSecurityException extends AuthenticationException {

	private static final long serialVersionUID = 8661349195317463885L;

	public BelnoRenSecurityException(String msg) {
		super(msg);
	}
	
	public BelnoRenSecurityException(String msg, Throwable c) {
		super(msg, c);
	}
}
