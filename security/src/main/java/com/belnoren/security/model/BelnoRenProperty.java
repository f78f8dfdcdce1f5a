/*
 * A serializable bean holding one property entry, with a getter and setter per column and a
 * toString that prints every field for logging.
 */
package com.belnoren.security.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A property set for an entity (GLOBAL, APPLICATION, GROUP or USER): a row of
 * red_property_domain_mapping, or the name and description of red_property_desc.
 */
public class BelnoRenProperty implements Serializable {

	private static final long serialVersionUID = 2364117253097424873L;

	/**
	 * An Integer rather than an int, so it may be null.
	 */
	private Integer mappingId;
	/**
	 * Null for GLOBAL entries; the pipeline test's fixture inserts its GLOBAL row with a NULL
	 * entity_id.
	 */
	private String entityId;
	private String entityType;
	/**
	 * The property name, such as THEME or PAGE_SIZE in the pipeline test.
	 */
	private String property;
	/**
	 * Held as text whatever it represents; PAGE_SIZE, for example, is stored as '50'.
	 */
	private String value;
	private String instidq;
	private String instid;
	private String instcd;
	private String description;

	public Integer getMappingId() {
		return mappingId;
	}
	public void setMappingId(Integer mappingId) {
		this.mappingId = mappingId;
	}
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("mappingId", mappingId)
			.append("entityId", entityId)
			.append("entityType", entityType)
			.append("property", property)
			.append("value", value)
			.append("instidq", instidq)
			.append("instid", instid)
			.append("instcd", instcd)
			.append("description", description)
			.toString();
	}
}
