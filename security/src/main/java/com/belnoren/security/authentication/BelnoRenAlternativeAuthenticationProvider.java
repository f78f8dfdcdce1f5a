/*
 * Adds authorities to an already authenticated username and password token by asking each
 * configured user details service in turn for the same login name. Services that throw or return
 * null are skipped. The result is a new token with the original authorities plus every added one,
 * an empty password, and the username of the last service that returned at least one authority.
 */
package com.belnoren.security.authentication;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.Assert;

/**
 * Asks each configured user details service for the user and adds the authorities it returns. This class looks
 * strange because it overwrites the username with the username returned in the new user details.
 * <p>
 * BelnoRenAlternativeAuthenticationProvider.
 * </p>
 */
public class BelnoRenAlternativeAuthenticationProvider implements AuthenticationProvider
{

    private static final Log logger = LogFactory.getLog(BelnoRenAlternativeAuthenticationProvider.class);

    /**
     * Queried in list order; a later service that returns authorities overrides the username taken
     * from an earlier one, while all authorities accumulate.
     */
    private List<UserDetailsService>         userDetailsServices;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException
    {
        UserDetails user = null;
        Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class, authentication);
        UsernamePasswordAuthenticationToken auth = (UsernamePasswordAuthenticationToken) authentication;
        String username = auth.getName();
        // Stays the login name unless a service returns a user with authorities; e.g. login "jdoe"
        // returned as "JDoe" with one role yields a token named "JDoe".
        String finalUsername = username;
        // A copy, so the incoming token's authorities are kept and its own collection is not
        // changed by addAll.
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>(auth.getAuthorities());
        // Make use of other UserDetailsServices.
        for (UserDetailsService userDetailsService : userDetailsServices)
        {
            try
            {
                // Each service is asked with the original login name, never with a name returned
                // by an earlier service.
                user = userDetailsService.loadUserByUsername(username);
            }
            catch (Exception e)
            {
                // if one user details service does not work, then move on
                user = null;
            }
            if (user != null)
            {
                logger.debug("UserDetailService found user object.");
                logger.debug(user);
                logger.debug("Adding new user authorities to authorities list.");
                // A user found with no authorities changes nothing, not even the username.
                if (user.getAuthorities().size() > 0)
                {
                    finalUsername = user.getUsername();
                    authorities.addAll(user.getAuthorities());
                }
            }
             else
             {
                 logger.debug("UserDetailService did not find user. No modification to be completed.");
             }

        }
        // Build new Authentication
        UsernamePasswordAuthenticationToken newAuth = new UsernamePasswordAuthenticationToken(finalUsername,
                        "",
                        authorities);
        // The three-argument token constructor above marks the token as authenticated, and the
        // password is replaced by an empty string.
        logger.debug(newAuth);
        return newAuth;
    }

    @Override
    public boolean supports(Class<?> authentication)
    {
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }

    public List<UserDetailsService> getUserDetailsServices()
    {
        return userDetailsServices;
    }

    public void setUserDetailsServices(List<UserDetailsService> userDetailsServices)
    {
        this.userDetailsServices = userDetailsServices;
    }

}
