package com.belnoren.security.preauthenticated;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.search.GroupSearch;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.util.CollectionUtils;

/**
 * Attempts to authenticate the user by retrieving predetermined attributes
 * passed into this authentication filter from an external source. This filter
 * does not actually do the authentication, it simply retrieves the data and
 * tries to authenticate it against the data in the datasource using the core
 * spring security classes. By extending the
 * {@link UsernamePasswordAuthenticationFilter} we are able to leverage the
 * core common spring <code>Authentication</code> classes simplifying this
 * extension and reducing the code base required to provide the
 * <code>Preauthentication</code> features
 * 
 */
public class PreAuthenticatedProcessingFilter extends
		UsernamePasswordAuthenticationFilter {

	private static final Log logger = LogFactory
			.getLog(PreAuthenticatedProcessingFilter.class);

	// keys used to retrieve user info from the request attributes or headers
	private String usernameKey = "USERNAME";
	/**
	 * Each key names a request attribute or header; getUserInfoVariable decides which is read.
	 */
	private String firstnameKey = "FIRSTNAME";
	private String lastnameKey = "LASTNAME";
	private String emailKey = "EMAIL";
	private String sisidKey = "SISID";
	private String groupsKey = "GROUPS";

	private String anonymousKey = "";

	// used to look up the groups defined for the user in the database
	private UserLookupServiceUtil userLookupService;
	private boolean forceAuthentication = false;

	private String defaultTargetUrl;

	// role that is added to the granted authorities list for the
	// corresponding user in the event that no groups are found for the user.
	private String defaultUserGroup;

	// configured location of the user data in the request:
	// requestAttribute OR requestHeader; when not set, both are read
	private String dataAttributeLocation;

	// character delimiter used when parsing the groups string.
	private String groupsDelimiter = ",";

	// implementation communicates user search requests to an external source
	private GroupSearch groupSearch;

	/** Implementation of Strategy interface for use with BelnoRen handler */
	private AuthenticationSuccessHandler successHandler = new BelnoRenSavedRequestAwareAuthenticationSuccessHandler();

	/**
	 * Builds an authentication request from the user info found in the
	 * request and passes it to the authentication manager.
	 * 
	 * @param request
	 * @param response
	 * @return the authenticated result
	 * @throws AuthenticationException
	 */
	@Override
	public Authentication attemptAuthentication(HttpServletRequest request,
			HttpServletResponse response) throws AuthenticationException {

		// Each value is "" when absent or blank, never null.
		String username = getUserInfoVariable(request, usernameKey);
		String firstname = getUserInfoVariable(request, firstnameKey);
		String lastname = getUserInfoVariable(request, lastnameKey);
		String sisid = getUserInfoVariable(request, sisidKey);
		String email = getUserInfoVariable(request, emailKey);
		String requestGroups = getUserInfoVariable(request, groupsKey);

		if (logger.isDebugEnabled()) {
			logger.debug("Retrieved username [" + username + "] using key ["
					+ usernameKey + "]");
			logger.debug("Retrieved firstname [" + firstname
					+ "] using key [" + firstnameKey + "]");
			logger.debug("Retrieved lastname [" + lastname
					+ "] using key [" + lastnameKey + "]");
			logger.debug("Retrieved sisid [" + sisid + "] using key ["
					+ sisidKey + "]");
			logger.debug("Retrieved email [" + email + "] using key ["
					+ emailKey + "]");
			logger.debug("Retrieved groups [" + requestGroups + "] using key ["
					+ groupsKey + "]");
		}

		// Either identifier suffices. With only a sisid, the username stays "" and is used as such
		// below.
		if (StringUtils.isBlank(username) && StringUtils.isBlank(sisid)) {
			throw new InsufficientAuthenticationException(
					"Username && SISID fields are empty. Authentication cannot continue.");
		}

		// Authorities are built before the manager runs, so the token carries them into it.
		List<GrantedAuthority> authorities = getUserAuthorities(username,
				sisid, requestGroups);

		// The credential is empty: the identity comes from the request, so nothing downstream can
		// check a password.
		UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(
				username, "", authorities);

		logger.debug("Created UsernamePasswordAuthenticationToken using username "
				+ username);

		BelnoRenUser user = new BelnoRenUser();
		user.setUsername(username);
		user.setFirstName(firstname);
		user.setLastName(lastname);
		user.setEmail(email);
		user.setSisId(sisid);

		authRequest.setDetails(user);

		// store the last used username in the session
		request.getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", username);

		Authentication newAuth = getAuthenticationManager().authenticate(
				authRequest);
		SecurityContextHolder.getContext().setAuthentication(newAuth);
		return newAuth;
	}

	/**
	 * a helper method to handle the base scheme of retrieving the security
	 * context from the session and determining if the user has already been
	 * authenticated.
	 * 
	 * @param request
	 * @param response
	 * @return true if authentication still has to be attempted
	 */
	@Override
	protected boolean requiresAuthentication(HttpServletRequest request,
			HttpServletResponse response) {

		boolean alreadyAuthenticated = false;

		// Same key as HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY.
		SecurityContext context = (SecurityContext) request.getSession()
				.getAttribute("SPRING_SECURITY_CONTEXT");

		// Storing the thread's context puts the authentication set later in this request into the
		// session; the method then returns true.
		if (context == null) {
			logger.debug("SecurityContext is null. Adding a new one.");
			context = SecurityContextHolder.getContext();
			request.getSession().setAttribute("SPRING_SECURITY_CONTEXT",
					context);
		}
		else {

			Authentication auth = context.getAuthentication();
			// Only a BelnoRenAuthentication counts; any other authentication, anonymous ones
			// included, leads to a new attempt.
			if (auth == null
					|| !(auth instanceof BelnoRenAuthentication)) {
				logger.debug("An previous authentication does not already exist.");
			}
			else {
				if (auth instanceof BelnoRenAuthentication) {
					alreadyAuthenticated = ((BelnoRenAuthentication) auth)
							.isAuthenticated();
				}
				else {
					logger.debug("An previous authentication already exists, but it is not a BelnoRenAuthentication.");
				}
			}
		}

		// No URL is matched, so every request of a session not yet authenticated triggers an
		// attempt.
		if (alreadyAuthenticated) {
			logger.debug("User is already authenticated."
					+ " No need to re-attempt authentication.");
			return false;
		}
		logger.debug("User has not been authenticated."
				+ " Will attempt authentication and then redirect to ["
				+ request.getRequestURL() + "].");
		return true;
	}

	/**
	 * Override
	 * 
	 * @param request
	 * @param response
	 * @param authResult
	 * @throws IOException
	 * @throws ServletException
	 * @see org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter#successfulAuthentication(HttpServletRequest,
	 *      HttpServletResponse, Authentication)
	 */
	@Override
	protected void successfulAuthentication(HttpServletRequest request,
			HttpServletResponse response, Authentication authResult)
			throws IOException, ServletException {

		if (logger.isDebugEnabled()) {
			logger.debug("Authentication success. Updating SecurityContextHolder to contain: "
					+ authResult);
		}

		// Set before the event and the handler so both see the new authentication.
		SecurityContextHolder.getContext().setAuthentication(authResult);

		// Null when no publisher was injected; the event is then skipped.
		if (eventPublisher != null) {
			eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(
					authResult, this.getClass()));
		}

		successHandler.onAuthenticationSuccess(request, response, authResult);
	}

	/**
	 * This method takes the collection of groups found from differing sources
	 * and adds all groups to a single list.
	 * 
	 * @param username
	 * @param sisid
	 * @param requestGroups : A string of groups delimited by groupsDelimiter
	 *        (pre-defined character). Typically this information is being
	 *        passed into the application via the header information from a
	 *        managed source.
	 * @return the granted authorities for all groups found
	 */
	private List<GrantedAuthority> getUserAuthorities(String username,
			String sisid, String requestGroups) {

		// Sources are concatenated in the order request, database, search, and duplicates are
		// kept: ADMIN from two sources yields two ADMIN authorities.
		List<String> userGroups = new ArrayList<String>();
		List<GrantedAuthority> userAuthorities = new ArrayList<GrantedAuthority>();

		// get groups list from the request
		userGroups.addAll(getRequestGroups(requestGroups));

		// get groups list from the database
		userGroups.addAll(getDatabaseGroups(username));

		// get groups list from external source using the groupSearch
		userGroups.addAll(getGroupSearchGroups(username, sisid));

		// if after retrieving all sources for the user groups with an empty
		// collection then add the "default user group" so that at a minimum the
		// authentication has at least one authority
		if (CollectionUtils.isEmpty(userGroups)) {
			// The fallback keeps the token from having no authorities; NONE_DEFINED is used when
			// no default group is configured.
			if (StringUtils.isNotBlank(defaultUserGroup)) {
				userGroups.add(defaultUserGroup);
			}
			else {
				userGroups.add("NONE_DEFINED");
			}
		}

		logger.debug("User groups found: " + userGroups);

		// run through all groups and create GrantedAuthorityImpls
		for (String group : userGroups) {
			// Names are trimmed and upper-cased: " admin " becomes ADMIN.
			userAuthorities.add(new GrantedAuthorityImpl(StringUtils
					.upperCase(StringUtils.trimToEmpty(group))));
		}

		return userAuthorities;
	}

	/**
	 * Takes a String of groups delimited by the character defined in
	 * groupsDelimiter
	 * 
	 * @param requestGroups
	 * @return
	 */
	private List<String> getRequestGroups(String requestGroups) {

		if (StringUtils.isNotBlank(requestGroups)) {
			List<String> groups = new ArrayList<String>();
			// Every character of groupsDelimiter splits, and empty tokens are dropped: with ",;"
			// the string "a,,b;c" gives a, b and c.
			StringTokenizer st = new StringTokenizer(requestGroups,
					groupsDelimiter);
			while (st.hasMoreTokens()) {
				groups.add(st.nextToken());
			}

			return groups;
		}
		else {
			logger.debug("No user groups found in the request information.");
		}
		return Collections.emptyList();
	}

	/**
	 * Gets groups that are defined for this user in the database.
	 * 
	 * @param username
	 * @return
	 */
	private List<String> getDatabaseGroups(String username) {

		// Called even when the username is ""; a null or empty result falls through to the empty
		// list.
		List<String> groups = userLookupService.getGroupsForUser(username);
		if (!CollectionUtils.isEmpty(groups)) {
			return groups;
		}
		else {
			logger.debug("No user groups found in the security database tables.");
		}
		return Collections.emptyList();
	}

	/**
	 * Uses the interface groupSearch to get a list of user groups for the
	 * specified user
	 * 
	 * @param username
	 * @param sisid
	 * @return
	 */
	private List<String> getGroupSearchGroups(String username, String sisid) {

		if (groupSearch != null) {
			// Search results always split on commas, whatever groupsDelimiter is.
			String searchGroups = groupSearch.search(username, sisid);

			if (StringUtils.isNotBlank(searchGroups)) {
				List<String> groups = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(searchGroups, ",");
				while (st.hasMoreTokens()) {
					groups.add(st.nextToken());
				}

				return groups;
			}
		}
		logger.debug("No user groups found using the GroupSearch.");
		return Collections.emptyList();
	}

	/**
	 * gets the user information from the request data according to the
	 * specified attribute name, at the configured location. When none is
	 * configured, the request attribute is checked first, then the request
	 * header.
	 * 
	 * @param request
	 * @param variableKey
	 * @return
	 */
	private String getUserInfoVariable(HttpServletRequest request,
			String variableKey) {

		String variable = "";

		// "requestHeader" reads only headers and "requestAttribute" only attributes. Any other
		// value, null included, tries the attribute first. Blank counts as absent, and a
		// non-String attribute throws ClassCastException.
		if (!"requestHeader".equals(dataAttributeLocation)
				&& StringUtils.isNotBlank((String) request.getAttribute(variableKey))) {
			variable = (String) request.getAttribute(variableKey);
		}
		else if (!"requestAttribute".equals(dataAttributeLocation)
				&& StringUtils.isNotBlank(request.getHeader(variableKey))) {
			variable = request.getHeader(variableKey);
		}
		else {
			logger.debug("The user info attributes were not found in the "
					+ "requestAttribute or requestHeader"
					+ " Locations.");
		}

		return variable;
	}

	// ******************** Accessor Methods ********************/

	public void setUsernameKey(String usernameKey) {
		this.usernameKey = usernameKey;
	}

	public void setFirstnameKey(String firstnameKey) {
		this.firstnameKey = firstnameKey;
	}

	public void setLastnameKey(String lastnameKey) {
		this.lastnameKey = lastnameKey;
	}

	public void setEmailKey(String emailKey) {
		this.emailKey = emailKey;
	}

	public void setGroupsKey(String groupsKey) {
		this.groupsKey = groupsKey;
	}

	public void setSisidKey(String sisidKey) {
		this.sisidKey = sisidKey;
	}

	public void setDefaultTargetUrl(String defaultTargetUrl) {
		// The cast holds because successHandler is only ever assigned this type.
		this.defaultTargetUrl = defaultTargetUrl;
		((BelnoRenSavedRequestAwareAuthenticationSuccessHandler) successHandler).setDefaultTargetUrl(defaultTargetUrl);
	}

	public void setGroupSearch(GroupSearch groupSearch) {
		this.groupSearch = groupSearch;
	}

	public void setUserLookupService(UserLookupServiceUtil userLookupService) {
		this.userLookupService = userLookupService;
	}

	public void setAnonymousKey(String anonymousKey) {
		this.anonymousKey = anonymousKey;
	}

	public boolean getForceAuthentication() {
		return forceAuthentication;
	}

	public void setForceAuthentication(boolean forceAuthentication) {
		this.forceAuthentication = forceAuthentication;
	}

	public void setDefaultUserGroup(String defaultUserGroup) {
		this.defaultUserGroup = defaultUserGroup;
	}

	public void setDataAttributeLocation(String dataAttributeLocation) {
		this.dataAttributeLocation = dataAttributeLocation;
	}

	public void setGroupsDelimiter(String groupsDelimiter) {
		this.groupsDelimiter = groupsDelimiter;
	}

}
