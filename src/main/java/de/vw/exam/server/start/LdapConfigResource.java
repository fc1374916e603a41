/*
 * Bridges the container's resource mechanism to a JNDI object factory. The container hands the
 * resource properties to setProperties. create then packs each property into an address of a
 * Reference and asks NamingManager to build the object through the factory class the Reference
 * names.
 */
package de.vw.exam.server.start;

import de.vw.exam.server.bcf.modelling.modul.au.LDAPConfig;
import de.vw.exam.server.bcf.modelling.modul.au.LDAPConfigFactory;

import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * The container's resource <code>exam/ldapcfg</code> ({@link ExamServer#containerProperties()}): as an
 * application server does with a configured JNDI reference, the resource's properties become the
 * addresses of a reference to an LDAPConfig, and JNDI hands it to the reference's object factory,
 * LDAPConfigFactory.
 */
public class LdapConfigResource {

	private Properties properties;

	/**
	 * @param properties the resource's properties (the directory settings), set by the container
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the LDAPConfig of the properties
	 * @throws Exception when the object factory fails
	 */
	public Object create() throws Exception {
		Reference ref = new Reference(LDAPConfig.class.getName(), LDAPConfigFactory.class.getName(), null);
		for (String key : properties.stringPropertyNames()) {
			ref.add(new StringRefAddr(key, properties.getProperty(key)));
		}
		// setProperties must have run first; with null name, context and environment, the factory
		// sees only the reference's addresses.
		return NamingManager.getObjectInstance(ref, null, null, null);
	}
}
