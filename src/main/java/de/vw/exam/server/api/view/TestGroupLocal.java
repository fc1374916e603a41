/*
 * Declares saving, loading and reading test groups; saving returns LockedObjectTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;

import java.util.List;

/**
 * Local view of {@code modul.tg.TestGroupSessionFacade}: the operations its clients call.
 */
public interface TestGroupLocal {

	List<LockedObjectTO> save(String sessionId, List<TGTestGroupCTO> groups);

	/**
	 * Takes a list of ids but returns a single RefContextTO, unlike load, which returns a list.
	 */
	RefContextTO getTestGroup(String sessionId, List<String> testgroupIds);

	List<RefContextTO> load(String sessionId, List<String> groupId);
}
