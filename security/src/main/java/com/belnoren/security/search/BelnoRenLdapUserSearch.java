package com.belnoren.security.search;

import java.util.Arrays;

import javax.naming.directory.SearchControls;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.util.Assert;

/**
 * LdapUserSearch implementation which uses a Spring Security LdapTemplate to search for the user. The filter used to
 * locate the user object is provided along with one or more base paths to search under.
 */
public class BelnoRenLdapUserSearch implements LdapUserSearch {
    private static final Log logger = LogFactory.getLog(BelnoRenLdapUserSearch.class);

    /**
     * The Spring Security context source
     */
    private DefaultSpringSecurityContextSource contextSource;

    /**
     * Used for creating a LdapTemplate.
     */
    private SearchControls searchControls = new SearchControls();

    /**
     * The filter to use when performing the search.
     */
    private String searchFilter;

    /**
     * The distinguished names (relative to a context), which contexts to search for the user.
     */
    private String[] searchBases;

    /**
     * Bases are tried in order, and the first one with exactly one match wins.
     * searchForSingleEntry throws IncorrectResultSizeDataAccessException for zero or several
     * matches, so a duplicate in one base moves the search to the next. Only the last base's
     * exception reaches the caller. With no bases at all, the loop never runs and null is
     * returned.
     */
    @Override
    public DirContextOperations searchForUser(String username) {
        DirContextOperations user = null;
        // toString() runs even when debug is off. It needs searchBases already set.
        logger.debug("Searching for user [" + username + "] with user search " + toString());
        // A new template per call picks up the current search controls.
        SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(contextSource);
        template.setSearchControls(searchControls);

        // This fills the {0} placeholder in searchFilter.
        String[] args = { username };

        // Only rethrow the not-found exception if the user is in none of the search bases
        for (int i = 0; i < searchBases.length; i++) {
            String searchBase = searchBases[i];
            try {
                user = template.searchForSingleEntry(searchBase, searchFilter, args);
                logger.debug("User found in the search base: " + searchBase);
                // We found the user in the search, exit from the
                // search loop for each search base
                break;
            } catch (IncorrectResultSizeDataAccessException e) {
                logger.debug("User not found in the search base: " + searchBase);

                if (i + 1 >= searchBases.length) {
                    // Rethrow the exception if the user was not found in the last search base
                    throw e;
                }
            }
        }

        return user;
    }

    /**
     * "/" separates several bases, so "ou=people/ou=staff" searches two bases in that order. A
     * value of just "/" splits to no bases. The empty-string branch reads contextSource, so
     * setContextSource must be called first.
     */
    public void setSearchBase(String searchBase) {
        Assert.notNull(searchBase, "The searchBase (name to search under), must not be null.");

        // allow for searching the root if searchBase = ""
        if (searchBase.length() == 0) {
            logger.info("SearchBase not set. Searches will be performed from the root: "
                    + this.contextSource.getBaseLdapPath());
            this.searchBases = new String[1];
            this.searchBases[0] = "";
        } else {
            String[] searchBases = searchBase.split("/");
            logger.debug("searchBases = " + Arrays.asList(searchBases));
            this.searchBases = searchBases;
        }
    }

    /**
     * Sets whether links are dereferenced during the search.
     *
     * @param deref
     *            the derefLinkFlag to set.
     */
    public void setDerefLinkFlag(boolean deref) {
        searchControls.setDerefLinkFlag(deref);
    }

    /**
     * Sets the searchSubtree property of the SearchControls object used when searching. True specifies
     * SearchControls.SUBTREE_SCOPE, false is SearchControls.ONELEVEL_SCOPE.
     *
     * @param searchSubtree
     *            The value to set
     */
    public void setSearchSubtree(boolean searchSubtree) {
        // A fresh SearchControls uses ONELEVEL_SCOPE until this is called.
        searchControls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
    }

    /**
     * Sets the timeout on the SearchControls object
     *
     * @param searchTimeLimit
     *            The time limit in ms.
     */
    public void setSearchTimeLimit(int searchTimeLimit) {
        // 0 means no time limit.
        searchControls.setTimeLimit(searchTimeLimit);
    }

    /**
     * Set the list of attributes to retrieve when carrying out the search
     *
     * @param attrs
     *            the array of attribute name Strings.
     */
    public void setReturningAttributes(String[] attrs) {
        searchControls.setReturningAttributes(attrs);
    }

    /**
     * Sets the context source to use for searches.
     *
     * @param contextSource
     *            the context source to obtain a context from.
     */
    public void setContextSource(DefaultSpringSecurityContextSource contextSource) {
        Assert.notNull(contextSource, "InitialDirContextFactory must not be null");
        this.contextSource = contextSource;
    }

    /**
     * @param searchFilter
     *            the filter string to use for the search.
     */
    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[searchFilter: ").append(this.searchFilter);
        sb.append(",searchBases: ").append(Arrays.asList(this.searchBases)).append(" ]");
        return sb.toString();
    }

}
