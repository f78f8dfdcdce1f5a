/*
 * A serializable bean for one user, with a getter and setter per field. toString lists every field
 * except password, so logging a user does not print it.
 */
package com.belnoren.security.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A user of the BelnoRen applications: the row of red_user, or the user found
 * by one of the user lookup services.
 */
public class BelnoRenUser implements Serializable {

	private static final long serialVersionUID = -3403245734530947641L;

	private String username;
	/**
	 * The pipeline test puts a request's first name here. An unknown user keeps it, while a user
	 * found in red_user gets the stored name instead.
	 */
	private String firstName;
	private String lastName;
	private String sisId;
	private String email;
	private String password;
	private String notes;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getSisId() {
		return sisId;
	}
	public void setSisId(String sisId) {
		this.sisId = sisId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("username", username)
			.append("firstName", firstName)
			.append("lastName", lastName)
			.append("sisId", sisId)
			.append("email", email)
			.append("notes", notes)
			.toString();
	}
}
