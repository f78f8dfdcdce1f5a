/*
 * Wraps an authentication produced elsewhere together with a principal and a set of user
 * permissions. Credentials, details, name and the authenticated flag are delegated to the wrapped
 * object, while the principal and the authorities come from this class. Authorities are derived
 * from the permissions, one per distinct app function the user can read, built on first request
 * and then cached.
 */
package com.belnoren.security.authentication;

import com.belnoren.security.model.Access;
import com.belnoren.security.model.UserPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

/**
 * Container for BelnoRenPrincipal, Spring Security Authentication and internally obtained UserPermissions.
 * The granted authorities are the app functions the user may read.
 *
 * @see {@link BelnoRenPrincipal} POJO that represents the logged in user.
 */
public class BelnoRenAuthentication implements Authentication
{
    private static final long serialVersionUID = 681291433344922171L;
    private Authentication parent;
    private BelnoRenPrincipal principal;
    /**
     * The initializer is replaced in the constructor, so the set is whatever the caller passed.
     */
    private Set<UserPermission> permissions = new HashSet<UserPermission>();
    /**
     * Null until getAuthorities first runs; once built, later changes to the permission set are
     * not reflected.
     */
    private List<GrantedAuthority> authorities;

    public BelnoRenAuthentication(Authentication orig, BelnoRenPrincipal principal, Set<UserPermission> permissions)
    {
        parent = orig;
        this.principal = principal;
        this.permissions = permissions;
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities()
    {
        if (authorities == null)
        {
            // A set collapses duplicates: two permissions for REPORTS with read access and one for
            // ADMIN whose read access is NONE give the single authority REPORTS.
            Set<String> readAccessAppFunctions = new HashSet<String>();
            for (UserPermission permission : permissions)
            {
                if (permission.getCanRead() != Access.NONE)
                {
                    readAccessAppFunctions.add(permission.getAppFunction());
                }
            }

            authorities = new ArrayList<GrantedAuthority>(readAccessAppFunctions.size());
            for (String appFn : readAccessAppFunctions)
            {
                authorities.add(new GrantedAuthorityImpl(appFn));
            }
        }

        return authorities;
    }

    @Override
    public Object getCredentials()
    {
        return parent.getCredentials();
    }

    @Override
    public Object getDetails()
    {
        return parent.getDetails();
    }

    @Override
    public Object getPrincipal()
    {
        return principal;
    }

    public Set<UserPermission> getUserPermissions()
    {
        return permissions;
    }

    @Override
    public boolean isAuthenticated()
    {
        return parent.isAuthenticated();
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException
    {
        // Changes the wrapped object's flag, so isAuthenticated on either object reports the same
        // value.
        parent.setAuthenticated(isAuthenticated);
    }

    @Override
    public String getName()
    {
        return parent.getName();
    }

    @Override
    public String toString()
    {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("authentication", parent);
        b.append("principal", getPrincipal());
        b.append("permissions", getUserPermissions());
        // Calling getAuthorities here builds and caches the authority list if it was not built
        // yet.
        b.append("authorities", getAuthorities());
        return b.toString();
    }
}
