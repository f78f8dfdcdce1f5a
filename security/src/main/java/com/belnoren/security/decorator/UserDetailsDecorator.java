package com.belnoren.security.decorator;

import com.belnoren.security.authentication.BelnoRenPrincipal;

/**
 * This interface can be implemented to communicate a set a of user-specific properties
 * from the database to the web application. The implementation will be called after
 * a User has been populated with their basic information from the authentication
 * service. It allows the flexibility to retrieve any piece
 * of information that is specific to the user from the database and add it to their
 * context such that it can be utilized within the application.<br/>
 * 
 * The {@link #decorateUser(BelnoRenPrincipal)} operation is doing exactly this. A
 * Decorator can make zero or more calls to retrieve information using a DAO or any other
 * DB related mechanism and then use the {@link BelnoRenPrincipal#addProperty(String, Object)} or 
 * one of it's overloaded methods, to set all of the User's properties. Once they are set,
 * the application can leverage this information.
 * 
 * 
 * @see RealmDecorator for an example
 * @see BelnoRenPrincipal
 * 
 */
public interface UserDetailsDecorator {
	/**
	 * Implementations add properties to the given principal in place and return nothing.
	 * RealmDecorator and UserDProgsDecorator skip a null user, but DomainDecorator dereferences
	 * it, so callers should pass a non-null principal.
	 */
	public void decorateUser(BelnoRenPrincipal user);
}
