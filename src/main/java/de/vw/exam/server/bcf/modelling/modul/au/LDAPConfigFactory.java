/*
 * A JNDI ObjectFactory that copies every address of a Reference into Properties, keyed by address
 * type. On WebSphere it replaces the encoded security credential with its decoded form. It then
 * hands the result to LDAPConfig.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.shared.common.MBeanUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class LDAPConfigFactory implements ObjectFactory {

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		Reference ref = (Reference) obj;
		Enumeration<RefAddr> addrs = ref.getAll();
		RefAddr addr = null;
		Properties props = new Properties();
		while (addrs.hasMoreElements()) {
			addr = addrs.nextElement();
			// Addresses that share a type overwrite earlier ones, so the last one wins.
			props.put(addr.getType(), addr.getContent());
		}
		if (MBeanUtil.getApplicationServerType() == MBeanUtil.ApplicationServerType.WEBSPHERE) {
			String encode = (String) props.get("java.naming.security.credentials");
			// The IBM decoder is called through reflection, so its class is needed only at runtime
			// and only on WebSphere.
			String decode = (String) Class.forName("com.ibm.websphere.crypto.PasswordUtil").getMethod("decode",
					String.class).invoke(null, encode);
			props.put("java.naming.security.credentials", decode);
		}

		LDAPConfig config = new LDAPConfig(props);
		return config;
	}
}
