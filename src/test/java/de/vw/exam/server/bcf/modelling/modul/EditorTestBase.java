package de.vw.exam.server.bcf.modelling.modul;

import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.emf.ecore.EClass;

/**
 * Shared setup of the editor facade tests: a designer session (a user of the system domain, who
 * holds every functional and data right), a reader session (a later user with the default role USE
 * only and no data rights) and elements created through ModelerLocal.createElements as a client
 * does.
 */
public abstract class EditorTestBase extends ServerTestBase {

	private static String designer;
	private static String reader;
	private static String otherClient;
	private static String root;
	private static String config;

	/** @return the session of a user holding all rights */
	protected static synchronized String designer() throws Exception {
		if (designer == null) {
			SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
			designer = session.login(MODEL, "i5designer", "SYSTEM", "de_DE", UUID.randomUUID().toString(), null)
					.getSessionId();
			XmLoginSessionTO to = session.refreshSession(designer);
			root = to.getModels().get(0).getRootElement().getId();
			config = to.getModelConfig().getId();
		}
		return designer;
	}

	/** @return the session of a user with the role USE only (a user outside SYSTEM exists before) */
	protected static synchronized String reader() throws Exception {
		if (reader == null) {
			login("i5first");
			reader = login("i5reader");
		}
		return reader;
	}

	/** @return a session of the designer in another client process */
	protected static synchronized String otherClient() throws Exception {
		if (otherClient == null) {
			otherClient = facade(SessionLocal.class, "SessionSessionFacade")
					.login(MODEL, "i5designer", "SYSTEM", "de_DE", UUID.randomUUID().toString(), null).getSessionId();
		}
		return otherClient;
	}

	/** Soft-locks the elements in the designer's other client. */
	protected static void lockElsewhere(String... ids) throws Exception {
		facade(SoftlockLocal.class, "SoftlockSessionFacade").acquire(otherClient(), list(ids));
	}

	/** @return the XML id of the model's root package */
	protected static String root() throws Exception {
		designer();
		return root;
	}

	/** @return the XML id of the designer's model configuration */
	protected static String config() throws Exception {
		designer();
		return config;
	}

	protected static ModelerLocal modeler() throws Exception {
		return facade(ModelerLocal.class, "ModelerSessionFacade");
	}

	/**
	 * Creates one element as the designer.
	 *
	 * @return its XML id
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends CreateElementTO> String create(EClass createClass, ElementKind kind, String parentId,
			String name, Consumer<T> init) throws Exception {
		T to = (T) CreateMeta.FACTORY.create(createClass);
		to.setType(kind);
		to.setContainerElementId(parentId);
		to.setName(name(name));
		if (init != null) {
			init.accept(to);
		}
		List<BrowserElementTO> created = modeler().createElements(designer(), new ArrayList<>(Collections.singletonList(to)));
		return created.get(0).getId();
	}

	protected static String create(EClass createClass, ElementKind kind, String parentId, String name) throws Exception {
		return create(createClass, kind, parentId, name, null);
	}

	/** @return a new package below the root package */
	protected static String newPackage(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreatePackageTO().eClass(), ElementKind.PACKAGE, root(), name);
	}

	protected static SimpleNameTO name(String text) {
		SimpleNameTO to = TypesMeta.FACTORY.createSimpleNameTO();
		to.setDisplayText(text);
		return to;
	}

	/** @return an expression of plain text */
	protected static ExamExpressionTO expr(String text) {
		ExamExpressionTO to = TypesMeta.FACTORY.createExamExpressionTO();
		TextPlainTO plain = TypesMeta.FACTORY.createTextPlainTO();
		plain.setDisplayText(text);
		to.getFragments().add(plain);
		return to;
	}

	/** @return a one-element modifiable list */
	@SafeVarargs
	protected static <T> List<T> list(T... items) {
		List<T> result = new ArrayList<>();
		Collections.addAll(result, items);
		return result;
	}
}
