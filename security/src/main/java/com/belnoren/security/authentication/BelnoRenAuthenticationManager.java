/*
 * Runs the normal provider chain and turns its result into a BelnoRenAuthentication. It takes the
 * username from the principal, wraps it in a BelnoRenPrincipal, adopts a BelnoRenUser found in the
 * details, maps the granted authorities to groups and then to application permissions through the
 * security service, and replaces the user with a record from the lookup service when one exists.
 * Decorators then run on the principal in list order, after groups and user record are set and
 * before the wrapper is built.
 */
package com.belnoren.security.authentication;

import com.belnoren.security.decorator.UserDetailsDecorator;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.populator.UserPopulator;
import com.belnoren.security.service.SecurityService;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 
 * {@link ProviderManager} that implements spring-security for BelnoRen
 * 
 * <ul>
 * <li>sets username property to BelnoRenPrincipal. See {@link BelnoRenPrincipal}</li>
 * <li>populates {@link BelnoRenUser} from the authentication details and from the user lookup service</li>
 * <li>creates a {@link BelnoRenAuthentication} from original <code>Authentication</code></li>
 * </ul>
 */
public class BelnoRenAuthenticationManager extends ProviderManager
{

    private Logger logger = Logger.getLogger(BelnoRenAuthenticationManager.class);

    @Autowired
    private SecurityService securityService;
    @Autowired
    private UserLookupServiceUtil userLookupService;
    /**
     * Must be set, possibly to an empty list, before any login, since every login iterates it.
     */
    private List<UserDetailsDecorator> userDecorators;
    /**
     * Optional; when null, a looked-up user is used as returned.
     */
    private UserPopulator userPopulator;

    @Override
    public Authentication doAuthentication(Authentication authentication) throws AuthenticationException
    {
        // The provider chain authenticates first; an AuthenticationException from it propagates
        // before any of the steps below run.
        Authentication auth = super.doAuthentication(authentication);

        String username = "";
        if(auth.getPrincipal() instanceof UserDetails)
        {
            logger.trace("auth.getPrincipal is instance of UserDetails.");
            UserDetails userDetails = (UserDetails) auth.getPrincipal();
            username = userDetails.getUsername();
        }
        else
        {
            logger.trace("auth.getPrincipal is instance of String.");
            // Any principal that is not UserDetails is taken to be the username string itself.
            username = (String) auth.getPrincipal();
        }

        BelnoRenPrincipal user = new BelnoRenPrincipal(username);
        logger.trace("BelnoRenPrincipal is built: username = " + username);
        logger.trace("Auth.getDetails()" + auth.getDetails());

        if (auth.getDetails() instanceof BelnoRenUser)
        {
            logger.trace("auth.getDetails. is instance of BelnoRenUser.");
            if (logger.isDebugEnabled())
            {
                logger.debug("Setting user to auth details");
            }

            BelnoRenUser authUser = (BelnoRenUser) auth.getDetails();
            // The details user is given the authenticated username before it becomes the
            // principal's user record.
            authUser.setUsername(username);
            user.setUser(authUser);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("User information: " + user.toString());
        }

        // Also sets the principal's groups, before the lookup and the decorators run.
        Set<UserPermission> userPermissions = obtainUserPermissions(auth, user);

        logger.debug("Searching for user (UserLookupServices): " + user.getUsername());
        // Looked up by the principal's username, which is an empty string when the username is
        // blank.
        BelnoRenUser found = userLookupService.lookupUserByUsername(user.getUsername());

        if (found != null)
        {
            logger.trace("User was found. User is not null.");
            if (userPopulator != null)
            {
                userPopulator.populate(found);
            }
            logger.debug("Found user demographic record for " + user.getUsername() + ".");
            // The found record takes the authenticated username, so a record stored under another
            // spelling still reports the login name; it then replaces any user taken from the
            // details.
            found.setUsername(username);
            user.setUser(found);
        }
        else
        {
            logger.debug(user.getUsername() + " not found when using lookupUserByUsername.");
        }

        for (UserDetailsDecorator decorator : userDecorators)
        {
            decorator.decorateUser(user);
        }

        BelnoRenAuthentication newAuth = new BelnoRenAuthentication(auth, user, userPermissions);
        logger.trace("BelnoRenAuthentication Built. Returning authentication: " + newAuth);
        return newAuth;
    }

    /**
     * Gets the user permissions for the user.
     * 
     * @param auth the authentication
     * @param user the user
     * @return Set<UserPermission>
     */
    public Set<UserPermission> obtainUserPermissions(Authentication auth, BelnoRenPrincipal user)
    {
        // Each granted authority string becomes a group name; e.g. authorities "staff" and
        // "Faculty" become the list [staff, Faculty].
        List<String> userGroups = new ArrayList<String>();
        for (final GrantedAuthority authority : auth.getAuthorities())
        {
            userGroups.add(authority.getAuthority());
        }
        // The principal stores upper-cased copies, [STAFF, FACULTY], while the security service
        // below receives the names unchanged.
        user.setGroups(userGroups);

        // translate the provider groups into application permissions
        Set<UserPermission> userPermissions = securityService.translateProviderGroupsToApplicationRoles(userGroups);
        logger.debug("User permissions = " + userPermissions);
        return userPermissions;
    }

    public void setUserDetailDecorators(List<UserDetailsDecorator> decorators)
    {
        this.userDecorators = decorators;
    }

    /**
     * @param service the securityService to set
     */
    public void setSecurityService(SecurityService service)
    {
        this.securityService = service;
    }

    /**
     * @param userLookupService the userLookupService to set
     */
    public void setUserLookupService(final UserLookupServiceUtil userLookupService)
    {
        this.userLookupService = userLookupService;
    }
    

    public void setUserPopulator(UserPopulator userPopulator)
    {
        this.userPopulator = userPopulator;
    }

}
