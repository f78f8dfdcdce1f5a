package com.belnoren.security.domain;

/** 
 *
 * An object that has a Domain associated with it.
 * 
 *
 */
public interface DomainObject
{
    /**
     * Returns the Domain for the object.
     * 
     * @return Domain
     * @see com.belnoren.security.domain.Domain
     */
    Domain getDomain();
}
