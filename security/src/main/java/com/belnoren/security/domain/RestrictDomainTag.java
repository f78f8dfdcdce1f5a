/*
 * Implements a JSP tag that includes or skips its body. The decision depends on the current user's
 * access level for the given app function and action. Restricted access includes the body only if
 * the tagged object's domain matches one of the user's domains. The inverse flag swaps every
 * outcome.
 */
package com.belnoren.security.domain;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;
import com.belnoren.security.service.impl.DefaultDomainService;
import com.belnoren.security.service.impl.DefaultSecurityService;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestrictDomainTag extends TagSupport {

	/* Generated serialVersionUID */
	private static final long serialVersionUID = -1948022384749361114L;

    private Logger logger = Logger.getLogger( this.getClass() );	

    /**
     * Each tag instance starts with default service implementations; setSecurityService can
     * replace the security service, but the domain service has no setter.
     */
    private SecurityService securityService = new DefaultSecurityService();
    
	private String appFunction = "";
	private String action = "";
	private DomainObject domainObject = null; 
	private DomainService domainService = new DefaultDomainService();
	private boolean inverse = false;
	
	public int doStartTag() throws JspException {
		
		// Missing attributes count as no access, so the body is skipped, or included when inverse
		// is set.
		if( StringUtils.isBlank(appFunction) || StringUtils.isBlank(action) || domainObject == null ){
			return inverse ? Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;
		}
		
		BelnoRenAuthentication auth = securityService.getAuthentication();				
		// The first permission whose app function matches without case decides the result whenever
		// its access is NONE, FULL or RESTRICTED. Any other access value moves on to the next
		// permission.
		for( UserPermission perm : auth.getUserPermissions() ){
			if( StringUtils.equalsIgnoreCase(perm.getAppFunction(), appFunction ) ){
				// The action attribute is turned into an action type here, so its text must be a
				// value ActionType.fromString accepts.
				Access rights = perm.getAccessForType( ActionType.fromString(action) );
				if( rights == Access.NONE ){
					return inverse ? Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;
				}
				else if( rights == Access.FULL ){
					return inverse ? Tag.SKIP_BODY : Tag.EVAL_BODY_INCLUDE;
				}
				else if( rights == Access.RESTRICTED ){
					BelnoRenPrincipal principal = (BelnoRenPrincipal) auth.getPrincipal();
					// The user's domains come from the principal's "domains" property and are
					// iterated directly.
					List<Domain> userDomains = (List<Domain>)principal.getProperty("domains");
					
					boolean found = false;
					if( domainObject == null || domainObject.getDomain() == null )
						logger.info("Domain Object " + (domainObject == null ? "missing!" : "has no domain."));
					else
						logger.info("Domain Object: " + domainObject.getDomain().toString());
					
					for( Domain domain : userDomains ){
						logger.info("User Domain: " + domain.toString());
						// Stops at the first user domain that compareDomains accepts. If none
						// match, found stays false.
						found = domainService.compareDomains( domainObject.getDomain(), domain );
						if( found ){
							logger.info("MATCHED!");
							break;
						}
					}
					// Includes the body when a match occurs without inverse, or when no match
					// occurs with inverse; every other combination skips it.
					if( ( found && !inverse ) || ( !found && inverse )){
						return Tag.EVAL_BODY_INCLUDE;
					}
					else {
						return Tag.SKIP_BODY;
					}
				}
			}	
		}
		//we made it through the permissions, now, the user has access to 'None'
		return inverse ? Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;
	}
	
	
	public void setAppFunction( String appFn ){
		this.appFunction = appFn;
	}
	
	public void setAction( String action ){
		this.action = action;
	}
	
	public void setDomainObject( DomainObject obj ){
		this.domainObject = obj;
	}
	
	public void setInverse( boolean inverse ){
		this.inverse = inverse;
	}
	
	public void setSecurityService(SecurityService service){
		this.securityService = service;
	}
	
	public String getAppFunction(){
		return this.appFunction;
	}
	
	public String getAction(){
		return this.action;
	}
	
	public boolean getInverse(){
		return this.inverse;
	}

	public DomainObject getDomainObject(){
		return this.domainObject;
	}
}
