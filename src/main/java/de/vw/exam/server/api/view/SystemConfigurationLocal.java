/*
 * Declares loading system configurations, saving the assignments of one configuration and listing
 * implementation classes for an interface.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.sysconfig.SCAssignmentTO;
import de.vw.exam.shared.ws1.sysconfig.SCImplementationClassTO;
import de.vw.exam.shared.ws1.sysconfig.SCSystemConfigurationCTO;

import java.util.List;

/**
 * Local view of {@code modul.sc.SystemConfigurationSessionFacade}: the operations its clients call.
 */
public interface SystemConfigurationLocal {

	List<SCSystemConfigurationCTO> load(String sessionId, List<String> sysconfigId);

	/**
	 * Takes the assignments with a givenLockVersion and returns one LockedObjectTO; being an
	 * Integer, givenLockVersion can also be null.
	 */
	LockedObjectTO save(String sessionId, String id, List<SCAssignmentTO> assignments, Integer givenLockVersion);

	/**
	 * Takes one interface id and returns SCImplementationClassTO values.
	 */
	List<SCImplementationClassTO> getClassesForInterface(String sessionId, String interfaceId);
}
