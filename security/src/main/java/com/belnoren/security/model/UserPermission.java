package com.belnoren.security.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This model object should contain a set of permissions for a single user for a
 * single application function.
 * 
 * When creating a new permission, all access types default to {@link Access#NONE}.
 * 
 * Merging of this object with another one should result in a logical OR of all
 * permissions; ie: must allow access if a yes is encountered, no the next time
 * doesn't mean denied.
 * 
 * Granting create, update or delete also grants read; denying read denies all.
 */
public class UserPermission implements Serializable {
	
	private static final long serialVersionUID = 7939450367893688927L;
	private String appFunction;
	private Access canCreate = Access.NONE;
	private Access canRead = Access.NONE;
	private Access canUpdate = Access.NONE;
	private Access canDelete = Access.NONE;
	
	public UserPermission() {
	}
	public UserPermission(String appFn,Access read, Access update,
			Access create, Access delete) {
		// Order matters: create is set before read, update and delete after it. With read NONE, a
		// granted create is wiped by setCanRead, while a granted update or delete raises read
		// again. Example: read NONE with create FULL ends with all NONE.
		setAppFunction(appFn);
		setCanCreate(create);
		setCanRead(read);
		setCanUpdate(update);
		setCanDelete(delete);
	}
	
	/**
	 * String of the letters rucd, in any case (order not important)
	 * @param appFn the application function
	 * @param crud the granted actions, each given full access
	 */
	public UserPermission(String appFn, String crud) {
		setAppFunction(appFn);
		// A null crud throws NullPointerException. Letters other than r, u, c and d are ignored,
		// and an empty string grants nothing. Example: "RC" gives read and create FULL.
		crud = crud.toLowerCase();
		if (crud.indexOf('r') > -1) {
			setCanRead(Access.FULL);
		}
		if (crud.indexOf('u') > -1) {
			setCanUpdate(Access.FULL);
		}
		if (crud.indexOf('c') > -1) {
			setCanCreate(Access.FULL);
		}
		if (crud.indexOf('d') > -1) {
			setCanDelete(Access.FULL);
		}
	}
	public String getAppFunction() {
		return appFunction;
	}
	public Access getCanRead() {
		return canRead;
	}
	public Access getCanUpdate() {
		return canUpdate;
	}
	public Access getCanCreate() {
		return canCreate;
	}
	public Access getCanDelete() {
		return canDelete;
	}
	
	/**
	 * A null action throws NullPointerException from the switch.
	 */
	public Access getAccessForType(ActionType action) {
		switch(action) {
			case CREATE : return canCreate;
			case READ   : return canRead;
			case UPDATE : return canUpdate;
			case DELETE : return canDelete;
			default     : return null;
		}
	}
	
	public void setAppFunction(String appFn) {
		appFunction = appFn;
	}
	
	/**
	 * If parameter is {@link Access#NONE}, then cyclically deny all.
	 * @param access
	 */
	public void setCanRead(Access access) {
		// Cascades without recursion: the other setters only call back into setCanRead for FULL or
		// RESTRICTED.
		if (access == Access.NONE) {
			setCanCreate(Access.NONE);
			setCanUpdate(Access.NONE);
			setCanDelete(Access.NONE);
		}
		canRead = access;
	}
	/**
	 * If param is FULL or RESTRICTED and read is {@link Access#NONE}, then allow read as well.
	 * @param access
	 */
	public void setCanUpdate(Access access) {
		// Read is raised only from NONE, and to the same level: update FULL with read RESTRICTED
		// leaves read RESTRICTED. Any other value, null included, is stored as given.
		if (access == Access.FULL || access == Access.RESTRICTED) {
			if (canRead == Access.NONE) {
				setCanRead(access);
			}
		}
		canUpdate = access;
	}
	public void setCanCreate(Access access) {
		if (access == Access.FULL || access == Access.RESTRICTED) {
			if (canRead == Access.NONE) {
				setCanRead(access);
			}
		}
		canCreate = access;
	}
	public void setCanDelete(Access access) {
		if (access == Access.FULL || access == Access.RESTRICTED) {
			if (canRead == Access.NONE) {
				setCanRead(access);
			}
		}
		canDelete = access;
	}
	
	/**
	 * Merge the contents of the {@link UserPermission} given into this object.
	 * The merging follows these rules:
	 * If given is full, then this becomes full.
	 * If this is none and given is restricted, this becomes restricted.
	 * Otherwise this keeps its access.
	 * @param other
	 */
	public void merge(UserPermission other) {
		// Never lowers an access: setters are only called with FULL or RESTRICTED here, so the
		// NONE cascade never fires. appFunction is neither compared nor copied.
		if (!getCanRead().equals(other.getCanRead())) {
			if (other.getCanRead() == Access.FULL) {
				setCanRead(Access.FULL);
			} else if (other.getCanRead() == Access.RESTRICTED) {
				if (getCanRead() == Access.NONE) {
					setCanRead(Access.RESTRICTED);
				}
			}
		}
		if (!getCanCreate().equals(other.getCanCreate())) {
			if (other.getCanCreate()== Access.FULL) {
				setCanCreate(Access.FULL);
			} else if (other.getCanCreate() == Access.RESTRICTED) {
				if (getCanCreate() == Access.NONE) {
					setCanCreate(Access.RESTRICTED);
				} 
			}
		}
		
		if (!this.getCanDelete().equals(other.getCanDelete())) {
			if (other.getCanDelete() == Access.FULL) {
				this.setCanDelete(Access.FULL);
			} else if (other.getCanDelete() == Access.RESTRICTED) {
				if (getCanDelete() == Access.NONE) {
					setCanDelete(Access.RESTRICTED);
				}
			}
		}
		if (!getCanUpdate().equals(other.getCanUpdate())) {
			if (other.getCanUpdate() == Access.FULL) {
				setCanUpdate(Access.FULL);
			} else if (other.getCanUpdate() == Access.RESTRICTED) {
				if (getCanUpdate() == Access.NONE) {
					setCanUpdate(Access.RESTRICTED);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Permission[")
			.append(appFunction)
			.append(": READ: ").append(canRead)
			.append(", UPDATE: ").append(canUpdate)
			.append(", CREATE: ").append(canCreate)
			.append(", DELETE: ").append(canDelete)
			.append("]");
		return buffer.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only appFunction counts, ignoring case and access levels; a null appFunction on either
		// side means not equal.
		if (!(obj instanceof UserPermission)) {
			return false;
		} else {
			UserPermission other = (UserPermission)obj;
			if (other.getAppFunction() == null) {
				return false;
			}
			return other.getAppFunction().equalsIgnoreCase(getAppFunction());
		}
	}
	
	@Override
	public int hashCode() {
		// Upper-cased to agree with equalsIgnoreCase: "Orders" and "ORDERS" hash alike, and null
		// hashes as the empty string.
		return new HashCodeBuilder(37, 59)
		  .append(appFunction == null ? "" : appFunction.toUpperCase())
		  .toHashCode();
	}
}
