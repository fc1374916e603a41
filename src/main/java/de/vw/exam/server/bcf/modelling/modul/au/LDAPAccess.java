package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.authorization.AUSearchQueryTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPAccess {
	private final static String LDAPCFG_LOOKUP_NAME = "exam/ldapcfg";

	public List<UserBrowserTO> lookupUser(final AUSearchQueryTO query, boolean useWildcards) throws NamingException {
		InitialDirContext ldapCtx = null;
		try {
			LDAPConfig cfg = getConfig();
			ldapCtx = createConnection(cfg);

			NamingEnumeration<SearchResult> result = doLookupUser(query, useWildcards, cfg, ldapCtx);

			List<UserBrowserTO> rval = new ArrayList<UserBrowserTO>();
			int count = 0;
			while (count < 500 && result.hasMoreElements()) {
				SearchResult r = result.next();
				rval.add(createUser(cfg, r, count));
				count++;
			}
			if (count >= 500 && result.hasMoreElements()) {
				result.close();
				throw new IllegalParameterException(RejectedOperation.LOOKUP_USER,
						"The Query returned too many results. Please refine your search parameters and try again");
			}

			return rval;
		} finally {
			closeConnection(ldapCtx);
		}
	}

	public AdditionalUserProps lookupUser(final String userName) throws NamingException {
		return lookupUser(Collections.singletonList(userName)).get(userName);
	}

	public Map<String, AdditionalUserProps> lookupUser(final List<String> userNames) throws NamingException {
		Map<String, AdditionalUserProps> user2PropsMap = new HashMap<String, AdditionalUserProps>();
		
		InitialDirContext ldapCtx = null;
		try {
			LDAPConfig cfg = getConfig();
			ldapCtx = createConnection(cfg);

			for(String userName : userNames) {
				AUSearchQueryTO queryTO = AuthorizationMeta.FACTORY.createAUSearchQueryTO();
				queryTO.setUseridPattern(userName);
				
				NamingEnumeration<SearchResult> results = doLookupUser(queryTO, false, cfg, ldapCtx);
				try {
					if (results.hasMoreElements()) {
						SearchResult result = results.next();
						user2PropsMap.put(userName, createUserProps(cfg, result));
					}
				} finally {
					results.close();
				}
			}		
		} finally {
			closeConnection(ldapCtx);
		}
		return user2PropsMap;
	}	
	
	private static void closeConnection(InitialDirContext ldapCtx) {
		if (ldapCtx != null) {
			try {
				ldapCtx.close();
			} catch (NamingException e) {
			}
		}
	}

	private static InitialDirContext createConnection(final LDAPConfig cfg) throws NamingException {
		Properties ldapProps = cfg.getLdapConnProps();

		InitialDirContext ldapCtx = new InitialDirContext(ldapProps);
		return ldapCtx;
	}

	protected LDAPConfig getConfig() throws NamingException {
		final InitialContext initCtx = new InitialContext();
		LDAPConfig cfg = null;
		try {
			cfg = (LDAPConfig) initCtx.lookup(LDAPCFG_LOOKUP_NAME);
		} finally {
			try {
				initCtx.close();
			} catch (NamingException e) {

			}
		}
		return cfg;
	}

	private static NamingEnumeration<SearchResult> doLookupUser(final AUSearchQueryTO query, boolean useWildcards,
			final LDAPConfig cfg, final InitialDirContext ldapCtx) throws NamingException {
		String searchFilter = createSearchfilter(cfg, query, useWildcards);
		List<String> attrs = new ArrayList<String>();
		for (String attr : cfg.getAttributeNames()) {
			if (attr != null && !attr.isEmpty()) {
				attrs.add(attr);
			}
		}
		String attrIDs[] = new String[attrs.size()];
		attrs.toArray(attrIDs);

		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setReturningAttributes(attrIDs);
		NamingEnumeration<SearchResult> result = ldapCtx.search("", searchFilter, searchControls);
		return result;
	}

	private static String createSearchfilter(final LDAPConfig cfg, final AUSearchQueryTO query, boolean useWildcards) {
		StringBuilder sb = new StringBuilder("(&");
		if (cfg.getTypefilter() != null) {
			sb.append(cfg.getTypefilter());
		}
		// userid is matched without wildcards
		String userid = query.getUseridPattern();
		sb.append(createFilterPart(cfg.getUseridName(), userid, false));

		String firstname = query.getFirstnamePattern();
		sb.append(createFilterPart(cfg.getFirstnameName(), firstname, useWildcards));

		String lastname = query.getLastnamePattern();
		sb.append(createFilterPart(cfg.getLastnameName(), lastname, useWildcards));

		String mail = query.getMailPattern();
		sb.append(createFilterPart(cfg.getMailName(), mail, useWildcards));

		String department = query.getDepartmentPattern();
		sb.append(createFilterPart(cfg.getDepartmentName(), department, useWildcards));
		sb.append(")");
		return sb.toString();
	}

	private static String createFilterPart(final String key, final String value, boolean useWildcards) {
		if (value != null && !value.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(key);
			sb.append("=");
			if (useWildcards) {
				sb.append("*");
			}
			sb.append(escapeFilterValue(value));
			if (useWildcards) {
				sb.append("*");
			}
			sb.append(")");
			return sb.toString();
		} else {
			return "";
		}
	}

	// Escapes LDAP filter special characters; '*' is left as is so it still works as wildcard.
	private static String escapeFilterValue(final String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static UserBrowserTO createUser(final LDAPConfig cfg, final SearchResult ldapResult, int id)
			throws NamingException {
		UserBrowserTO user = BrowserMeta.FACTORY.createUserBrowserTO();
		Attributes att = ldapResult.getAttributes();
		user.setCompany(getAttributeValue(att, cfg.getCompanyName()));
		user.setDepartment(getAttributeValue(att, cfg.getDepartmentName()));
		String attributeValue = getAttributeValue(att, cfg.getDomainName());
		user.setDomain(getDomainFromDCValues(attributeValue, cfg.getDomainParts()));
		user.setFirstname(getAttributeValue(att, cfg.getFirstnameName()));
		user.setLastname(getAttributeValue(att, cfg.getLastnameName()));
		user.setMail(getAttributeValue(att, cfg.getMailName()));
		user.setUserId(getAttributeValue(att, cfg.getUseridName()));
		user.setType(ElementKind.USER);
		user.setId("J" + id);
		return user;
	}

	private static String getDomainFromDCValues(String value, final List<Integer> parts) {
		if (value != null && !value.isEmpty()) {
			String[] splittedValues = value.split(",");
			List<String> exisitingDomainParts = new ArrayList<String>();
			for (String splitValue : splittedValues) {
				if (splitValue.toLowerCase().startsWith("dc=")) {
					String[] split = splitValue.split("=");
					exisitingDomainParts.add(split[1]);
				}
			}
			StringBuffer sb = new StringBuffer();

			for (Integer part : parts) {
				int partIndex = part;
				if (partIndex < exisitingDomainParts.size()) {
					if (sb.length() > 0) {
						sb.append('.');
					}
					sb.append(exisitingDomainParts.get(partIndex));
				}
			}
			String domain = sb.toString();
			return domain.isEmpty() ? value : domain;

		} else {
			return value;
		}
	}

	private static AdditionalUserProps createUserProps(final LDAPConfig cfg, final SearchResult ldapResult)
			throws NamingException {
		Attributes att = ldapResult.getAttributes();
		AdditionalUserProps user = new AdditionalUserProps();
		user.setCompany(getAttributeValue(att, cfg.getCompanyName()));
		user.setDepartment(getAttributeValue(att, cfg.getDepartmentName()));
		user.setFirstname(getAttributeValue(att, cfg.getFirstnameName()));
		user.setLastname(getAttributeValue(att, cfg.getLastnameName()));
		user.setMail(getAttributeValue(att, cfg.getMailName()));
		return user;
	}

	private static String getAttributeValue(final Attributes attributes, final String key) throws NamingException {
		if (key != null && !key.isEmpty()) {
			Attribute att = attributes.get(key);
			if (att != null) {
				Object value = att.get();
				if (value instanceof String) {
					return (String) value;
				}
			}
			return "";
		} else {
			return "";
		}
	}
}
