package com.belnoren.security.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MethodPermission implements Serializable {

	private static final long serialVersionUID = 1088654745268008251L;

	private String appFn;
	private Set<ActionType> actions = new HashSet<ActionType>();
	
	public MethodPermission() {
		
	}
	/**
	 * The actions field is already an empty set here, so setActionTypes(String) can add to it.
	 */
	public MethodPermission(String appFn, String crud) {
		setAppFunction(appFn);
		setActionTypes(crud);
	}
	
	public MethodPermission(String appFn,  Set<ActionType> actionTypes) {
		setAppFunction(appFn);
		setActionTypes(actionTypes);
	}
	
	/**
	 * For this {@link MethodPermission}, if the app function matches the one of the
	 * {@link UserPermission} given, decide if the user has access (FULL or RESTRICTED)
	 * for every CRUD action defined for this method.
	 * @param userPerm the user's permission to check
	 * @return true if the app function matches and no action is denied
	 */
	public boolean checkAccessForGivenPermission(UserPermission userPerm) {
		// App functions are compared ignoring case, and two null app functions count as a match.
		if (StringUtils.equalsIgnoreCase(userPerm.getAppFunction(),
				getAppFunction())) {
			// Only NONE denies, so RESTRICTED is enough. An empty action set grants access
			// whenever the app function matches.
			for (ActionType action : actions) {
				Access access = userPerm.getAccessForType(action);
				if (access == Access.NONE) {
					/*
					 * All parts of RCUD must be valid in order
					 * to allow access
					 */
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public String getAppFunction() {
		return appFn;
	}
	public Set<ActionType> getActionTypes() {
		return actions;
	}
	public void setAppFunction(String appFn) {
		this.appFn = appFn;	
	}
	/**
	 * This stores the given set itself, so later changes through either reference are seen by
	 * both.
	 */
	public void setActionTypes(Set<ActionType> types) {
		this.actions = types;
	}
	/**
	 * Letters are added to the current set without clearing it, so repeated calls accumulate
	 * actions.
	 */
	public void setActionTypes(String crud) {
		crud = crud == null ? "" : crud.trim().toUpperCase();
		if (StringUtils.indexOf(crud, 'C') > -1) {
			actions.add(ActionType.CREATE);
		}
		if (StringUtils.indexOf(crud, 'R') > -1) {
			actions.add(ActionType.READ);
		}
		if (StringUtils.indexOf(crud, 'U') > -1) {
			actions.add(ActionType.UPDATE);
		}
		if (StringUtils.indexOf(crud, 'D') > -1) {
			actions.add(ActionType.DELETE);
		}
	}
	
	@Override
	public String toString() {
		return appFn + ": " + actions.toString();
	}
}
