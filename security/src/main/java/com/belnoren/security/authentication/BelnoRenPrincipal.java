/*
 * Holds the logged-in user as a BelnoRenUser record plus upper-cased group names, free-form named
 * properties and a list of add-on objects. The name and email getters read through to the current
 * user record and turn blank values into empty strings; the SIS id falls back to the username.
 */
package com.belnoren.security.authentication;

import com.belnoren.security.model.BelnoRenUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Principal class that contains BelnoRenUser.
 * 
 * <ul>
 * <li>Populated by {@link BelnoRenAuthenticationManager}</li>
 * <li>available via authentication.getPrincipal()</li>
 * </ul>
 * 
 * @see BelnoRenAuthentication
 *      <p>
 *      BelnoRenPrincipal.
 *      </p>
 */
public class BelnoRenPrincipal implements Serializable
{

    private static final long serialVersionUID = -185040662698565026L;

    private List<Object> securityAddOns = new ArrayList<Object>();

    private List<String> groups = new ArrayList<String>();
    private BelnoRenUser user;
    private Map<String, Object> properties = new HashMap<String, Object>();

    public BelnoRenPrincipal(String username)
    {
        super();

        // A fresh record with only the username set, so the getters work before setUser replaces
        // it.
        user = new BelnoRenUser();
        user.setUsername(username);

    }

    /**
     * Replaces the whole record; the username held afterwards is whatever the new record carries.
     */
    public void setUser(BelnoRenUser user)
    {
        this.user = user;
    }

    public BelnoRenUser getUser()
    {
        return user;
    }

    public void setGroups(List<String> groups)
    {
        // Builds a new list rather than changing the caller's; e.g. [staff, Admin] is stored as
        // [STAFF, ADMIN].
        List<String> upperGroups = new ArrayList<String>();
        for (String group : groups)
        {
            upperGroups.add(StringUtils.upperCase(group));
        }
        this.groups = upperGroups;
    }

    public void addProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public Set<String> getPropertyNames()
    {
        // Returns the map's live key view, so removing a name from it removes that property.
        return properties.keySet();
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public String getUsername()
    {
        return StringUtils.isBlank(user.getUsername()) ? "" : user.getUsername();
    }

    public List<String> getGroups()
    {
        return groups;
    }

    public String getFirstName()
    {
        return (StringUtils.isNotBlank(user.getFirstName())) ? user.getFirstName() : "";
    }

    public String getLastName()
    {
        return (StringUtils.isNotBlank(user.getLastName())) ? user.getLastName() : "";
    }

    public String getSisID()
    {
        // A blank SIS id yields the username, e.g. user "jdoe" without one reports "jdoe".
        return (StringUtils.isNotBlank(user.getSisId())) ? user.getSisId() : getUsername();
    }

    public String getEmail()
    {
        return (StringUtils.isNotBlank(user.getEmail())) ? user.getEmail() : "";
    }

    public void addSecurityAddOn(Object secureObj)
    {
        securityAddOns.add(secureObj);
    }

    public List<Object> getSecurityAddOns()
    {
        // Returns the internal list itself, so additions through it are seen by this principal.
        return securityAddOns;
    }

    @Override
    public String toString()
    {
        final ToStringBuilder b = new ToStringBuilder(this);
        b.append("securityAddOns", getSecurityAddOns());
        b.append("groups", getGroups());
        b.append("user", user);
        b.append("properties", properties);
        return b.toString();
    }

}
