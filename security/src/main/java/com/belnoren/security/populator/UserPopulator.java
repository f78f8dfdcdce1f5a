package com.belnoren.security.populator;

import com.belnoren.security.model.BelnoRenUser;

/**
 * Interface to retrieve additional information about the user and populate the BelnoRenUser.
 *
 */
public interface UserPopulator {

	/**
	 * Populate the user with additional information about from the source provided
	 * and data retrieved via the username.
	 * 
	 * @param user
	 */
	void populate(BelnoRenUser user);

}
