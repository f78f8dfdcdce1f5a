/*
 * Resolves users from an LDAP directory into BelnoRenUser objects and uses a SIS database, through
 * JDBC, to translate ids in both directions. Name, email and advisee lookups build a filter, run
 * it over every configured search base through one read-only context, and convert each hit.
 * Username and SIS id lookups go through the injected LdapUserSearch objects instead.
 * getBelnoRenUser turns any entry into a user by reading the configured attribute names and asking
 * SIS for the stuno it stores as the SIS id. Group membership comes from the authorities
 * populator, and the security service decides app-function rights group by group.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.authorization.BelnoRenLdapAuthoritiesPopulator;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;
import com.belnoren.security.service.UserLookupService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * LDAP user lookup service.
 */
public class SisLdapUserLookupService implements UserLookupService {
    private Logger logger = Logger.getLogger (SisLdapUserLookupService.class);

    @Autowired
    private DomainService domainService;
    /**
     * Answers getCapability and the per-group app-function checks in doesUserHaveAppFn. It can be
     * injected by autowiring or through setSecurityService.
     */
    @Autowired
    private SecurityService securityService;

    // LDAP helper objects
    private BelnoRenLdapAuthoritiesPopulator ldapAuthoritiesPopulator;
    /**
     * Source of the read-only DirContext for the three filter searches. Each of those searches
     * closes its context in a finally block.
     */
    private DefaultSpringSecurityContextSource contextSource;
    /**
     * Finds the entry for a username in lookupUserByUsername when useAlternateLdapUserName is
     * false.
     */
    private LdapUserSearch userSearch;
    /**
     * Finds the entry by the value that lookupSisIdQuery returns, not by the caller's id.
     */
    private LdapUserSearch sisidSearch;

    /**
     * When true, lookupUserByUsername skips userSearch and hands its argument to lookupUserBySisId
     * as a SIS id.
     */
    private boolean useAlternateLdapUserName = false; //use the sisid and stuno to determine ldap user
    /**
     * True gives SUBTREE_SCOPE to the name, email and advisee searches; false limits them to
     * ONELEVEL_SCOPE, the direct children of each base.
     */
    private boolean searchSubtree = true;

    // LDAP attributes
    private String[] searchBases;
    /**
     * Attribute read as the username both by getBelnoRenUser and by lookupAdvisees.
     */
    private String usernameField;
    private String firstNameField;
    private String lastNameField;
    private String emailField;
    /**
     * Attribute whose value getBelnoRenUser passes as the single parameter of lookupStunoQuery.
     */
    private String sisidField;
    /**
     * Attribute matched exactly, with no wildcard, against the advisor's username in
     * lookupAdvisees.
     */
    private String advisorNameField;
    /**
     * Extra complete filter that is ANDed into name searches; null leaves it out.
     */
    private String nameResultLimitingFilter;

    // SIS data source
    private SimpleJdbcTemplate sisJdbcTemplate;
    /**
     * One-parameter SQL that maps the id given to lookupUserBySisId to the value sisidSearch looks
     * for in LDAP.
     */
    private String lookupSisIdQuery;
    /**
     * One-parameter SQL that maps an entry's LDAP sisid to the stuno stored as the user's SIS id.
     * It is the reverse direction of lookupSisIdQuery.
     */
    private String lookupStunoQuery;

    /**
     * Builds one user from one entry's attributes. The username and SIS id are read first, then
     * first name, last name and email, each starting blank and overwritten only when its attribute
     * can be read.
     */
    private BelnoRenUser getBelnoRenUser (Attributes attributes) {
        BelnoRenUser user = new BelnoRenUser();

        String sisidField = getSisidField ();
        String usernameField = getUsernameField ();
        String firstNameField = getFirstNameField ();
        String lastNameField = getLastNameField ();
        String emailField = getEmailField ();

        // set username
        try {
            // A NamingException from here on skips the rest of this block, so the SIS id is never
            // set, but the name and email steps below still run.
            String username = (String) attributes.get (usernameField).get ();
            logger.debug ("Creating BelnoRenUser for: " + username);

            user.setUsername (username);

            // now lookup the stuno from jdbc (if the sisid attribute is present)
            if (attributes.get (sisidField) != null) {

                String sisid = (String) attributes.get (sisidField).get (); //grab the sisid from LDAP
                String stuno = null;

                // now lookup the stuno from the SIS
                try {
                    // Spring's queryForObject needs exactly one row. Zero or several rows throw a
                    // DataAccessException subclass, which leads to the blank SIS id below.
                    stuno = (String) sisJdbcTemplate.queryForObject (lookupStunoQuery,
                            String.class, sisid);
                    // The SIS id stored on the user is the stuno from SIS, not the LDAP attribute
                    // value.
                    user.setSisId (stuno);
                } catch (DataAccessException dae) {
                    user.setSisId ("");
                    logger.debug ("The stuno couldn't be looked up from the SIS. " +
                            "Setting the sisid to blank.");
                }
            } else {
                user.setSisId ("");
                logger.debug ("The sisidField attribute is null. Setting the sisid to blank.");
            }

        } catch (NamingException e) {
            logger.debug (e.getMessage (), e);
        }

        // set first name
        user.setFirstName ("");
        // A blank name stays when the field name is null or empty, when the attribute is absent,
        // or when a NamingException is swallowed. Attribute.get() returns only one value of a
        // multi-valued attribute.
        try {
            if ((firstNameField != null) && (firstNameField.length () > 0)) {
                Attribute attr = attributes.get (firstNameField);
                if (attr != null) {
                    user.setFirstName ((String) attr.get ()); // may set blank
                }
            }
        } catch (NamingException e) {
        }

        // set last name
        user.setLastName ("");
        try {
            if ((lastNameField != null) && (lastNameField.length () > 0)) {
                Attribute attr = attributes.get (lastNameField);
                if (attr != null) {
                    user.setLastName ((String) attr.get ()); // may set blank
                }
            }
        } catch (NamingException e) {
        }

        // set email
        user.setEmail ("");
        try {
            if ((emailField != null) && (emailField.length () > 0)) {
                Attribute attr = attributes.get (emailField);
                if (attr != null) {
                    user.setEmail ((String) attr.get ());  // may set blank
                }
            }
        } catch (NamingException e) {
        }

        return user;
    }

    @Override
    public UserServiceCapability getCapability () {
        // Reports the security service's capability, not a directory-specific one.
        return securityService.getCapability ();
    }

    @Override
    public List<BelnoRenUser> lookupAllUsers () {
        logger.debug ("The lookupAllUsers() function cannot be implemented for LDAP.");

        // Collections.emptyList() is immutable, so callers must not add to it.
        return Collections.emptyList ();
    }

    @Override
    public List<BelnoRenUser> lookupUsers (String where, String orderby) {
        logger.debug ("The lookupUsers() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    /**
     * Looks up the specified users by first and last name, both or one of them.
     * Pass in <code>null</code> for the first name or the last name and it will be
     * omitted from the search filter.
     */
    @Override
    public List<BelnoRenUser> lookupUserByName (String firstName,
                                                     String lastName) {

        // Collects hits across all bases; the catch below can return these partial results.
        List<BelnoRenUser> list = new ArrayList<BelnoRenUser> ();

        logger.debug ("Searching for users by name using first and last name " +
                "values: " + firstName + " and " + lastName);

        // Create the search controls
        SearchControls searchControls = new SearchControls ();

        int searchScope = (searchSubtree) ? SearchControls.SUBTREE_SCOPE
                : SearchControls.ONELEVEL_SCOPE;

        searchControls.setSearchScope (searchScope);

        // The trailing * makes each part a prefix match: "Jo" finds "John". {0} and {1} are filled
        // from attrs by the JNDI search, which escapes the values.
        String firstNameQuery = "(" + firstNameField + "={0}*)";
        String lastNameQuery = "(" + lastNameField + "={1}*)";

        StringBuffer query = new StringBuffer ();

        // The filter is wrapped in (& ...) only when it has more than one part. With givenName and
        // sn as fields, both names and "(objectClass=person)" as the extra filter give
        // "(&(givenName={0}*)(sn={1}*)(objectClass=person))". A first name alone gives
        // "(givenName={0}*)". No names and only the extra filter gives just that filter,
        // unwrapped.
        boolean isAndFilter = false;

        // Combine the parts with an AND filter when there is more than one.
        if ((firstName != null) && (lastName != null) ||
                ((firstName != null) || (lastName != null)) && (nameResultLimitingFilter != null)) {
            isAndFilter = true;
            query.append ("(&");
        }

        if (firstName != null) {
            query.append (firstNameQuery); // add the first name part
        }

        if (lastName != null) {
            query.append (lastNameQuery); // add the last name part
        }

        // add the optional result limiting filter
        if (nameResultLimitingFilter != null) {
            query.append (nameResultLimitingFilter);
        }

        if (isAndFilter) {
            query.append (")");
        }

        // These are filter arguments, not the attributes to return. Index 1 is always lastName, so
        // {1} resolves even when firstName is null. The SearchControls set no returned-attribute
        // list, so each entry comes back with all its attributes.
        String[] attrs = { firstName, lastName };

        logger.debug ("Retrieving users using query string: " + query.toString ());

        // Now lookup the users in LDAP
        DirContext context = contextSource.getReadOnlyContext ();

        try {

            // Bases are searched in the order setSearchBase split them. Entries found under more
            // than one base are added once per base.
            for (String searchBase : searchBases) {
                logger.debug ("Performing lookupUserByName() with search base = " +
                        searchBase);

                NamingEnumeration<SearchResult> enumeration =
                        context.search (searchBase, query.toString (),
                                        attrs, searchControls);

                // An empty base is only logged, and the loop moves on to the next one.
                if (!enumeration.hasMore ()) {
                    logger.debug ("Search failed in the search base: " + searchBase);
                }

                while (enumeration.hasMore ()) {
                    SearchResult result = enumeration.next ();

                    BelnoRenUser user = getBelnoRenUser (result.getAttributes ());
                    list.add (user);

                    logger.debug ("Retrieved user: " + user.toString () +
                            " in search base: " + searchBase);
                }
            }

            return list;

        } catch (NamingException e) {
            logger.warn (e.getMessage (), e);

            // On a NamingException, the results gathered so far are returned; if there are none,
            // null is returned, not an empty list.
            if ((list != null) && (list.size () > 0)) {
                return list;
            } else {
                return null;
            }
        } finally {
            LdapUtils.closeContext (context);
        }
    }

    @Override
    public BelnoRenUser lookupUserByUsername (String username) {

        if (useAlternateLdapUserName) {
            // The username is used as the input to the SIS id query, so it must be a value that
            // lookupSisIdQuery accepts.
            return lookupUserBySisId (username);
        }

        logger.debug ("Retrieving LDAP user using username: " + username);

        try {
            // Any exception from the search, including one for a user not found, is logged, and
            // null is returned.
            DirContextOperations lud = userSearch.searchForUser (username);
            if (lud != null) {
                BelnoRenUser user = getBelnoRenUser (lud.getAttributes ());

                logger.debug ("Retrieved LDAP user: " + user.toString ());
                return user;
            }

            logger.debug ("Could not find LDAP user: " + username);
        } catch (Exception e) {
            logger.warn (e.getMessage (), e);
        }

        return null;
    }

    @Override
    public BelnoRenUser lookupUserBySisId (String sisId) {

        // Remains null when the SIS query throws.
        String fetchedSisId = null;
        if (logger.isDebugEnabled ()) {
            logger.debug ("Retrieving LDAP user using sisid: " + sisId);
        }

        //first, lookup the sisid to search for in ldap from the SIS
        try {
            // Needs exactly one row; other counts throw a DataAccessException, which is only
            // logged.
            fetchedSisId = (String) sisJdbcTemplate.queryForObject (lookupSisIdQuery,
                    String.class, sisId);

            // Only logs; a blank value is still passed to the LDAP search below.
            if ((fetchedSisId != null) && (!StringUtils.isBlank (fetchedSisId))) {
                logger.debug ("SIS Id lookup was successful. Found fetchedSisId [" +
                        fetchedSisId + "] for sisId + [" + sisId + "]");
            }
        } catch (DataAccessException dae) {
            logger.debug ("SIS Id lookup was unsuccessful. Cannot find user.");
        }

        //now lookup user in ldap
        try {
            // Searches with the SIS-mapped value, not the caller's sisId. After a failed SIS query
            // that value is null, and whatever the search does with it, any exception is logged
            // and null returned.
            DirContextOperations lud = getSisidSearch ().searchForUser (fetchedSisId);
            if (lud != null) {
                BelnoRenUser user = getBelnoRenUser (lud.getAttributes ());

                if (logger.isDebugEnabled ()) {
                    logger.debug ("Retrieved LDAP user: " + user.toString ());
                }
                return user;
            }

            if (logger.isDebugEnabled ()) {
                logger.debug ("Could not find LDAP user: " + sisId);
            }
        } catch (Exception e) {
            logger.warn (e.getMessage (), e);
        }

        return null;
    }

    @Override
    public List<BelnoRenUser> lookupUsersBySisId (String sisId) {
        // shouldn't return a list of results in LDAP
        BelnoRenUser user = lookupUserBySisId (sisId);
        // Holds zero or one user and is never null.
        List<BelnoRenUser> list = new ArrayList<BelnoRenUser> ();

        if (user != null) {
            list.add (user);
        }

        return list;
    }

    @Override
    public List<BelnoRenUser> lookupUsersByEmail (String email) {

        List<BelnoRenUser> list = new ArrayList<BelnoRenUser> ();

        logger.debug ("Searching for users by email using email value: " + email);

        // Create the search controls
        SearchControls searchControls = new SearchControls ();

        int searchScope = (searchSubtree) ? SearchControls.SUBTREE_SCOPE
                : SearchControls.ONELEVEL_SCOPE;

        searchControls.setSearchScope (searchScope);

        // Prefix match on the email attribute, with the single filter argument at index 0.
        String query = "(" + emailField + "={0}*)";
        String[] attrs = { email };

        logger.debug ("Retrieving users using query string: " + query);

        // Now lookup the users in LDAP
        DirContext context = contextSource.getReadOnlyContext ();

        try {

            for (String searchBase : searchBases) {
                logger.debug ("Performing lookupUsersByEmail() with search base = " +
                        searchBase);

                NamingEnumeration<SearchResult> enumeration =
                        context.search (searchBase, query, attrs, searchControls);

                if (!enumeration.hasMore ()) {
                    logger.debug ("Search failed in the search base: " + searchBase);
                }

                while (enumeration.hasMore ()) {
                    SearchResult result = enumeration.next ();
                    BelnoRenUser user = getBelnoRenUser (result.getAttributes ());

                    list.add (user);

                    logger.debug ("Retrieved user: " + user.toString () +
                            " in search base: " + searchBase);
                }
            }

            return list;

        } catch (NamingException e) {
            // Unlike lookupUserByName, partial results are dropped here, and the caller gets null.
            logger.warn (e.getMessage (), e);
            return null;
        } finally {
            LdapUtils.closeContext (context);
        }
    }

    /**
     * Looks up the usernames of the advisees of the specified advisor.
     */
    @Override
    public List<String> lookupAdvisees (String username) {

        List<String> list = new ArrayList<String> ();

        logger.debug ("Searching for advisees by username: " + username);

        // Create the search controls
        SearchControls searchControls = new SearchControls ();

        int searchScope = (searchSubtree) ? SearchControls.SUBTREE_SCOPE
                : SearchControls.ONELEVEL_SCOPE;

        searchControls.setSearchScope (searchScope);

        // Exact match, so only entries whose advisor attribute equals the username are returned.
        String query = "(" + advisorNameField + "={0})";
        String[] attrs = { username };

        logger.debug ("Retrieving users using query string: " + query);

        // Now lookup the users in LDAP
        DirContext context = contextSource.getReadOnlyContext ();

        try {

            for (String searchBase : searchBases) {
                logger.debug ("Performing lookupAdvisees() with search base = " +
                        searchBase);

                NamingEnumeration<SearchResult> enumeration =
                        context.search (searchBase, query, attrs, searchControls);

                if (!enumeration.hasMore ()) {
                    logger.debug ("Search failed in the search base: " + searchBase);
                }

                while (enumeration.hasMore ()) {
                    SearchResult result = enumeration.next ();
                    // Reads only the username attribute, one value per entry, without building a
                    // full user.
                    String user = (String) result.getAttributes ().get (usernameField).get ();
                    list.add (user);

                    logger.debug ("Retrieved user: " + user + " in search base: " + searchBase);
                }
            }

        } catch (NamingException e) {
            // The error is swallowed, and the usernames found before it are still returned. This
            // method never returns null.
            logger.warn (e.getMessage (), e);
        } finally {
            LdapUtils.closeContext (context);
        }
        return list;
    }

    /**
     * Not supported for LDAP; always returns an empty list.
     *
     * @param studentUsername
     *            The username of the student
     */
    @Override
    public List<BelnoRenUser> lookupAdvisors (String studentUsername) {
        logger.debug ("The lookupAdvisors() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    /**
     * Gets the list of groups that the specified user is a member of.
     */
    @Override
    public List<String> getGroupsForUser (String username) {
        logger.debug ("calling getGroupsForUser() with username [" + username + "]");

        // The first argument is passed as null and only the username identifies the user. A null
        // result becomes an empty list, so callers can loop over it without a check.
        List<String> groups = ldapAuthoritiesPopulator.searchLdapRoles (null, username);
        if (groups == null) {
            groups = Collections.emptyList ();
        }

        return groups;
    }

    /**
     * Not supported for LDAP; always returns an empty list.
     */
    @Override
    public List<BelnoRenUser> getUsersForGroup (String group) {
        logger.debug ("The getUsersForGroup() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    @Override
    public List<DProg> getUserDProgs (String sisid) {
        logger.debug ("The getUserDProgs() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    @Override
    public List<BelnoRenUser> lookupUsersByAppFn (String app_fn, String app_fn_crud,
                                                       String app_fn_crud_val) {

        logger.debug ("The lookupUsersByAppFn() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    @Override
    public List<BelnoRenUser> lookupUsersByAppFnAndDomain (String app_fn, String app_fn_crud,
                                                                String app_fn_crud_val, Domain domain) {

        logger.debug ("The lookupUsersByAppFnAndDomain() function cannot be implemented for LDAP.");

        return Collections.emptyList ();
    }

    /**
     * Determines if a user has the specified app_fn
     */
    @Override
    public boolean doesUserHaveAppFn (String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {
        logger.debug ("calling doesUserHaveAppFn() with username[" + username +
                "] appfn [" + app_fn + "]" +
                "app_fn_crud [" + app_fn_crud + "] app_fn_crud_val[" + app_fn_crud_val + "]");

        List<String> userGroups = getGroupsForUser (username);
        // Returns true at the first group the security service approves. A user with no groups
        // gets false.
        for (String group : userGroups) {
            boolean groupHasAppFn = securityService.doesGroupHaveAppFn (group, app_fn, app_fn_crud, app_fn_crud_val);

            if (groupHasAppFn) {
                return true;
            }
        }

        return false;
    }

    /**
     * Not supported for LDAP; always returns false.
     */
    @Override
    public boolean doesUserHaveAppFnAndDomain (String username, String app_fn, String app_fn_crud,
                                               String app_fn_crud_val, Domain domain) {

        logger.debug ("The doesUserHaveAppFnAndDomain() function cannot be implemented for LDAP.");

        return false;
    }

    // ==================
    // Spring sets these
    // ==================

    public void setSisDataSource (DataSource dataSource) {
        // Both SIS queries run through this template, so it must be set before any lookup that
        // reaches SIS.
        this.sisJdbcTemplate = new SimpleJdbcTemplate (dataSource);
    }

    public void setLookupSisIdQuery (String lookupSisIdQuery) {
        this.lookupSisIdQuery = lookupSisIdQuery;
    }

    public void setLookupStunoQuery (String lookupStunoQuery) {
        this.lookupStunoQuery = lookupStunoQuery;
    }

    public void setDomainService (DomainService domainService) {
        this.domainService = domainService;
    }

    public void setSecurityService (SecurityService securityService) {
        this.securityService = securityService;
    }

    public void setContextSource (DefaultSpringSecurityContextSource contextSource) {
        this.contextSource = contextSource;
    }

    public void setUserSearch (LdapUserSearch userSearch) {
        this.userSearch = userSearch;
    }

    public LdapUserSearch getUserSearch () {
        return userSearch;
    }

    public void setSisidSearch (LdapUserSearch sisidSearch) {
        this.sisidSearch = sisidSearch;
    }

    public LdapUserSearch getSisidSearch () {
        return sisidSearch;
    }

    public void setUseAlternateLdapUserName (boolean useAlternateLdapUserName) {
        this.useAlternateLdapUserName = useAlternateLdapUserName;
    }

    public void setUsernameField (String usernameField) {
        this.usernameField = usernameField;
    }

    public String getUsernameField () {
        return usernameField;
    }

    public void setSisidField (String sisidField) {
        this.sisidField = sisidField;
    }

    public String getSisidField () {
        return sisidField;
    }

    public void setFirstNameField (String firstNameField) {
        this.firstNameField = firstNameField;
    }

    public String getFirstNameField () {
        return firstNameField;
    }

    public void setLastNameField (String lastNameField) {
        this.lastNameField = lastNameField;
    }

    public String getLastNameField () {
        return lastNameField;
    }

    public void setEmailField (String emailField) {
        this.emailField = emailField;
    }

    public String getEmailField () {
        return emailField;
    }

    public void setAdvisorNameField (String advisorNameField) {
        this.advisorNameField = advisorNameField;
    }

    public String getAdvisorNameField () {
        return advisorNameField;
    }

    public void setSearchBase (String searchBase) {
        // The value is split on "/": "ou=staff/ou=students" becomes two bases searched in that
        // order. A "/" inside a DN would therefore split it.
        String[] searchBases = searchBase.split ("/");
        this.searchBases = searchBases;
    }

    public void setLdapAuthoritiesPopulator (BelnoRenLdapAuthoritiesPopulator ldapAuthoritiesPopulator) {
        this.ldapAuthoritiesPopulator = ldapAuthoritiesPopulator;
    }

    public BelnoRenLdapAuthoritiesPopulator getLdapAuthoritiesPopulator () {
        return ldapAuthoritiesPopulator;
    }

    public void setNameResultLimitingFilter (String nameResultLimitingFilter) {
        // Must be a complete parenthesised filter such as "(objectClass=person)", since it is
        // appended as is.
        this.nameResultLimitingFilter = nameResultLimitingFilter;
    }

    public String getNameResultLimitingFilter () {
        return nameResultLimitingFilter;
    }
}
