package com.belnoren.security.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads the values of one named attribute out of an LDAP search result row.
 */
public class LdapAttributesUtil {
	
	private static final Logger logger = Logger.getLogger(LdapAttributesUtil.class);
	
	/**
	 * Given the set of LDAP Attributes, fetch the values (if they exist) and
	 * return all for a single attribute name.
	 * @param attributes {@link Attributes} the row retrieved from the LDAP query
	 * @param attributeName {@link String} the attribute name we're looking to extract
	 * @param logAllAttributes {@link boolean} used to log all attributes returned from query
	 * @return {@link List} of {@link String} values for the attribute given but
	 *         an empty list if attribute not found.
	 */
	public static List<String> getAttributeValues(Attributes attributes, String attributeName, boolean logAllAttributes) {
		List<String> values = new ArrayList<String>();
		try {
			// Every attribute is walked, not looked up by name, so the name match can ignore case
			// and the others can be logged.
			NamingEnumeration attrs = attributes.getAll();
			while (attrs.hasMore()) {
				Attribute returnedAttribute = (Attribute) attrs.next();
				String attrId = returnedAttribute.getID();
				NamingEnumeration attributeValues = returnedAttribute.getAll();
				// A multi-valued attribute adds one list entry per value, in the order the
				// enumeration returns them.
				while (attributeValues.hasMore()) {
					Object value = attributeValues.next();
					// A null attributeName matches no attribute, which gives an empty list.
					if (StringUtils.equalsIgnoreCase(attrId, attributeName)) {
						// The matching attribute is always logged at debug level; logAllAttributes
						// only adds logging for the other attributes.
						logger.debug("Attribute[" + attrId + "] = " + value.toString());
						values.add(value.toString());
					} else {
						if (logAllAttributes) {
							logger.debug("Attribute[" + attrId + "] = " + value.toString());
						}
					}
				}
			}
		} catch (NamingException e) {
			//ignore this, no big deal if return set empty
		}
		// A NamingException ends the walk early, so this may hold only the values read before it.
		return values;
	}
}
