/*
 * Serves user lookups from SIS data by passing each lookup call straight to a SisJdbcSecurityDao
 * and returning its result unchanged. The group, degree-program and app-function methods are not
 * backed by that DAO: they log a debug message and return an empty list or false without touching
 * it. The DAO is set through setSisJdbcSecurityDao and must be in place before any delegating
 * method is called.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.dao.impl.SisJdbcSecurityDao;
import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;
import com.belnoren.security.model.UserServiceCapability;
import com.belnoren.security.service.UserLookupService;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SisUserLookupService implements UserLookupService {
    protected Logger logger = Logger.getLogger (SisUserLookupService.class);
    /**
     * Sole data source for the delegating methods. Each of them dereferences it directly, so a
     * call made before the setter runs ends in a NullPointerException.
     */
    private SisJdbcSecurityDao sisJdbcSecurityDao;

    @Override
    public UserServiceCapability getCapability () {
        // The capability reported is the DAO's own, so it describes what the SIS store can do, not
        // the stubs in this class.
        return sisJdbcSecurityDao.getCapability ();
    }

    @Override
    public List<BelnoRenUser> lookupAllUsers () {
        // Result, including its null or empty cases, is whatever the DAO returns; nothing is
        // copied, filtered or sorted here.
        return sisJdbcSecurityDao.lookupAllUsers ();
    }

    @Override
    public List<BelnoRenUser> lookupUsers (String where, String orderby) {
        // The where and orderby strings go to the DAO as they are; any checking or quoting of them
        // is up to the DAO.
        return sisJdbcSecurityDao.lookupUsers (where, orderby);
    }

    /**
     * Looks up the specified users by first and last name, both or one of them.
     */
    @Override
    public List<BelnoRenUser> lookupUserByName (String firstName, String lastName) {
        return sisJdbcSecurityDao.lookupUserByName (firstName, lastName);
    }

    @Override
    public BelnoRenUser lookupUserByUsername (String username) {
        return sisJdbcSecurityDao.lookupUserByUsername (username);
    }

    @Override
    public BelnoRenUser lookupUserBySisId (String sisId) {
        // Single-user form of the SIS id lookup; lookupUsersBySisId below asks the DAO for every
        // match instead.
        return sisJdbcSecurityDao.lookupUserBySisId (sisId);
    }

    @Override
    public List<BelnoRenUser> lookupUsersBySisId (String sisId) {
        return sisJdbcSecurityDao.lookupUsersBySisId (sisId);
    }

    @Override
    public List<BelnoRenUser> lookupUsersByEmail (String email) {
        return sisJdbcSecurityDao.lookupUsersByEmail (email);
    }

    /**
     * Looks up the usernames of the advisees of the specified advisor.
     */
    @Override
    public List<String> lookupAdvisees (String username) {
        // Returns advisee usernames as strings, not user objects; lookupAdvisors below returns
        // full user objects.
        return sisJdbcSecurityDao.lookupAdvisees (username);
    }

    /**
     * Looks up the advisors of a student specified by his/her username.
     *
     * @param studentUsername
     *            The username of the student
     * @return Returns list of advisors.
     */
    @Override
    public List<BelnoRenUser> lookupAdvisors (String studentUsername) {
        return sisJdbcSecurityDao.lookupAdvisors (studentUsername);
    }

    /**
     * Not supported here; always returns an empty list.
     */
    @Override
    public List<String> getGroupsForUser (String username) {
        // Collections.emptyList() is immutable, so callers that try to add to the result get an
        // UnsupportedOperationException.
        logger.debug ("The getGroupsForUser() function cannot be implemented for SisUserLookupService.");

        return Collections.emptyList ();
    }

    /**
     * Not supported here; always returns an empty list.
     */
    @Override
    public List<BelnoRenUser> getUsersForGroup (String group) {
        logger.debug ("The getUsersForGroup() function cannot be implemented for SisUserLookupService.");

        return Collections.emptyList ();
    }

    @Override
    public List<DProg> getUserDProgs (String sisid) {
        logger.debug ("The getUserDProgs() function cannot be implemented for SisUserLookupService.");

        return Collections.emptyList ();
    }

    @Override
    public List<BelnoRenUser> lookupUsersByAppFn (String app_fn, String app_fn_crud, String app_fn_crud_val) {
        logger.debug ("The lookupUsersByAppFn() function cannot be implemented for SisUserLookupService.");

        return Collections.emptyList ();
    }

    @Override
    public List<BelnoRenUser> lookupUsersByAppFnAndDomain (String app_fn, String app_fn_crud,
                                                                String app_fn_crud_val, Domain domain) {

        logger.debug ("The lookupUsersByAppFnAndDomain() function cannot be implemented for SisUserLookupService.");

        return Collections.emptyList ();
    }

    /**
     * Not supported here; always returns false.
     */
    @Override
    public boolean doesUserHaveAppFn (String username, String app_fn, String app_fn_crud, String app_fn_crud_val) {
        // Always false, so a caller that checks permissions through this service denies every app
        // function.
        logger.debug ("The doesUserHaveAppFn() function cannot be implemented for SisUserLookupService.");
        return false;
    }

    /**
     * Not supported here; always returns false.
     */
    @Override
    public boolean doesUserHaveAppFnAndDomain (String username, String app_fn, String app_fn_crud,
                                               String app_fn_crud_val, Domain domain) {

        logger.debug ("The doesUserHaveAppFnAndDomain() function cannot be implemented for SisUserLookupService.");

        return false;
    }

    /*------------------------
     * Spring sets these
     *----------------------*/
    public void setSisJdbcSecurityDao (SisJdbcSecurityDao sisJdbcSecurityDao) {
        this.sisJdbcSecurityDao = sisJdbcSecurityDao;
    }

    /**
     * Replaces the logger used by the stub methods' debug messages; the default is the log4j
     * logger for this class.
     */
    public void setLogger (Logger logger) {
        this.logger = logger;
    }
}
