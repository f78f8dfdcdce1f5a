package com.belnoren.security.preauthenticated;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/*
 * Will check and see if there is an HTTP request to authenticate a user and then
 * build the users information from the request parameters and assign them the role(s)
 * for this application that are defined in groupToAssign.
 */
public class UrlAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {
    private static final Log logger = LogFactory.getLog(UrlAuthenticationProcessingFilter.class);
    private UserLookupServiceUtil userLookupServiceUtil;

    /**
     * With the empty default, only requests that carry their own GROUPS parameter can
     * authenticate.
     */
    private String groupToAssign = "";

    private String usernameKey = "USERNAME";

    private String firstnameKey = "FIRSTNAME";

    private String lastnameKey = "LASTNAME";

    private String emailKey = "EMAIL";

    private String sisidKey = "SISID";
    
    private String groupsKey="GROUPS";

    private String anonymousKey = "ROLE_ANONYMOUS";

    /**
     * Builds the token from request parameters alone. It returns null, with no attempt made,
     * unless SISID is non-empty and the groups string is non-empty. For example, an empty
     * groupToAssign and no GROUPS parameter always yields null.
     */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {

        request = decryptRequest(request);

        BelnoRenUser csuser = getUser(request);
        ArrayList<GrantedAuthority> authorities = null;
        String groups = getGroupsToAssign(request);

        if (csuser.getSisId() != null && !csuser.getSisId().isEmpty() && !groups.isEmpty()) {
            // Example: GROUPS=" admin ,staff" gives authorities ADMIN and STAFF. Empty tokens are
            // skipped, so ",," gives no authorities yet still proceeds. A token of only spaces
            // becomes an empty authority name.
            StringTokenizer st = new StringTokenizer(groups, ",");
            authorities = new ArrayList<GrantedAuthority>(st.countTokens());

            while (st.hasMoreTokens()) {
                String group = st.nextToken();
                authorities.add(new GrantedAuthorityImpl(StringUtils.upperCase(StringUtils.trimToEmpty(group))));
            }

            // The credentials are an empty string. The username is null when the USERNAME
            // parameter is absent.
            UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(
                    csuser.getUsername(), "", authorities);
            logger.debug("Created UsernamePasswordAuthenticationToken using username " + csuser.getUsername());

            setDetails(request, authRequest);
            logger.debug("Set request details within UsernamePasswordAuthenticationToken");

            // getSession() creates a session if none exists yet.
            request.getSession().setAttribute(SPRING_SECURITY_LAST_USERNAME_KEY, csuser.getUsername());
            logger.debug("Set username within session using key " + SPRING_SECURITY_LAST_USERNAME_KEY);

            logger.debug("Run authenticate from authentication manager using UsernamePasswordAuthenticationToken");
            // This replaces the details set just above with a second, separately built user
            // object. When there are no authorities, the details from setDetails stay in place.
            if (authorities.size() != 0) {
                authRequest.setDetails(getUser(request));
            }
            Authentication newauth = this.getAuthenticationManager().authenticate(authRequest);
            // This stores the result in the current thread's context before returning it to the
            // parent filter.
            SecurityContextHolder.getContext().setAuthentication(newauth);
            return newauth;

        } else {
            return null;
        }

    }

    private HttpServletRequest decryptRequest(HttpServletRequest request) {

        // TODO Put the decrypting of the request in here.

        return request;
    }

    /**
     * The result depends only on the URI and on the ID parameter. The session context lookup feeds
     * nothing but debug logging. getSession() here creates a session for every request that
     * reaches this check.
     */
    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {

        String uri = request.getRequestURI();
        // Example: "/app/login;jsessionid=X" becomes "/app/login". A ';' at index 0 is left in
        // place because the check is > 0.
        int pathParamIndex = uri.indexOf(';');

        if (pathParamIndex > 0) {
            // strip everything after the first semi-colon
            uri = uri.substring(0, pathParamIndex);
        }
        boolean bAuthenticated = false;
        boolean bAttemptAuthentication = false;

        SecurityContext context = (SecurityContext) request.getSession().getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        if (logger.isDebugEnabled())
            logger.debug("context is null? " + ((context == null) ? "Yes" : "No"));

        if (context != null) {
            Authentication auth = context.getAuthentication();
            if (logger.isDebugEnabled())
                logger.debug("auth is null? " + ((auth == null) ? "Yes" : "No"));
            if (logger.isDebugEnabled())
                logger.debug("Is instanceOf BelnoRenAuthentication? "
                        + ((auth instanceof BelnoRenAuthentication) ? "Yes" : "No"));
            if (auth != null) {
                if (auth instanceof BelnoRenAuthentication) {

                    if (logger.isDebugEnabled())
                        logger.debug("Already authenticated: " + (auth.isAuthenticated() ? "YES" : "NO"));

                    BelnoRenAuthentication token = (BelnoRenAuthentication) auth;
                    bAuthenticated = token.isAuthenticated();
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("bAuthenticated: " + (bAuthenticated ? "YES" : "NO"));
        }

        // This is a suffix match, so "/x/app/login" also matches context "/app" plus "/login". ID
        // only has to be present, and an empty value counts.
        bAttemptAuthentication = ((uri.endsWith(request.getContextPath() + getFilterProcessesUrl()) && (request
                .getParameter("ID") != null)));

        if (logger.isDebugEnabled())
            logger.debug("uri = " + uri);
        if (logger.isDebugEnabled())
            logger.debug("uri to check with = " + request.getContextPath() + getFilterProcessesUrl());
        if (logger.isDebugEnabled())
            logger.debug("uri.endswith = "
                    + uri.endsWith(request.getContextPath() + getFilterProcessesUrl()));
        if (logger.isDebugEnabled())
            logger.debug("Authentication attempted for the following URI ==> " + uri + " is " + bAttemptAuthentication);

        return bAttemptAuthentication;
    }

    /**
     * Fields whose parameter is absent are never set on the new user.
     */
    private BelnoRenUser getUser(HttpServletRequest request) {

        BelnoRenUser user = new BelnoRenUser();

        if (request.getParameter(sisidKey) != null)
            user.setSisId(request.getParameter(sisidKey));
        if (request.getParameter(usernameKey) != null)
            user.setUsername(request.getParameter(usernameKey));
        if (request.getParameter(firstnameKey) != null)
            user.setFirstName(request.getParameter(firstnameKey));
        if (request.getParameter(lastnameKey) != null)
            user.setLastName(request.getParameter(lastnameKey));
        if (request.getParameter(emailKey) != null)
            user.setEmail(request.getParameter(emailKey));

		if (logger.isDebugEnabled()) {
			logger.debug("User to Attempt Authentication with: " + user.toString());
			logger.debug("Group(s) to assign :" + getGroupsToAssign(request));
		}

        return user;
    }

    /** The request's GROUPS for this request only, else the configured groupToAssign. */
    private String getGroupsToAssign(HttpServletRequest request) {
        return StringUtils.defaultString(request.getParameter(groupsKey), groupToAssign);
    }

    public void setUserLookupServiceUtil(UserLookupServiceUtil userLookupServiceUtil) {
        this.userLookupServiceUtil = userLookupServiceUtil;
    }

    public UrlAuthenticationProcessingFilter() {

        if (logger.isDebugEnabled()) {
            logger.debug("*****UrlAuthenticationProcessingFilter started*****");
        }

    }

    public String getGroupToAssign() {
        return groupToAssign;
    }

    public void setGroupToAssign(String groupToAssign) {
        this.groupToAssign = groupToAssign;
    }

    public String getUsernameKey() {
        return usernameKey;
    }

    public void setUsernameKey(String usernameKey) {
        this.usernameKey = usernameKey;
    }

    public String getFirstnameKey() {
        return firstnameKey;
    }

    public void setFirstnameKey(String firstnameKey) {
        this.firstnameKey = firstnameKey;
    }

    public String getLastnameKey() {
        return lastnameKey;
    }

    public void setLastnameKey(String lastnameKey) {
        this.lastnameKey = lastnameKey;
    }

    public String getEmailKey() {
        return emailKey;
    }

    public void setEmailKey(String emailKey) {
        this.emailKey = emailKey;
    }

    public String getSisidKey() {
        return sisidKey;
    }

    public void setSisidKey(String sisidKey) {
        this.sisidKey = sisidKey;
    }

    public String getGroupsKey() {
        return groupsKey;
    }

    public void setGroupsKey(String groupsKey) {
        this.groupsKey = groupsKey;
    }

    public String getAnonymousKey() {
        return anonymousKey;
    }

    public void setAnonymousKey(String anonymousKey) {
        this.anonymousKey = anonymousKey;
    }

    public UserLookupServiceUtil getUserLookupServiceUtil() {
        return userLookupServiceUtil;
    }

}
