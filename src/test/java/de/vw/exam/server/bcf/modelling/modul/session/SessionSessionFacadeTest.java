package de.vw.exam.server.bcf.modelling.modul.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SessionSessionFacadeTest extends ServerTestBase {

	@Test
	void loginThenBrowseTheModel() throws Exception {
		SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
		XmLoginSessionTO to = session.login(MODEL, "alice", "test", "de_DE", UUID.randomUUID().toString(), null);
		assertNotNull(to.getSessionId());
				String rootId = to.getModels().get(0).getRootElement().getId();

		ModelerLocal modeler = facade(ModelerLocal.class, "ModelerSessionFacade");
		List<BrowserElementTO> children = modeler.getBrowserChildren(to.getSessionId(), null, rootId);
		assertFalse(children.isEmpty());
	}
}
