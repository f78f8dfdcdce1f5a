package com.belnoren.security.model;

/**
 * Enum for all services CRUD capabilities.
 */

public enum UserServiceCapability {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering these changes both.
	 */
	NONE,
	READ,
	WRITE;

}
