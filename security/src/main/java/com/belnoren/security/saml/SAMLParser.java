/*
 * Contract for turning a SAML assertion string into a map of named values.
 */
package com.belnoren.security.saml;

import java.util.Map;

public interface SAMLParser {
        Map<String, Object> parseSAMLAssertion(String samlAssertion);

    }
