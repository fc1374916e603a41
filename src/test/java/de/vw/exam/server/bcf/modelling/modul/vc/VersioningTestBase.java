/*
 * Shared helpers for the version control tests, built on ServerTestBase. setUpSession stores the
 * session id and root element in static fields, and every other helper acts through that session,
 * so setUpSession must run first. Elements are made through createTO, and renames go through the
 * refactoring facade. Version control objects such as model configurations and baselines are made
 * through the model configuration facade, and result() unwraps their job results. newModelConfig
 * with a baseline ties these together: it creates an empty configuration, adds a line showing one
 * domain through the baseline, and saves it.
 */
package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.api.view.VersionControlLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Shared set-up of the version control tests: a session of the test user and elements created
 * through the facades as a client does.
 */
public abstract class VersioningTestBase extends ServerTestBase {

	/**
	 * Static and shared by all tests of a subclass; both fields are set by setUpSession and read
	 * by every helper below.
	 */
	protected static String sid;
	protected static String rootId;

	/**
	 * Logs the test user in: a system user (domain SYSTEM), who holds all functional and data
	 * rights whichever test class created the first user of the schema.
	 */
	protected static synchronized void setUpSession(String user) throws Exception {
		XmLoginSessionTO to = login(user, "SYSTEM");
		sid = to.getSessionId();
		// The root element of the first model in the login answer, used by tests that need a sub
		// tree not made by themselves.
		rootId = to.getModels().get(0).getRootElement().getId();
	}

	protected static VersionControlLocal vc() throws Exception {
		return facade(VersionControlLocal.class, "VersionControlSessionFacade");
	}

	protected static ModelConfigurationLocal mc() throws Exception {
		return facade(ModelConfigurationLocal.class, "ModelConfigurationSessionFacade");
	}

	protected static RefactoringLocal refactoring() throws Exception {
		return facade(RefactoringLocal.class, "RefactoringSessionFacade");
	}

	/** @return a new element of the kind (without further details) below the parent */
	protected static BrowserElementTO newElement(ElementKind kind, String parentId, String name) throws Exception {
		// Only packages get a package create TO; every other kind gets a plain create TO, and
		// kinds needing more detail call the overload below with their own TO.
		return newElement(kind == ElementKind.PACKAGE ? CreateMeta.FACTORY.createCreatePackageTO()
				: CreateMeta.FACTORY.createCreateElementTO(), kind, parentId, name);
	}

	/** @return the new element the create TO describes */
	protected static BrowserElementTO newElement(CreateElementTO to, ElementKind kind, String parentId, String name)
			throws Exception {
		// Always creates through the shared session, so every element counts as written by the
		// setUpSession user.
		return createTO(sid, parentId, kind, name, to);
	}

	/** publishes the sub tree with the comment */
	protected static void publish(String subTree, String comment) throws Exception {
		// Both flags are FALSE and the extra list is empty, so everything changed in the sub tree
		// is published; waiting for the job means the publish is done on return.
		awaitJob(sid, vc().publish(sid, comment, BooleanOrNull.FALSE, BooleanOrNull.FALSE, Collections.emptyList(),
				ids(subTree)));
	}

	/** @return the first result of the job */
	@SuppressWarnings("unchecked")
	protected static <T> T result(int jobId) throws Exception {
		CTOJobResultTO r = awaitJob(sid, jobId);
		// A job answers either one result or a list of results; the single one wins, otherwise the
		// first of the list is taken, and a wrong T only fails at the caller with a
		// ClassCastException.
		return (T) (r.getJobResult() != null ? r.getJobResult() : r.getJobResults().get(0));
	}

	protected static void rename(String id, String name) throws Exception {
		// Renames through the shared session; a rename by another user needs its own session, as
		// publishOnlyElementsWrittenByMeLeavesTheOthersChanges does.
		refactoring().renameElement(sid, name(name), id);
	}

	/** @return the name the session sees for the element */
	protected static String nameOf(String id) throws Exception {
		// One id is asked for, so the first browser element is the one for it.
		return modeler().getBrowserElement(sid, ids(id)).get(0).getNameText();
	}

	/** @return the names of the children the session sees */
	protected static List<String> childNames(String id) throws Exception {
		// The names come in the order the browser returns them; callers that check several names
		// sort them first.
		return modeler().getBrowserChildren(sid, null, id).stream().map(BrowserElementTO::getNameText)
				.collect(Collectors.toList());
	}

	/** @return a new model configuration */
	protected static ModelConfigBrowserTO newModelConfig(String name, String group) throws Exception {
		CreateVCModelConfigurationTO to = VersionControlMeta.FACTORY.createCreateVCModelConfigurationTO();
		to.setName(name);
		// The description is derived from the name, so callers only choose the name and group.
		to.setDescription(name + " description");
		to.setGroup(group);
		// The cast expects the job that creates a model configuration to answer its browser TO.
		return (ModelConfigBrowserTO) create(to);
	}

	/** @return the version control object the job created */
	protected static ConfigBrowserTO create(CreateVCObjectTO to) throws Exception {
		// One object per job, so result() gives the browser TO of exactly that object.
		return result(mc().createVCObjects(sid, Collections.singletonList(to)));
	}

	/** @return the baseline of the kind on the domain's branch Main */
	protected static DomainBaselineBrowserTO baseline(String domainId, VersionPickerKind kind) throws Exception {
		// Takes the branch list of the one domain asked for and selects the branch named "Main";
		// get() throws NoSuchElementException if there is none.
		String main = mc().getBranches(sid, ids(domainId)).get(0).getBranches().stream()
				.filter(b -> "Main".equals(b.getName())).findFirst().get().getId();
		// Among the baselines of Main, the first one of the wanted kind is returned.
		return mc().getBaselines(sid, ids(main), null, BooleanOrNull.FALSE).get(0).getBaselines().stream()
				.filter(b -> b.getBaselineType() == kind).findFirst().get();
	}

	/** @return a new model configuration showing the domain through the baseline */
	protected static ModelConfigBrowserTO newModelConfig(String name, String domainId, DomainBaselineBrowserTO baseline)
			throws Exception {
		// Created without a group, then loaded, so the line can be added to the stored
		// configuration.
		ModelConfigBrowserTO config = newModelConfig(name, null);
		MCModelConfigurationTO to = (MCModelConfigurationTO) mc().load(sid, config.getId()).getConfig();
		MCConfigLineTO line = VersionControlMeta.FACTORY.createMCConfigLineTO();
		// The domain must appear among those getMissingModelDomains lists for the configuration,
		// otherwise get() throws.
		line.setDomain(mc().getMissingModelDomains(sid, config.getId()).stream()
				.filter(d -> d.getId().equals(domainId)).findFirst().get());
		line.setBaseline(baseline);
		to.getLines().add(line);
		// The saved line takes effect for sessions that later select this configuration by its
		// uuid.
		mc().save(sid, to);
		return config;
	}

	protected static List<String> ids(String... ids) {
		// Arrays.asList gives a fixed-size list backed by the arguments; tests compare it with
		// answers by list equality, so order counts.
		return Arrays.asList(ids);
	}
}
