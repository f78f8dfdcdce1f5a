package com.belnoren.security.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to describe service methods and their permissions.  This annotation is used
 * to process business service methods for CRUD capabilities, e.g. create, read, update, delete.
 * Use this annotation on a service method and specify its capability, or capabilities.  For example 
 * if a service method performs both a create and an update, the annotation may look like: 
 * <pre>
 * {@literal @}SecuredMethod(definitions = {
 *     {@literal @}Rights(appFunction = "student", action = "create"),
 *     {@literal @}Rights(appFunction = "student", action = "update")
 *  }
 * )
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SecuredMethod {
	/**
	 * This has no default, so it must be given. Each Rights entry names one app function and one
	 * action, and several entries describe a method with several capabilities.
	 */
	Rights[] definitions();
}
