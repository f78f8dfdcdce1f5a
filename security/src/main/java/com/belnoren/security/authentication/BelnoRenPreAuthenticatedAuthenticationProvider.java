/*
 * Accepts a username and password token and hands it back untouched, with no credential check of
 * its own; whether the result counts as authenticated is whatever flag the token already carries.
 */
package com.belnoren.security.authentication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.Assert;

/**
 * {@link AuthenticationProvider} that returns an already authenticated
 * {@link UsernamePasswordAuthenticationToken} unchanged.
 * <p>
 * BelnoRenPreAuthenticatedAuthenticationProvider.
 * </p>
 */
public class BelnoRenPreAuthenticatedAuthenticationProvider implements AuthenticationProvider
{

    private static final Log logger = LogFactory.getLog(BelnoRenPreAuthenticatedAuthenticationProvider.class);
    
    public Authentication authenticate(Authentication authentication) throws AuthenticationException
    {
        // Anything other than a UsernamePasswordAuthenticationToken fails here with
        // IllegalArgumentException rather than an AuthenticationException.
        Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class, authentication);
        logger.debug("Returning same authentication object since it is already authenticated");
        return authentication;
    }

    public boolean supports(Class<?> authentication)
    {
        // Subclasses of the token type are supported too, since assignability is tested.
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }

}
