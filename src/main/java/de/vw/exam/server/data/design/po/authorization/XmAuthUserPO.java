/*
 * User subtype of the shared subject table, loaded for DISCRIMINATOR "U", adding the login domain,
 * personal data, roles and state columns. Roles and state are stored as text and converted in the
 * accessors: roles as a comma list of AuthRole values, state as the literal of an XmUserState.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.XmUserState;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.EnumSet;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/** A user: logs in with name and domain and has roles. */
@Entity
@DiscriminatorValue("U")
public class XmAuthUserPO extends XmAuthUserGroupOrCirclePO {

	private static final long serialVersionUID = 1L;

	@Column(name = "USERDOMAIN", length = 255)
	private String domain;

	@Column(name = "FORENAME", length = 255)
	private String foreName;

	@Column(name = "LASTNAME", length = 255)
	private String lastName;

	@Column(name = "EMAIL", length = 255)
	private String email;

	@Column(name = "COMPANY", length = 255)
	private String company;

	@Column(name = "DEPARTMENT", length = 255)
	private String department;

	/** The values of the roles, separated by commas. */
	@Column(name = "ROLES", length = 1000)
	private String rolesImpl;

	/** The literal of the {@link XmUserState}, NULL counts as active. */
	@Column(name = "USERSTATE", length = 1)
	private String stateImpl;

	/** @return the (upper case) domain of the user's login */
	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public String getForeName() {
		return foreName;
	}

	public void setForeName(final String foreName) {
		this.foreName = foreName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(final String department) {
		this.department = department;
	}

	/** @return a new set of the user's roles */
	public EnumSet<AuthRole> getRoles() {
		// Builds a fresh set on each call, so changing it does not change the user until setRoles
		// is called. Null and the empty string both yield an empty set, and a part that is not a
		// number makes Integer.parseInt throw NumberFormatException.
		EnumSet<AuthRole> roles = EnumSet.noneOf(AuthRole.class);
		if (rolesImpl != null && !rolesImpl.isEmpty()) {
			for (String value : rolesImpl.split(",")) {
				roles.add(AuthRole.get(Integer.parseInt(value)));
			}
		}
		return roles;
	}

	public void setRoles(final EnumSet<AuthRole> roles) {
		StringBuilder sb = new StringBuilder();
		// EnumSet iterates in declaration order, so the string is always written in that order.
		// For example, roles with values 2 and 5 give "2,5", which getRoles reads back to the same
		// set; an empty set gives the empty string.
		for (AuthRole role : roles) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(role.getValue());
		}
		this.rolesImpl = sb.toString();
	}

	public void setState(final XmUserState state) {
		this.stateImpl = state.getLiteral();
	}
}
