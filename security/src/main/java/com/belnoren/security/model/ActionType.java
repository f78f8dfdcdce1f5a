/*
 * Defines the four CRUD actions and two parsers: one turns a string of letters into a set of
 * actions, the other turns one letter or full name into a single action.
 */
package com.belnoren.security.model;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum ActionType {
    CREATE,
    READ,
    UPDATE,
    DELETE;
    
    /**
     * Each of c, r, u or d found anywhere adds its action, so "rud" gives READ, UPDATE and DELETE;
     * other characters are ignored, and null or blank gives an empty set.
     */
    public static Set<ActionType> parse(String crud) {
        Set<ActionType> types = new HashSet<ActionType>();
        crud = crud == null ? "" : crud.trim().toLowerCase();
        if (StringUtils.indexOf(crud, 'c') > -1) {
            types.add(CREATE);
        }
        if (StringUtils.indexOf(crud, 'r') > -1) {
            types.add(READ);
        }
        if (StringUtils.indexOf(crud, 'u') > -1) {
            types.add(UPDATE);
        }
        if (StringUtils.indexOf(crud, 'd') > -1) {
            types.add(DELETE);
        }
        return types;
    }
    
    /**
     * Returns null for null or unmatched text, so callers must check.
     */
    public static ActionType fromString(String type) {
        if (StringUtils.equalsIgnoreCase(type, "C") || StringUtils.equalsIgnoreCase(type, "CREATE"))
            return CREATE;
        if (StringUtils.equalsIgnoreCase(type, "R") || StringUtils.equalsIgnoreCase(type, "READ"))
            return READ;
        if (StringUtils.equalsIgnoreCase(type, "U") || StringUtils.equalsIgnoreCase(type, "UPDATE"))
            return UPDATE;
        if (StringUtils.equalsIgnoreCase(type, "D") || StringUtils.equalsIgnoreCase(type, "DELETE"))
            return DELETE;
        return null;
    }
}
