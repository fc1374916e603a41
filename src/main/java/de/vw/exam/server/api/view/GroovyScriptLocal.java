/*
 * Declares script operations keyed by session id: loading GSGroovyScriptCTO values by id or all at
 * once, and saving them for LockedObjectTO results.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.groovy.GSGroovyScriptCTO;

import java.util.List;

/**
 * Local view of {@code modul.gs.GroovyScriptSessionFacade}: the operations its clients call.
 */
public interface GroovyScriptLocal {

	List<GSGroovyScriptCTO> load(String sessionId, List<String> scriptId);

	List<GSGroovyScriptCTO> loadAll(String sessionId);

	List<LockedObjectTO> save(String sessionId, List<GSGroovyScriptCTO> scripts);
}
