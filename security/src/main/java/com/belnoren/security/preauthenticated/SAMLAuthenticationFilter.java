package com.belnoren.security.preauthenticated;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.saml.SAMLParser;
import com.belnoren.security.search.GroupSearch;
import com.belnoren.security.service.UserLookupServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.codec.Base64;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * This class will handle single sign on. It is given 
 * a SAMLResponse from the browser. The saml response is Base64 decoded,
 * its signature is checked with the identity provider's certificate
 * and the attributes are retrieved from the part of the SAMLResponse that it signed.
 * And then the user is authenticated into the system.
 */
public class SAMLAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    /**
     * Keys into the attribute map returned by samlParser, not request attributes or headers.
     */
    private String usernameKey = "USERNAME";

    private String firstnameKey = "FIRSTNAME";

    private String lastnameKey = "LASTNAME";

    private String emailKey = "EMAIL";

    private String sisidKey = "SISID";
    
    private String groupsKey="GROUPS";

    private String anonymousKey = "";

    private String defaultUserGroup;

    private String dataAttributeLocation = "requestAttribute";

    private GroupSearch groupSearch;

    private UserLookupServiceUtil userLookupService;

    private SAMLParser samlParser;

    // certificate of the identity provider, whose signature a response must carry
    private Resource idpCertificate;

    private boolean decryptResponse = false;
    
    /**
     * When true, a user whose only authority is defaultUserGroup is refused after authenticating.
     */
    private boolean accessDeniedOnDefaultAuthorities=false;
    
/*
 * This is the workhorse method that is actually called to authenticate 
 * the response in the request. 
 */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        // Read as a request parameter, so it may come from the query string or a posted form.
        String b64SAMLResponse = request.getParameter("SAMLResponse");

        String username;
        String firstname;
        String lastname;
        String email;
        String requestGroups;
        String sisid;

        // Only an absent parameter stops here; an empty one goes on to the checks below.
        if (b64SAMLResponse == null) {
            throw new InsufficientAuthenticationException("No SAMLAssertion found in Request.");
        } else {
            logger.trace("b64SamlResponse:" + b64SAMLResponse);
            try {
                // On a decoding failure the error is logged, and the undecoded parameter goes on
                // to the checks below.
                b64SAMLResponse = getStringResponse(b64SAMLResponse);
            } catch (Exception e) {
                logger.error("Could not Decrypt Response.");
                e.printStackTrace();
            }
            // A plain substring test on this exact markup: another namespace prefix, quote style
            // or a non-empty StatusCode element fails it. It runs on the whole document before the
            // signature is checked.
            final boolean authenticationSuccess = StringUtils.contains(b64SAMLResponse,
                    "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>");
            if (!authenticationSuccess) {
                throw new AccessDeniedException("SAMLAssertion did not contain Success Code.");
            }
            // only what the identity provider signed is read
            b64SAMLResponse = getSignedResponse(b64SAMLResponse);
            if (b64SAMLResponse == null) {
                throw new AccessDeniedException("SAMLResponse was not signed by the identity provider.");
            }
        }
        // A parse failure leaves the map empty, so every value below is "" and the user becomes
        // Anonymous.
        Map<String, Object> attributes = new HashMap<String, Object>();
        try {
            attributes = parseUserAttributes(b64SAMLResponse);
        } catch (Exception e) {
            logger.error("Failed Parsing SAMLAssertion. Continuing with empty Authentication.");
        }

        username = getUserInfoVariable(attributes, usernameKey);
        firstname = getUserInfoVariable(attributes, firstnameKey);
        lastname = getUserInfoVariable(attributes, lastnameKey);
        sisid = getUserInfoVariable(attributes, sisidKey);
        email = getUserInfoVariable(attributes, emailKey);
        requestGroups = getUserInfoVariable(attributes, groupsKey);

		if (logger.isDebugEnabled()) {
			logger.debug("Retrieved username [" + username + "] using key [" + usernameKey + "]");
			logger.debug("Retrieved firstname [" + firstname + "] using key [" + firstnameKey + "]");
			logger.debug("Retrieved lastname [" + lastname + "] using key [" + lastnameKey + "]");
			logger.debug("Retrieved sisid [" + sisid + "] using key [" + sisidKey + "]");
			logger.debug("Retrieved email [" + email + "] using key [" + emailKey + "]");
			logger.debug("Retrieved groups [" + requestGroups + "] using key [" + groupsKey + "]");
		}

        // isEmpty, not isBlank: a username of spaces is kept. Otherwise authentication goes on as
        // "Anonymous", whose groups are then looked up.
        if (StringUtils.isEmpty(username)) {
            logger.error("SAMLAssertion did not contain username. Could not build user authentication, continuing with Anonymous Authentication.");
            username = "Anonymous";
        }

        List<GrantedAuthority> authorities = getUserAuthorities(username, sisid, requestGroups);

        /*
         * We have successfully parsed the user data from the Response, now we
         * can set up all the token stuff and allow the child classes
         * implementation of the authentication manager authenticate method to
         * run. Then we return that value to the calling class.
         */
        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, "",
                authorities);
        logger.debug("Created UsernamePasswordAuthenticationToken using username " + username);

        BelnoRenUser user = new BelnoRenUser();
        user.setUsername(username);
        user.setFirstName(firstname);
        user.setLastName(lastname);
        user.setEmail(email);
        user.setSisId(sisid);

        authRequest.setDetails(user);

        // SPRING_SECURITY_LAST_USERNAME_KEY is inherited. It is written before authenticating, so
        // it is set even when that fails.
        request.getSession().setAttribute(SPRING_SECURITY_LAST_USERNAME_KEY, username);

        Authentication newAuth = this.getAuthenticationManager().authenticate(authRequest);
        
    	// Checks the authorities the manager returned, not those built above. getAuthorities must
    	// return a List, or the cast throws ClassCastException.
    	if(accessDeniedOnDefaultAuthorities){
    		List<GrantedAuthority> authorites = (List)newAuth.getAuthorities();
    		if(authorites.size()==1
    			&& authorites.contains(new GrantedAuthorityImpl(defaultUserGroup))){
    			throw new AccessDeniedException("User does not have access to this application.");
    		}
    	}

		// Set only after the check above, so a refused user never reaches the context.
		SecurityContextHolder.getContext().setAuthentication(newAuth);

		return newAuth;
	}

    /*
     * Here is where the logic for determine if user authentication needs to be
     * performed. If the user has not been authenticated then we return true,
     * else we return false.
     * 
     * @see org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter#requiresAuthentication(javax.servlet
     * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {

        // Returned as is: true means authentication is still required.
        boolean authenticated = false;
        boolean alreadyAuthenticated = false;

        /* get the context from the session */
        SecurityContext context = (SecurityContext) request.getSession().getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);

        if (context == null) {
            logger.debug("SecurityContext is null. Adding a new one.");
            /* Add a new one */
            context = SecurityContextHolder.getContext();

            request.getSession().setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);

        } else {

            /*
             * see if we have an authentication object inside the context and if
             * we are one of the same.
             */
            Authentication auth = context.getAuthentication();
            // Only a BelnoRenAuthentication counts; any other authentication leads to a new
            // attempt.
            authenticated = (auth != null && auth instanceof BelnoRenAuthentication);
            if (authenticated) {
                /*
                 * An authentication may exist, but we may not have actually
                 * authenticated yet so check the flag.
                 */
                if (auth instanceof BelnoRenAuthentication) {
                    alreadyAuthenticated = ((BelnoRenAuthentication) auth).isAuthenticated();
                } else {
                    logger.debug("An previous authentication already exists, but it is not a BelnoRenAuthentication.");
                }
            } else {
                logger.debug("An previous authentication does not already exist.");
            }

        }

        // No URL is matched, so every request of a session not yet authenticated is attempted.
        if (alreadyAuthenticated) {
            logger.debug("User is already authenticated. No need to re-attempt authentication.");
            authenticated = false;
        } else {
            /*
             * The user has not been authenticated yet so we are going to save
             * his request and send him to the authentication servlet.
             */
            logger.debug("User has not been authenticated. Will attempt authentication and then redirect to ["
                    + request.getRequestURL() + "].");
            authenticated = true;

            // Saved on every such request, replacing any request saved earlier in the session.
            DefaultSavedRequest savedRequest = new DefaultSavedRequest(request, new PortResolverImpl());
            request.getSession().setAttribute("SPRING_SECURITY_SAVED_REQUEST_KEY", savedRequest);
        }

        return authenticated;
    }
    
    protected List<GrantedAuthority> getUserAuthorities(String username,String sisid,String requestGroups){
    	List<String> userGroups = new ArrayList<String>();
    	List<GrantedAuthority> userAuthorities = new ArrayList<GrantedAuthority>();

        userGroups.addAll(getRequestGroups(requestGroups));
        userGroups.addAll(getDatabaseGroups(username));
        userGroups.addAll(getGroupSearchGroups(username,sisid));
        
        if(CollectionUtils.isEmpty(userGroups)){
	        // The fallback keeps the token from having no authorities; NONE_DEFINED is used when
	        // no default group is configured.
	        if (defaultUserGroup != null && defaultUserGroup.length() > 0) {
	            userGroups.add(defaultUserGroup);
	        }
	        else{
	        	userGroups.add("NONE_DEFINED");
	        }
        }
 
        
    	logger.debug("User groups found: "+userGroups);

    	for (String group:userGroups) {
    		// Names are used as given, not trimmed or upper-cased: " admin" stays " admin".
    		userAuthorities.add(new GrantedAuthorityImpl(group));
    	}
    	return userAuthorities;
    }
    
    protected List<String> getRequestGroups(String requestGroups){
    	if(requestGroups!=null && requestGroups.length()>0){
    		List<String> groups = new ArrayList<String>();
	        // Split on commas with empty tokens dropped: "a,,b" gives a and b.
	        StringTokenizer st = new StringTokenizer(requestGroups, ",");
	        while (st.hasMoreTokens()) {
	        	groups.add(st.nextToken());
	        }
	        return groups;
    	}
    	logger.debug("No user groups found in the request information.");
    	return Collections.emptyList();
    }
    
    protected List<String> getDatabaseGroups(String username){
    	// Called even for "Anonymous"; a null or empty result falls through to the empty list.
    	List<String> groups = userLookupService.getGroupsForUser(username);
    	if(groups!=null && !CollectionUtils.isEmpty(groups)){
    		return groups;
    	}
    	logger.debug("No user groups found in the security database tables.");
    	return Collections.emptyList();
    }
    
    protected List<String> getGroupSearchGroups(String username,String sisid){
    	if(groupSearch!=null){
    		String searchGroups = groupSearch.search(username, sisid);
    		if(searchGroups!=null && searchGroups.length()>0){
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
/* 
 * Retrieves the String representation of a Base64 encoded response.
 */
	protected String getStringResponse(String samlResponse) throws UnsupportedEncodingException, DataFormatException {
		// The decoded bytes are read as UTF-8 XML text.
		byte[] decodedBase64message = Base64.decode(samlResponse.getBytes("UTF-8"));

		String decodedMessage = new String(decodedBase64message, "UTF-8");

		// At debug level the whole decoded response is logged, attribute values included.
		logger.debug("Decoded SAML Response: [" + decodedMessage + "]");

		return decodedMessage;
	}

    /*
     * Returns the part of the response that a signature made with the identity provider's
     * certificate covers, as it was signed, or null when no such signature verifies.
     * SAML signs the response or assertion that holds the signature, referring to it by its ID.
     */
    protected String getSignedResponse(String samlResponse) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS and for validating the
            // signature.
            factory.setNamespaceAware(true);
            // Xerces feature: any DOCTYPE makes parse throw, which ends in the catch below and a
            // null result.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(samlResponse)));
            // The certificate is read from idpCertificate on every call; a resource that fails to
            // load also yields null.
            PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(FileCopyUtils.copyToByteArray(idpCertificate.getInputStream()))).getPublicKey();
            // Every Signature element anywhere in the document is tried, in document order, until
            // one verifies.
            NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            for (int i = 0; i < signatures.getLength(); i++) {
                Element signed = (Element) signatures.item(i).getParentNode();
                // Without a schema the DOM does not know ID is an ID attribute. Marking it lets a
                // reference URI such as "#abc" resolve. Parents without ID are skipped.
                if (signed.hasAttribute("ID")) {
                    signed.setIdAttribute("ID", true);
                    DOMValidateContext context = new DOMValidateContext(key, signatures.item(i));
                    // Keeps the pre-digest bytes of each reference so getDigestInputStream can
                    // return them after validate.
                    context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
                    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                    // validate checks the signature value against the key and the digest of every
                    // reference.
                    if (signature.validate(context)) {
                        // Only the first reference is returned: its bytes after its transforms,
                        // such as removal of an enveloped signature.
                        Reference reference = (Reference) signature.getSignedInfo().getReferences().get(0);
                        return new String(FileCopyUtils.copyToByteArray(reference.getDigestInputStream()), "UTF-8");
                    }
                }
            }
            // No signature verified, so null is returned and the caller denies access.
            logger.error("No signature of the SAMLResponse verifies with the identity provider's certificate.");
        } catch (Exception e) {
            // Any parse, certificate or validation error also yields null.
            logger.error("Could not verify the signature of the SAMLResponse.", e);
        }
        return null;
    }

    protected Map<String, Object> parseUserAttributes(String decryptedSAMLResponse) {
        return samlParser.parseSAMLAssertion(decryptedSAMLResponse);
    }

    /**
     * A present key returns its value cast to String: a null value stays null and a non-String
     * throws ClassCastException. Only a missing key gives "".
     */
    protected String getUserInfoVariable(Map<String, Object> attributes, String variableKey) {
        String variable = "";

        if (attributes.containsKey(variableKey)) {
            return (String) attributes.get(variableKey);
        }
        return variable;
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

    public String getDefaultUserGroup() {
        return defaultUserGroup;
    }

    public void setDefaultUserGroup(String defaultUserGroup) {
        this.defaultUserGroup = defaultUserGroup;
    }

    public String getDataAttributeLocation() {
        return dataAttributeLocation;
    }

    public void setDataAttributeLocation(String dataAttributeLocation) {
        this.dataAttributeLocation = dataAttributeLocation;
    }

    public GroupSearch getGroupSearch() {
        return groupSearch;
    }

    public void setGroupSearch(GroupSearch groupSearch) {
        this.groupSearch = groupSearch;
    }

    public UserLookupServiceUtil getUserLookupService() {
        return userLookupService;
    }

    public void setUserLookupService(UserLookupServiceUtil userLookupService) {
        this.userLookupService = userLookupService;
    }

    public SAMLParser getSamlParser() {
        return samlParser;
    }

    public void setSamlParser(SAMLParser samlParser) {
        this.samlParser = samlParser;
    }

    public Resource getIdpCertificate() {
        return idpCertificate;
    }

    public void setIdpCertificate(Resource idpCertificate) {
        this.idpCertificate = idpCertificate;
    }

    public boolean isDecryptResponse() {
        return decryptResponse;
    }

    public void setDecryptResponse(boolean decryptResponse) {
        this.decryptResponse = decryptResponse;
    }

	/**
	 * @return the accessDeniedOnDefaultAuthorities
	 */
	public boolean isAccessDeniedOnDefaultAuthorities() {
		return accessDeniedOnDefaultAuthorities;
	}
	/**
	 * @param accessDeniedOnDefaultAuthorities the accessDeniedOnDefaultAuthorities to set
	 */
	public void setAccessDeniedOnDefaultAuthorities(
			boolean accessDeniedOnDefaultAuthorities) {
		this.accessDeniedOnDefaultAuthorities = accessDeniedOnDefaultAuthorities;
	}
	
	
	
	
}
