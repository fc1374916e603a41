/*
 * Builds one LDAP lookup configuration from a Properties object. Each recognised key is removed
 * from that object and read as an attribute name or setting, falling back to a default when the
 * key is absent. The same object, now holding only the keys left over, is kept as the connection
 * environment. The domain-parts setting is a comma list of 1-based positions, which is turned into
 * 0-based indexes. The getters expose these values to the search and mapping code.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LDAPConfig {
	public static final String COMPANY_KEY = "de.vw.exam.ldap.company";
	public static final String DEPARTMENT_KEY = "de.vw.exam.ldap.department";
	public static final String MAIL_KEY = "de.vw.exam.ldap.mail";
	public static final String LASTNAME_KEY = "de.vw.exam.ldap.lastname";
	public static final String FIRSTNAME_KEY = "de.vw.exam.ldap.firstname";
	public static final String USERID_KEY = "de.vw.exam.ldap.userid";
	public static final String DOMAIN_PARTS_KEY = "de.vw.exam.ldap.domainparts";
	public static final String DOMAIN_KEY = "de.vw.exam.ldap.domain";
	public static final String TYPEFILTER_KEY = "de.vw.exam.ldap.typefilter";

	private static final String COMPANY_DEFAULT = "";
	private static final String DEPARTMENT_DEFAULT = "department";
	private static final String MAIL_DEFAULT = "mail";
	private static final String LASTNAME_DEFAULT = "sn";
	private static final String FIRSTNAME_DEFAULT = "givenName";
	private static final String USERID_DEFAULT = "cn";
	private static final String DOMAIN_DEFAULT = "";
	/**
	 * After parsing and the 1-based to 0-based shift, this default becomes the single index 0,
	 * which selects the first dc= value.
	 */
	private static final String DOMAIN_PARTS_DEFAULT = "1";
	/**
	 * The search code puts this in front of the per-field conditions inside its "(&...)" filter; a
	 * null value leaves that slot out.
	 */
	private static final String TYPEFILTER_DEFAULT = "(objectClass=user)";

	private final String companyName, departmentName, mailName, firstnameName, lastnameName, useridName, domainName;
	private final List<Integer> domainParts;
	private final String typefilter;
	private final Properties ldapConnProps;

	public LDAPConfig(final Properties props) {
		companyName = getProp(props, COMPANY_KEY, COMPANY_DEFAULT);
		departmentName = getProp(props, DEPARTMENT_KEY, DEPARTMENT_DEFAULT);
		mailName = getProp(props, MAIL_KEY, MAIL_DEFAULT);
		firstnameName = getProp(props, FIRSTNAME_KEY, FIRSTNAME_DEFAULT);
		lastnameName = getProp(props, LASTNAME_KEY, LASTNAME_DEFAULT);
		useridName = getProp(props, USERID_KEY, USERID_DEFAULT);
		domainName = getProp(props, DOMAIN_KEY, DOMAIN_DEFAULT);
		typefilter = getProp(props, TYPEFILTER_KEY, TYPEFILTER_DEFAULT);

		domainParts = new ArrayList<Integer>();
		// Example: "2,3" gives [1, 2], and "0,x,4" gives [3]. The 0 is dropped by the positive
		// check and the x by the caught parse error. split does not trim, so " 2" also fails to
		// parse and is skipped.
		String domainPartsProp = getProp(props, DOMAIN_PARTS_KEY, DOMAIN_PARTS_DEFAULT);
		String[] splitParts = domainPartsProp.split(",");
		for (String part : splitParts) {
			try {
				int partIndex = Integer.parseInt(part);
				// Zero and negative positions are ignored, so every stored index is at least 0.
				if (partIndex > 0) {
					--partIndex;
					domainParts.add(partIndex);
				}
			} catch (NumberFormatException e) {

			}
		}
		// This is the same object the getProp calls removed keys from, so only keys that are not
		// LDAPConfig settings reach InitialDirContext.
		ldapConnProps = props;
	}

	private static String getProp(final Properties props, final String key, String defaultValue) {
		// The key is removed even when its value is not a String; such a value yields the default.
		Object value = props.remove(key);
		if (value instanceof String) {
			return (String) value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * @return the companyName
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * @return the departmentName
	 */
	public String getDepartmentName() {
		return departmentName;
	}

	/**
	 * @return the mailName
	 */
	public String getMailName() {
		return mailName;
	}

	/**
	 * @return the firstnameName
	 */
	public String getFirstnameName() {
		return firstnameName;
	}

	/**
	 * @return the lastnameName
	 */
	public String getLastnameName() {
		return lastnameName;
	}

	/**
	 * @return the useridName
	 */
	public String getUseridName() {
		return useridName;
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @return the domainParts
	 */
	public List<Integer> getDomainParts() {
		return domainParts;
	}

	/**
	 * @return the typefilter
	 */
	public String getTypefilter() {
		return typefilter;
	}

	/**
	 * @return the ldapConnProps
	 */
	public Properties getLdapConnProps() {
		return ldapConnProps;
	}

	/**
	 * The array can hold empty strings, such as the empty company and domain defaults. The search
	 * code drops null or empty names before requesting attributes.
	 */
	public String[] getAttributeNames() {
		return new String[] { companyName, departmentName, firstnameName, lastnameName, useridName, domainName,
				mailName };
	}
}
