/*
 * Resolves a user's groups from an id and sisid into one string.
 */
package com.belnoren.security.search;

public interface GroupSearch {
    String search(String id, String sisid);
}
