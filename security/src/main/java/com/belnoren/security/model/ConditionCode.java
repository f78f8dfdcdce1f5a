/*
 * Holds a five-part key whose parts default to "*" when null, with case-insensitive equality and a
 * matching hash so it can be used as a map or set key; toString joins the parts with underscores.
 */
package com.belnoren.security.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Key made of an institution id qualifier, an institution id, a code, an rname
 * and a degree program. Missing parts default to the wildcard "*".
 * Parts are compared case-insensitively.
 */
public class ConditionCode implements Serializable {

	private static final long serialVersionUID = -5098464367053794611L;
	
	private String instIDQ = "*";
	private String instID = "*";
	private String code = "*";
	private String rname = "*";
	private String dprog = "*";
	
	/**
	 * Each null argument becomes "*", so every field is non-null afterwards, which lets hashCode
	 * call toUpperCase without a null check.
	 */
	public ConditionCode(String instIdq, String instId, String cd,
			String rname, String dprog) {

		this.instIDQ = instIdq == null ? "*" : instIdq;
		this.instID = instId == null ? "*" : instId;
		this.code = cd == null ? "*" : cd;
		this.rname = rname == null ? "*" : rname;
		this.dprog = dprog == null ? "*" : dprog;
	}

	public String getInstIDQ() {
		return instIDQ;
	}

	public String getInstID() {
		return instID;
	}

	public String getCode() {
		return code;
	}

	public String getRName() {
		return rname;
	}

	public String getDprog() {
		return dprog;
	}
	
	@Override
	public String toString() {
		return instIDQ + "_" + instID + "_" + code + "_" + rname + "_" + dprog;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConditionCode)){
			return false;
		}
		ConditionCode other = (ConditionCode)obj;
		// All five parts must match ignoring case, so ("a","b","c","d","e") equals
		// ("A","B","C","D","E"); "*" is compared as plain text and matches only another "*", not
		// any value.
		return StringUtils.equalsIgnoreCase(getInstIDQ(), other.getInstIDQ()) &&
			   StringUtils.equalsIgnoreCase(getInstID(), other.getInstID()) &&
				StringUtils.equalsIgnoreCase(getCode(), other.getCode()) &&
				StringUtils.equalsIgnoreCase(getRName(), other.getRName()) &&
				StringUtils.equalsIgnoreCase(getDprog(), other.getDprog());
	}
	
	/**
	 * The hash appends dprog before rname, unlike toString, which is harmless since equal keys
	 * still upper-case to the same values.
	 */
	@Override
	public int hashCode() {
		// upper-cased to stay consistent with the case-insensitive equals
		return new HashCodeBuilder(33, 83)
		  .append(instIDQ.toUpperCase())
		  .append(instID.toUpperCase())
		  .append(code.toUpperCase())
		  .append(dprog.toUpperCase())
		  .append(rname.toUpperCase())
		  .toHashCode();
	}
}
