package com.belnoren.security.domain;

import com.belnoren.security.authentication.BelnoRenAuthentication;
import com.belnoren.security.authentication.BelnoRenPrincipal;
import com.belnoren.security.authorization.AddOnSecurityCheck;
import com.belnoren.security.model.Access;
import com.belnoren.security.model.ActionType;
import com.belnoren.security.model.BelnoRenSecurityException;
import com.belnoren.security.model.MethodPermission;
import com.belnoren.security.model.UserPermission;
import com.belnoren.security.service.DomainService;
import com.belnoren.security.service.SecurityService;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;

/**
 * {@link com.belnoren.security.authorization.AddOnSecurityCheck} that performs security checks on 
 * and limits lists of domain objects returned from DAOs.  This AddOnSecurityCheck will allow
 * users to access all objects that they typically have access to based on their domain 
 * assignments.
 *  
 *
 */
public class DomainSecurityCheck implements AddOnSecurityCheck {
	
	/**
	 * Both services are injected through setters and must be set before either check runs.
	 */
	private DomainService domainService = null;
	private SecurityService securityService = null;
	
	/**
	 * Enforces domain security rules on domain objects provided as arguments to the
	 * pertinent service and DAO methods.  This method is called before the
	 * service or DAO method is invoked.
	 */
	public void beforeMethodCall(BelnoRenAuthentication authentication, Set<MethodPermission> methodPermissions, MethodInvocation method ) 
			throws BelnoRenSecurityException {
		
		// Domain checks apply only when at least one argument is a DomainObject; other calls pass
		// unchecked.
		boolean containsDomainObject = false;
		/* PERFORM DOMAIN PERMISSION CHECK FOR SERVICE
		 * 
		 */
		for( Object arg : method.getArguments() ){
			if( arg instanceof DomainObject ){
				containsDomainObject = true;
			}
		}
		
		if( !containsDomainObject ){
			return;
		}
		
		// Set when a user permission whose app function matches a method permission, ignoring
		// case, grants RESTRICTED access for one of that method permission's action types.
		boolean domainLimited = false;
		for( MethodPermission methodPermission : methodPermissions ){
			for( UserPermission userPermission : authentication.getUserPermissions() ){
				if( StringUtils.equalsIgnoreCase(userPermission.getAppFunction(), methodPermission.getAppFunction()) ){
					for( ActionType type : methodPermission.getActionTypes() ){
						if( userPermission.getAccessForType(type) == Access.RESTRICTED ){
							domainLimited = true;
						}
					}
				}
			}
		}
		
		if( domainLimited ){
	        BelnoRenPrincipal principal = (BelnoRenPrincipal) authentication.getPrincipal();               
	        Set<UserPermission> userPermissions = authentication.getUserPermissions();
	        
	        //user must have domain restricted access to at least one of the method permissions,
	        //otherwise no domain checking is done and we will not throw any exceptions. 
	        if( securityService.hasRestrictedPermission(methodPermissions, userPermissions) ){
		        // Reads the same "domains" key that the realm decorator names DOMAIN_PROPERTY; the
		        // value must be a List of Domain.
		        List<Domain> userDomains = (List<Domain>)principal.getProperty("domains");
				
				// Every DomainObject argument must match at least one user domain. A single
				// unmatched argument rejects the whole call, and an empty domain list rejects
				// every such call.
				for( Object parameter : method.getArguments() ){
					if( parameter instanceof DomainObject ){
						DomainObject methodDomain = (DomainObject) parameter;
						boolean matched = false;	
						for( Domain userDomain : userDomains ){
							matched = domainService.compareDomains( methodDomain.getDomain(), userDomain );
							if( matched ){
								break;
							}
						}
						if( !matched ){
							throw new BelnoRenSecurityException( "You are attempting to access an object that you do not have permission to access." );
						}
					}
				}
	        }
		}
	}

	/**
	 * Filters out domain objects that are returned from DAOs that do not fall within 
	 * the user's specified domain filters.
	 */
	public Object afterMethodCall(Set<MethodPermission> methodPermissions, Object returnedObject, BelnoRenAuthentication authentication )
			throws BelnoRenSecurityException { 
		
        if( securityService.hasRestrictedPermission(methodPermissions, authentication.getUserPermissions()) ){
		
			// Collections are filtered in place and the same instance is returned, so the returned
			// collection must support Iterator.remove. Any other value is checked as a whole and
			// may come back as null.
			if( returnedObject != null && Collection.class.isAssignableFrom( returnedObject.getClass() ) ){
				Collection<?> collection = (Collection<?>) returnedObject;
				Iterator<?> iterator = collection.iterator();
				while( iterator.hasNext() ){
					Object item = iterator.next();
					Object returned = this.checkReturnedDomainObject( item, authentication );
					if( returned == null ){
						iterator.remove();
					}
				}
			}
			else {
				returnedObject = this.checkReturnedDomainObject( returnedObject, authentication );
			}
        }
        return returnedObject;
	}
	
	/**
	 * If the returnedObject is a domain object and does not fall within any of the users
	 * specified domains, we will return null.  Otherwise, it returns the object. 
	 * 
	 * @param returnedObject
	 * @param authentication
	 * @return
	 * @throws BelnoRenSecurityException
	 */
	private Object checkReturnedDomainObject( Object returnedObject, BelnoRenAuthentication authentication )
	  	throws BelnoRenSecurityException{
	
		// Null and non-domain objects pass through unchanged; only DomainObjects are matched
		// against the user's domains.
		if( returnedObject != null && DomainObject.class.isAssignableFrom( returnedObject.getClass() ) ){
			DomainObject returnedDomain = (DomainObject) returnedObject;
			BelnoRenPrincipal principal = (BelnoRenPrincipal) authentication.getPrincipal();
			List<Domain> userDomains = (List<Domain>)principal.getProperty("domains");
			
			boolean matched = false;
			for( Domain userDomain : userDomains ){
				matched = domainService.compareDomains( returnedDomain.getDomain(), userDomain );
				if( matched ){
					return returnedObject;
				}
			}
			return null;
		}
		else {
			return returnedObject;
		}	
	}	
	
	/**
	 * Sets the DomainService used to compare domains to determine if
	 * the current user is allowed to view them or not
	 * 
	 * @param domainService
	 */
	public void setDomainService( DomainService domainService ){
		this.domainService = domainService;
	}
	
	public void setSecurityService( SecurityService securityService ){
		this.securityService = securityService;
	}
}
