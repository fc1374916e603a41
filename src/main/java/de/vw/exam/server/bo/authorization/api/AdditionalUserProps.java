/*
 * Carries optional user details as plain mutable properties; any field may be null and nothing is
 * validated.
 */
package de.vw.exam.server.bo.authorization.api;

import java.io.Serializable;

/**
 * The properties of a user besides name and domain, as given by the client or read from the
 * directory server.
 */
public class AdditionalUserProps implements Serializable {

	/**
	 * Fixed version of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	private String firstname;
	private String lastname;
	private String mail;
	private String department;
	private String company;

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(final String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(final String lastname) {
		this.lastname = lastname;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(final String mail) {
		this.mail = mail;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(final String department) {
		this.department = department;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	@Override
	public String toString() {
		// Null fields print as null. For example, with only the company set to X the result is
		// AdditionalUserProps(null null, null, null, X).
		return "AdditionalUserProps(" + firstname + " " + lastname + ", " + mail + ", " + department + ", " + company + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
