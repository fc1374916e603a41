/*
 * The first test starts the container through ServerTestBase and looks up the LDAPConfig bound
 * under "exam/ldapcfg", checking its company name and the provider URL built from the test
 * directory's port. The second points the models file property at a temporary folder and checks
 * that ExamModelSettings reads exam-ldap.properties from that same folder.
 */
package de.vw.exam.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.modul.au.LDAPConfig;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory settings of the container that the start creates (LDAP on).
 */
class ExamServerTest extends ServerTestBase {

	@Test
	void theContainerBindsTheDirectorySettingsThroughLDAPConfigFactory() throws Exception {
		// Skipped, not failed, unless the JVM enables LDAP.
		assumeTrue(ExamServerSharedConstants.USE_LDAP, "the test JVM runs without -Dexam.useLdap=true");
		// The configuration is bound by the container start, so the lookup must follow this call.
		container();
		LDAPConfig config = (LDAPConfig) new InitialContext().lookup("exam/ldapcfg");
		assertEquals("company", config.getCompanyName());
		// The URL uses the port the base class's test directory listens on.
		assertEquals("ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com",
				config.getLdapConnProps().get(Context.PROVIDER_URL));
		// The company key is read into the company name and is not passed on among the connection
		// properties.
		assertNull(config.getLdapConnProps().get(LDAPConfig.COMPANY_KEY));
	}

	@Test
	void theDirectorySettingsAreTheFileBesideTheModelsFile(@TempDir Path dir) throws Exception {
		// The file holds only the company key, with value "o".
		Files.writeString(dir.resolve("exam-ldap.properties"), LDAPConfig.COMPANY_KEY + "=o\n");
		// Saves the previous value so the finally block can restore it, or clear it when none was
		// set, leaving other tests unaffected.
		String models = System.getProperty(ExamModelSettings.FILE_PROPERTY);
		// The models file itself is never written; only its folder is used to find the LDAP file.
		System.setProperty(ExamModelSettings.FILE_PROPERTY, dir.resolve("exam-models.properties").toString());
		try {
			assertEquals("o", ExamModelSettings.getLdapSettings().getProperty(LDAPConfig.COMPANY_KEY));
		} finally {
			if (models == null) {
				System.clearProperty(ExamModelSettings.FILE_PROPERTY);
			} else {
				System.setProperty(ExamModelSettings.FILE_PROPERTY, models);
			}
		}
	}
}
