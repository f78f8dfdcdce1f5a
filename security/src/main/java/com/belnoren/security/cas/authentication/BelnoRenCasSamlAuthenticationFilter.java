package com.belnoren.security.cas.authentication;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.cas.BelnoRenCasSamlFilter;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.SecurityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.util.Assert;

/**
 * Processes a ticket submitted by a CAS service. The job of this class is to
 * extract a username and populate the
 * {@link UsernamePasswordAuthenticationToken}. from there, the token is send to
 * an authentication manager for processing.
 * 
 */
public class BelnoRenCasSamlAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

	/**
	 * The full service information, including the redirect URL to this app.
	 */
	@Autowired
	private ServiceProperties serviceProperties;
	
	/**
	 * Optional. When it is not set, a user who has at least one group never receives the default
	 * group.
	 */
	@Autowired
	private SecurityService securityService;
	
	/**
	 * An array of LDAP groupRole attributes (if any) to use for roles for CAS
	 * users.  If set, the the principle attributes of the CAS assertion will be
	 * compared to try to find user roles.  If found, the roles are added to the
	 * list of user roles also defined in the application for the user.
	 */
	private String[] groupAttributes = null;
	
	/**
	 * Applied after the prefix, so the prefix is uppercased as well.
	 */
	private boolean convertToUpperCase = false;

	/**
	 * Put in front of every group value. Null leaves the values as they are.
	 */
	private String groupPrefix;

	/**
	 * Authority given to a user with no groups, or whose groups map to no permissions. Null turns
	 * this off. The value gets neither the prefix nor case conversion.
	 */
	private String defaultUserGroup;
	
	public BelnoRenCasSamlAuthenticationFilter() {
		// requiresAuthentication below does not check this URL. It decides on session state alone,
		// so any request reaching the filter can start an attempt.
		super("/j_spring_cas_security_check");
	}

	/**
	 * Expects the CAS assertion to be in the session under
	 * BelnoRenCasSamlFilter.CONST_CAS_ASSERTION before this runs. The ticket from the request is
	 * only carried as the token's credentials.
	 */
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
	throws AuthenticationException {
		// obtain the ticket from the request
		String ticket = request.getParameter(serviceProperties.getArtifactParameter());
		
		// pull the CAS assertion from the session
		Assertion assertion = (Assertion) request.getSession().getAttribute(BelnoRenCasSamlFilter.CONST_CAS_ASSERTION);
		
		// get the principal
		AttributePrincipal principal = assertion.getPrincipal();
		
		logger.debug("Request ticket: " + ticket);
		logger.debug("Assertion principal name: " + principal.getName());
		logger.debug("Assertion principal attributes: " + principal.getAttributes().entrySet());

		// Roles come only from the assertion attributes, plus the default group when it applies.
		List<GrantedAuthority> authorities = getUserAuthorities(principal.getAttributes());

		// user details
		UserDetails userDetails = new User(principal.getName(), "N/A", true, true, true, true, authorities);
		
		// create an authentication request
		UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(userDetails, ticket, authorities);
		
		// build the details for the authentication request
		authRequest.setDetails(authenticationDetailsSource.buildDetails(request));

		// authenticate
		return this.getAuthenticationManager().authenticate(authRequest);
	}

	@Override
	protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {

		// Only a BelnoRenAuthentication that reports itself authenticated stops a new attempt. Any
		// other type, or none at all, leads to one.
		boolean alreadyAuthenticated = false;
		
		// find an existing SecurityContext stored in the session
		SecurityContext securityContext = (SecurityContext) request.getSession().getAttribute("SPRING_SECURITY_CONTEXT");
		
		// if no SecurityContext stored in the session
		if (securityContext == null) {
			// create a new context and add it to the session
			logger.debug("SecurityContext is null. Adding a new one.");
			// The holder's own context object goes into the session, so later changes to it are
			// kept there too.
			securityContext = SecurityContextHolder.getContext();
			request.getSession().setAttribute("SPRING_SECURITY_CONTEXT", securityContext);
		}
		
		// if previous authentication exists in the security context
		else {
			
			// extract the existing authentication details from the context
			Authentication authentication = securityContext.getAuthentication();
			
			// if a previous authentication exists
			if (authentication != null && authentication instanceof BelnoRenAuthentication) {
				
				// authentication from the context is the correct type?
				if (authentication instanceof BelnoRenAuthentication) {
					alreadyAuthenticated = ((BelnoRenAuthentication)authentication).isAuthenticated();
				} else {
					// unknown authentication type
					logger.debug("A previous authentication already exists, but it is not a BelnoRenAuthentication.");
				}
			} else {
				logger.debug("A previous authentication does not already exist.");
			}
		}
		
		// if already authenticated, don't attempt re-authentication
		if (alreadyAuthenticated) {

			logger.debug("User is already authenticated. No need to re-attempt authentication.");
			return false;
		}

		logger.debug("User has not been authenticated. Will attempt authentication and then redirect to [" + request.getRequestURL() + "].");
		
		// create a saved request so we know were to send the user on return
		DefaultSavedRequest savedRequest = new DefaultSavedRequest(request, new PortResolverImpl());
		        
		// set the saved request in the session (to be retrieved after successful authentication)
		request.getSession().setAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY", savedRequest);
		
		// The saved request is overwritten each time this returns true, so the user returns to the
		// last unauthenticated request.
		return true;
	}

	/**
	 * Builds one authority per group value across all configured attributes, then adds the default
	 * group if it applies. Duplicates are kept: a group found under two attributes appears twice.
	 */
	private List<GrantedAuthority> getUserAuthorities(Map<String,Object> userAttributes) {

		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		
		// build the user authority list from the attributes
		if (groupAttributes != null) {
			// When no attributes are configured, the loop is skipped and the list is empty, so
			// only the default group can apply.
			for (String groupAttribute : groupAttributes) {

				// cas-client keeps an attribute with one value as that value, not as a list
				Object value = userAttributes.get(groupAttribute);
				// Only a String or a List is handled. Any other attribute type throws
				// ClassCastException here.
				@SuppressWarnings("unchecked")
				List<String> groups = value instanceof String ? Arrays.asList((String) value) : (List<String>) value;
				
				// attribute not present for this user
				if (groups == null) {
					continue;
				}
				
				for (String group : groups) {
					
					// Example: prefix "ROLE_", value "staff" and uppercase on give "ROLE_STAFF".
					if (groupPrefix != null) {
						group = groupPrefix + group;
						logger.debug("Added prefix to group: " + group);
					}
					
					if (this.convertToUpperCase) {
						group = group.toUpperCase();
						logger.debug("Converted group to uppercase: " + group);
					}
					
					logger.debug("Adding authority [" + group + "] for attribute [" + groupAttribute + "]");
					
					authorities.add(new GrantedAuthorityImpl(group));
				}
			}
		}
		
		// The default check sees the names after prefix and case conversion.
		GrantedAuthority defaultAuthority = getDefaultAuthority(authorities);
		
		if (defaultAuthority != null) {
			authorities.add(defaultAuthority);
		}
		
		logger.info("User authorities = " + authorities + "");
		
		return authorities;
	}
	
	/**
	 * If default user group is configured, return the group if user has
	 * no other groups or permissions.
	 */
	private GrantedAuthority getDefaultAuthority(Collection<GrantedAuthority> authorities) {
		
		boolean addDefaultAuthority = false;
		
		// if empty user authority list, then default group permissions apply
		if (authorities.size() == 0) {
			addDefaultAuthority = true;
		} else if (securityService != null) {
			
			// if combining user groups includes at least one "App Function" permissions,
			// default group permissions will be ignored
			List<String> userGroups = new ArrayList<String>();
			for (GrantedAuthority authority : authorities) {
				userGroups.add(authority.getAuthority());
			}
			
			// The final group names are translated. If none maps to a permission, the user is
			// treated as having no groups.
			Set<UserPermission> userPermissions = securityService.translateProviderGroupsToApplicationRoles(userGroups);
			if (userPermissions.size() == 0) {
				addDefaultAuthority = true;
			}
		}

		// return the default group authority
		if (addDefaultAuthority && defaultUserGroup != null) {
			GrantedAuthority defaultAuthority = new GrantedAuthorityImpl(defaultUserGroup);
			return defaultAuthority;
		}
		
		// no need to add default
		return null;
	}
	
	public void setServiceProperties(ServiceProperties serviceProperties) {
		this.serviceProperties = serviceProperties;
	}

	/**
	 * Configured through bean definition.
	 */
	public void setGroupAttribute(final String groupAttribute) {
		
		// Null is rejected. An empty string leaves the earlier setting untouched.
		Assert.notNull(groupAttribute, "The groupRoleAttribute must not be null.");
		
		if (groupAttribute.length() != 0) {
			// Parts are not trimmed: "memberOf, role" gives "memberOf" and " role", and the second
			// then matches no attribute.
			String [] groupAttributes = groupAttribute.split(",");
			logger.debug("groupAttributes = " + Arrays.asList(groupAttributes));
			this.groupAttributes = groupAttributes;
		}
	}

	/**
	 * Configured through bean definition.
	 */
	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}
	
	/**
	 * Configured through bean definition.
	 */
	public void setConvertToUpperCase(boolean convertToUpperCase) {
		this.convertToUpperCase = convertToUpperCase;
	}

	/**
	 * Configured through bean definition.
	 */
	public void setGroupPrefix(String groupPrefix) {
		this.groupPrefix = groupPrefix;
	}

	/**
	 * Configured through bean definition.
	 */
	public void setDefaultUserGroup(String defaultUserGroup) {
		this.defaultUserGroup = defaultUserGroup;
	}
}
