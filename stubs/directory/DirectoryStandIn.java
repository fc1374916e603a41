// Stand-in for the users' directory (LDAP server) of a site: hands on to UnboundID's in-memory directory server.
package directory;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * The users' directory that the LDAP lookups (exam/ldapcfg, settings file exam-ldap.properties)
 * reach: UnboundID's in-memory directory server with the entries of an LDIF file below the base DN
 * dc=example,dc=com, listening on localhost. It takes entries of any object class and attribute, as
 * a site's directory (e.g. objectClass user, department, company, distinguishedName) does.
 */
public final class DirectoryStandIn {

	/** DN of the directory's root entry */
	public static final String BASE_DN = "dc=example,dc=com"; //$NON-NLS-1$

	private DirectoryStandIn() {
	}

	/**
	 * @param ldifFile
	 *            the directory's entries, the root entry included
	 * @param port
	 *            port on localhost
	 * @return the running directory
	 * @throws LDAPException
	 *             when the file cannot be read or the port is taken
	 */
	public static InMemoryDirectoryServer start(String ldifFile, int port) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// A null schema turns off schema checking in the in-memory server, whereas a site's
		// directory rejects entries its schema does not allow, so an LDIF that loads here can
		// still fail there.
		config.setSchema(null);
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null)); //$NON-NLS-1$
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldifFile);
		server.startListening();
		return server;
	}

	/**
	 * Runs the directory until the process is stopped.
	 *
	 * @param args the LDIF file and the port
	 * @throws Exception when the directory does not start
	 */
	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args[0], Integer.parseInt(args[1]));
		System.out.println("directory stand-in: ldap://localhost:" + server.getListenPort() + "/" + BASE_DN + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ server.countEntries() + " entries of " + args[0]); //$NON-NLS-1$
		Thread.currentThread().join();
	}
}
