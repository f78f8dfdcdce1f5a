/*
 * Mutable serializable bean of five string fields, filled through the constructor or setters, with
 * no validation, so nulls are kept as given.
 */
package com.belnoren.security.model;

import java.io.Serializable;

/**
 * equals and hashCode are not overridden, so two instances with the same values count as different
 * map keys.
 */
public class DProg implements Serializable {

	private static final long serialVersionUID = 5980979024477109251L;
	
	private String dprog;
	private String catlyt;
	private String instidq;
	private String instid;
	private String instcd;
	
	/**
	 * Leaves every field null, for code that fills the bean through setters.
	 */
	public DProg() {}
	public DProg(String dprog, String catlyt, String instidq, String instid,
			String instcd) {
		this.dprog = dprog;
		this.catlyt = catlyt;
		this.instidq = instidq;
		this.instid = instid;
		this.instcd = instcd;
	}
	public String getDprog() {
		return dprog;
	}
	public void setDprog(String dprog) {
		this.dprog = dprog;
	}
	public String getCatlyt() {
		return catlyt;
	}
	public void setCatlyt(String catlyt) {
		this.catlyt = catlyt;
	}
	public String getInstidq() {
		return instidq;
	}
	public void setInstidq(String instidq) {
		this.instidq = instidq;
	}
	public String getInstid() {
		return instid;
	}
	public void setInstid(String instid) {
		this.instid = instid;
	}
	public String getInstcd() {
		return instcd;
	}
	public void setInstcd(String instcd) {
		this.instcd = instcd;
	}
}
