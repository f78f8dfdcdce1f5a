/*
 * Maps the three access levels to and from one-letter codes; parse reads "F" or "R" ignoring case
 * and treats anything else, including null, as NONE.
 */
package com.belnoren.security.model;

import org.apache.commons.lang.StringUtils;

public enum Access {
    FULL,
    RESTRICTED,
    NONE;
    
    /**
     * toAbbr gives "X" for NONE, which parse maps back to NONE.
     */
    public static Access parse(String accessCode) {
        if (StringUtils.equalsIgnoreCase(accessCode, "F"))
            return FULL;
        if (StringUtils.equalsIgnoreCase(accessCode, "R"))
            return RESTRICTED;
        else
            return NONE;
    }
    
    public String toAbbr() {
        switch(this) {
            case FULL: return "F";
            case RESTRICTED: return "R";
            case NONE: return "X";
            default: return null;
        }
    }
};
