package com.belnoren.security.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used in {@link SecuredMethod} annotation to describe a method's rights.  Note: you can use this
 * wherever @{@link SecuredMethod} is used, but not use by itself.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Rights {
	/**
	 * Retention at run time lets these values be read by reflection.
	 */
	String appFunction();
	String action();
}
