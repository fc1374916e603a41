/*
 * Exercises the search-and-replace jobs end to end through one designer session. The elements are
 * built in a package with one implementation class, created once in setUp. Each test creates its
 * own elements there and finds them by name, text or reference. It then starts replace jobs and
 * reads the stored result back through the Python body, sequence diagram and modeler facades. The
 * static fields are shared by every helper and test, so setUp must run before any of them. Each
 * replace call returns a job number, and awaitJob turns it into a result whose entries are
 * SRStatusReplaceTO statuses.
 */
package de.vw.exam.server.bcf.modelling.modul.se;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.api.view.PythonBodyLocal;
import de.vw.exam.server.api.view.SearchLocal;
import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDArgumentValueTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDLifelineTO;
import de.vw.exam.shared.ws1.sd.SDOperationCallTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRMappedArgumentTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRReplaceNameTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchResultLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceTO;
import de.vw.exam.shared.ws1.searchreplace.SRStringSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SdField;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;
import de.vw.exam.shared.ws1.types.CTOJobResultTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the search and replace perspective, called through SearchLocal as the client does;
 * the replace jobs are fetched through JobLocal.
 */
public class SearchSessionFacadeTest extends EditorTestBase {

	/**
	 * Session of the designer user, passed first to every facade call; set once in setUp.
	 */
	static String s;
	static SearchLocal search;
	/**
	 * Id of the package created in setUp; textQuery and referenceQuery limit their scope to it,
	 * and every created element lives below it.
	 */
	static String pkg;
	/**
	 * Id of the implementation class in pkg that owns every operation made by python and is the
	 * class of every lifeline made by saveOneCall.
	 */
	static String impl;

	/** @return a Python operation of the implementation class with the body */
	static String python(String name, ExamExpressionTO body) throws Exception {
		// The customizer lambda sets the implementation type to PYTHON before the operation is
		// created, so the Python body facade can load it afterwards.
		String op = create(CreateMeta.FACTORY.createCreateOperationTO().eClass(), ElementKind.OPERATION_IMPLEMENTATION, impl, name,
				t -> ((CreateOperationTO) t).setImplementationType(ImplementationType.PYTHON));
		PythonBodyLocal pb = facade(PythonBodyLocal.class, "PythonBodySessionFacade");
		ElementVersionIdTO id = TypesMeta.FACTORY.createElementVersionIdTO();
		id.setId(op);
		// The body is set by a load, modify and save round trip on the operation's CTO; load takes
		// a list of ids and returns one CTO per id, so get(0) is this operation's.
		PBOperationCTO cto = pb.load(s, list(id)).get(0);
		cto.setBody(body);
		pb.save(s, list(cto));
		return op;
	}

	/** @return the stored Python body of the operation in database form */
	static String body(String op) throws Exception {
		ElementVersionIdTO id = TypesMeta.FACTORY.createElementVersionIdTO();
		id.setId(op);
		// The database text writes references inline as "@id@", as referenceFoundThenReplaced
		// shows with "self.@" + other + "@()\n".
		return NameUtil.getDatabaseText(facade(PythonBodyLocal.class, "PythonBodySessionFacade").load(s, list(id)).get(0)
				.getBody());
	}

	/**
	 * Case sensitivity is left at its default, which textFoundThenReplaced shows matches "needle"
	 * against "Needle" too; the limit of 100 caps the hits returned.
	 */
	static SRStringSearchQueryTO textQuery(String pattern) {
		SRStringSearchQueryTO q = SearchReplaceMeta.FACTORY.createSRStringSearchQueryTO();
		q.setStringPattern(pattern);
		q.getScope().add(pkg);
		q.setLimit(100);
		return q;
	}

	static SRReferenceSearchQueryTO referenceQuery(String id) {
		SRReferenceSearchQueryTO q = SearchReplaceMeta.FACTORY.createSRReferenceSearchQueryTO();
		q.setElementId(id);
		q.getScope().add(pkg);
		q.setLimit(100);
		return q;
	}

	/**
	 * Flattens the per-element hits into one list of locations, element by element in hit order;
	 * this is the form replaceString and replaceReference take.
	 */
	static List<SRImplLocationTO> locations(List<SRSearchResultLocationTO> hits) {
		List<SRImplLocationTO> result = new ArrayList<>();
		hits.forEach(h -> result.addAll(h.getLocation()));
		return result;
	}

	/** @return an expression of the text with a reference to the element in between */
	static ExamExpressionTO withReference(String before, String id, ElementKind kind, String after) {
		// Builds text, reference, text in that order; for example withReference("self.", target,
		// ..., "()\n") is stored as "self.@target@()\n".
		ExamExpressionTO e = expr(before);
		NameUtil.addReference(e.getFragments(), id, kind, "ref", true);
		e.getFragments().add(NameUtil.createTextPlainTO(after));
		return e;
	}

	/**
	 * Runs once before all tests; impl is created inside pkg, so pkg must exist first.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		s = designer();
		search = facade(SearchLocal.class, "SearchSessionFacade");
		pkg = newPackage("search");
		impl = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(), ElementKind.IMPLEMENTATION_CLASS,
				pkg, "Impl");
	}

	@Test
	void byCriteriaFindsTheElementsByName() throws Exception {
		String alpha = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "CritAlpha");
		String beta = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "CritBeta");
		SRSearchQueryTO q = SearchReplaceMeta.FACTORY.createSRSearchQueryTO();
		q.setNamePattern("crit*");
		q.getTypes().add(ElementKind.INTERFACE);
		q.getScope().add(pkg);
		// "crit*" without case sensitivity matches both CritAlpha and CritBeta; the ids are sorted
		// before comparing because no result order is asserted.
		assertEquals(List.of(alpha, beta), ids(search.byCriteria(s, q)).stream().sorted().collect(Collectors.toList()));
		q.setCaseSensitive(true);
		// With case sensitivity on, the lower-case "crit" prefix no longer matches either name.
		assertTrue(search.byCriteria(s, q).isEmpty());
		// Case sensitivity stays on; "Crit.*ta$" matches CritBeta but not CritAlpha, which ends in
		// "ha".
		q.setNamePattern("Crit.*ta$");
		q.setRegularExpr(true);
		assertEquals(List.of(beta), ids(search.byCriteria(s, q)));
	}

	@Test
	void reportUsageOfAnElementAndOfACircle() throws Exception {
		String base = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "UsedBase");
		String derived = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "UsingDerived",
				t -> ((CreateInterfaceTO) t).getBaseInterfaceIds().add(base));
		// derived lists base as its base interface, so derived is the only user of base.
		assertEquals(List.of(derived), ids(search.reportUsage(s, base)));
		// the circle "everyone": its member users and the elements it holds rights on
		List<String> usage = ids(search.reportUsage(s, "A1"));
		// Only containment is checked, because the circle's usage holds more than this one
		// configuration.
		assertTrue(usage.contains("I2"), usage.toString());
	}

	@Test
	void textFoundThenReplaced() throws Exception {
		// The body holds the word twice, once lower-case and once capitalised, so the
		// case-insensitive and case-sensitive searches differ.
		String op = python("texty", expr("x = 'needle'\ny = 'Needle'\n"));
		List<SRSearchResultLocationTO> hits = search.text(s, textQuery("needle"));
		assertEquals(List.of(op), hits.stream().map(h -> h.getElement().getId()).collect(Collectors.toList()));
		// Both occurrences lie in the one operation, so there is one hit carrying two locations.
		assertEquals(2, hits.get(0).getLocation().size());
		SRStringSearchQueryTO cs = textQuery("needle");
		cs.setCaseSensitive(true);
		List<SRImplLocationTO> locs = locations(search.text(s, cs));
		assertEquals(1, locs.size());

		// Only the case-sensitive location is passed, so only 'needle' is replaced and 'Needle'
		// stays, as the next assertion on the body checks.
		CTOJobResultTO result = awaitJob(s, search.replaceString(s, "needle", "thread", BooleanOrNull.TRUE, locs));
		SRStatusReplaceTO status = (SRStatusReplaceTO) result.getJobResults().get(0);
		assertEquals(Severity.INFO, status.getSeverity(), status.getMessage());
		assertEquals("x = 'thread'\ny = 'Needle'\n", body(op));
		// The case-sensitive search finds nothing afterwards, so the replace was stored and not
		// only reported.
		assertTrue(search.text(s, cs).isEmpty());
	}

	@Test
	void referenceFoundThenReplaced() throws Exception {
		String target = python("target", expr("pass\n"));
		String other = python("other", expr("pass\n"));
		// caller's body holds a reference to target, making caller the only element referring to
		// it.
		String caller = python("caller", withReference("self.", target, ElementKind.OPERATION_IMPLEMENTATION, "()\n"));
		List<SRSearchResultLocationTO> hits = search.reference(s, referenceQuery(target)).getSearchResults();
		assertEquals(List.of(caller), hits.stream().map(h -> h.getElement().getId()).collect(Collectors.toList()));

		// The empty list passes no mapped arguments; the replace swaps the reference from target
		// to other at the found locations.
		CTOJobResultTO result = awaitJob(s, search.replaceReference(s, target, other, new ArrayList<>(), locations(hits)));
		SRStatusReplaceTO status = (SRStatusReplaceTO) result.getJobResults().get(0);
		assertEquals(Severity.INFO, status.getSeverity(), status.getMessage());
		assertEquals("self.@" + other + "@()\n", body(caller));
		// The reference moved: target has no users left and other is now used by caller.
		assertTrue(search.reference(s, referenceQuery(target)).getSearchResults().isEmpty());
		assertEquals(List.of(caller), search.reference(s, referenceQuery(other)).getSearchResults().stream()
				.map(h -> h.getElement().getId()).collect(Collectors.toList()));
	}

	/** @return the sequence diagram of the flow as the editor loads it */
	static SDSequenceDiagramCTO diagram(String flow) throws Exception {
		ElementVersionIdTO id = TypesMeta.FACTORY.createElementVersionIdTO();
		id.setId(flow);
		// The load result is a wrapper; getContextResident yields the diagram CTO the editor works
		// on.
		return (SDSequenceDiagramCTO) facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade").load(s, list(id))
				.get(0).getContextResident();
	}

	/** Saves the sequence's diagram with one step, with the text, that calls the operation with the argument's value. */
	static void saveOneCall(String seq, String stepText, String operation, String argument, ExamExpressionTO argValue)
			throws Exception {
		// The lifeline, step and call take the local ids nextLocalId, +1 and +2, and nextLocalId
		// then advances by 3; with nextLocalId 5 they get "5", "6" and "7", and the next free id
		// becomes 8.
		SDSequenceDiagramCTO cto = diagram(seq);
		SDLifelineTO lifeline = SequenceDiagramMeta.FACTORY.createSDLifelineTO();
		lifeline.setLocalId(String.valueOf(cto.getNextLocalId()));
		SDClassTO cls = SequenceDiagramMeta.FACTORY.createSDClassTO();
		cls.setId(impl);
		// The lifeline's class is impl, so the call can target any operation made by python.
		lifeline.setClazz(cls);
		cto.getLifelines().add(lifeline);
		SDCallStepTO step = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
		step.setLocalId(String.valueOf(cto.getNextLocalId() + 1));
		step.setStepText(stepText);
		SDOperationCallTO call = SequenceDiagramMeta.FACTORY.createSDOperationCallTO();
		call.setLocalId(String.valueOf(cto.getNextLocalId() + 2));
		SDOperationTO op = SequenceDiagramMeta.FACTORY.createSDOperationTO();
		op.setId(operation);
		call.setOperation(op);
		// The same lifeline object is both added to the diagram and used as the call's target, so
		// the saved call points at a lifeline the diagram holds.
		call.setTargetLifeline(lifeline);
		SDArgumentValueTO value = SequenceDiagramMeta.FACTORY.createSDArgumentValueTO();
		SDArgumentTO arg = SequenceDiagramMeta.FACTORY.createSDArgumentTO();
		arg.setId(argument);
		value.setArgument(arg);
		value.setValue(argValue);
		call.getArgumentValues().add(value);
		step.setCall(call);
		// Advancing nextLocalId before saving keeps later edits of the diagram from reusing the
		// three ids just taken.
		cto.setNextLocalId(cto.getNextLocalId() + 3);
		cto.getRootStep().getContainedSteps().add(step);
		facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade").save(s, list(cto));
	}

	@Test
	void sequenceDiagramTextReplacedAndCallRedirected() throws Exception {
		String run = python("run", expr("pass\n"));
		String x = create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, run, "x");
		String alt = python("alt", expr("pass\n"));
		// alt gets its own argument; its id is not needed, because the replace below maps only x.
		create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, alt, "y");
		String seq = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, "SdSeq");
		// the sequence calls run(x = needle) in a step "press the needle"
		saveOneCall(seq, "press the needle", run, x, expr("needle"));

		SRStringSearchQueryTO q = textQuery("needle");
		// The test sequence kind is added to the query's types, and the search then finds the text
		// in the sequence diagram.
		q.getTypes().add(ElementKind.TEST_SEQUENCE);
		List<SRImplLocationTO> locs = locations(search.text(s, q));
		// The two locations are the step text and the argument value, both of which hold "needle".
		assertEquals(2, locs.size());
		// Both locations are replaced in one job, which the read-back of step text and argument
		// value confirms.
		awaitJob(s, search.replaceString(s, "needle", "pin", BooleanOrNull.FALSE, locs));
		SDCallStepTO read = (SDCallStepTO) diagram(seq).getRootStep().getContainedSteps().get(0);
		assertEquals("press the pin", read.getStepText());
		assertEquals("pin", ((SDOperationCallTO) read.getCall()).getArgumentValues().get(0).getValue().getDisplayText());

		List<SRSearchResultLocationTO> hits = search.reference(s, referenceQuery(run)).getSearchResults();
		assertEquals(List.of(seq), hits.stream().map(h -> h.getElement().getId()).collect(Collectors.toList()));
		List<SRImplLocationTO> calls = locations(hits);
		// A reference from a diagram is reported as an SD location, here on the CALL field.
		assertEquals(SdField.CALL, ((SRImplLocationSdTO) calls.get(0)).getFieldType());
		SRMappedArgumentTO mapped = SearchReplaceMeta.FACTORY.createSRMappedArgumentTO();
		mapped.setArgumentId(x);
		// The mapping carries x's id; after the call is redirected to alt, the argument value
		// "pin" is still present.
		awaitJob(s, search.replaceReference(s, run, alt, list(mapped), calls));
		SDOperationCallTO redirected = (SDOperationCallTO) ((SDCallStepTO) diagram(seq).getRootStep().getContainedSteps()
				.get(0)).getCall();
		assertEquals(alt, redirected.getOperation().getId());
		assertEquals("pin", redirected.getArgumentValues().get(0).getValue().getDisplayText());
	}

	@Test
	void callAndArgumentReferringToTheSameOperationGetDistinctLocationIds() throws Exception {
		String count = python("count", expr("pass\n"));
		// The argument value of the call below refers to count itself, so the one step refers to
		// count twice.
		String n = create(CreateMeta.FACTORY.createCreateArgumentTO().eClass(), ElementKind.ARGUMENT, count, "n");
		String seq = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, "SdSelfArg");
		// the sequence calls count(n = count())
		saveOneCall(seq, null, count, n, withReference("", count, ElementKind.OPERATION_IMPLEMENTATION, "()"));

		List<SRImplLocationTO> locs = locations(search.reference(s, referenceQuery(count)).getSearchResults());
		// The argument value location comes before the call location in the result, and the
		// assertion depends on this order.
		assertEquals(List.of(SdField.ARGUMENT_VALUE, SdField.CALL),
				locs.stream().map(l -> ((SRImplLocationSdTO) l).getFieldType()).collect(Collectors.toList()));
		// The two locations in the same step must carry different location ids.
		assertEquals(2, locs.stream().map(SRImplLocationTO::getImplLocId).distinct().count());
	}

	@Test
	void stepTextReplacedTwiceByATextHoldingTheOldOne() throws Exception {
		String seq = create(CreateMeta.FACTORY.createCreateTestSequenceTO().eClass(), ElementKind.TEST_SEQUENCE, pkg, "SdTwice");
		SDSequenceDiagramCTO cto = diagram(seq);
		SDCallStepTO step = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
		// The step gets the next free local id, and nextLocalId advances by one so that id stays
		// unique; this step has no call.
		step.setLocalId(String.valueOf(cto.getNextLocalId()));
		step.setStepText("pull the hook, then the hook");
		cto.setNextLocalId(cto.getNextLocalId() + 1);
		cto.getRootStep().getContainedSteps().add(step);
		facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade").save(s, list(cto));

		SRStringSearchQueryTO q = textQuery("hook");
		q.getTypes().add(ElementKind.TEST_SEQUENCE);
		List<SRImplLocationTO> locs = locations(search.text(s, q));
		// "hook" occurs twice in the one step text, giving two locations.
		assertEquals(2, locs.size());
		// The new text "hooks" contains the old one, so each occurrence must be replaced exactly
		// once: "hooks", not "hookss".
		awaitJob(s, search.replaceString(s, "hook", "hooks", BooleanOrNull.FALSE, locs));
		assertEquals("pull the hooks, then the hooks",
				((SDCallStepTO) diagram(seq).getRootStep().getContainedSteps().get(0)).getStepText());
	}

	@Test
	void namesReplaced() throws Exception {
		String a = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "OldNameA");
		String b = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "OldNameB");
		SRReplaceNameTO to = SearchReplaceMeta.FACTORY.createSRReplaceNameTO();
		to.getElementId().addAll(list(a, b));
		// The wildcard part is carried over: "OldNameA" under "Old*" to "New*" becomes "NewNameA".
		to.setNamePattern("Old*");
		to.setReplacePattern("New*");
		CTOJobResultTO result = awaitJob(s, search.replaceName(s, to));
		List<String> newValues = new ArrayList<>();
		// The job yields one status per element in the order the ids were given, and getNewValue
		// gives the new name.
		for (EObject o : result.getJobResults()) {
			newValues.add(((SRStatusReplaceTO) o).getNewValue());
		}
		assertEquals(List.of("NewNameA", "NewNameB"), newValues);
		// The names are read back through the modeler, so the rename was stored and not only
		// reported.
		List<BrowserElementTO> back = modeler().getBrowserElement(s, list(a, b));
		assertEquals(List.of("NewNameA", "NewNameB"),
				back.stream().map(BrowserElementTO::getNameText).collect(Collectors.toList()));
	}

	@Test
	void quickSearchOfModelConfigurationsAdminObjectsAndUnversionedObjects() throws Exception {
		String e = create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "Quick_1");
		create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, "QuickX1");
		// "_" is no wildcard of the quick search
		assertEquals(List.of(e), ids(search.quickSearchModel(s, "quick_", 10, list(ElementKind.INTERFACE))));
		// "?" stands for exactly one character, so "Quick?1" matches both Quick_1 and QuickX1;
		// adding PACKAGE brings no further match.
		assertEquals(2, search.quickSearchModel(s, "Quick?1", 10, list(ElementKind.INTERFACE, ElementKind.PACKAGE)).size());
		// Restricted to packages, no match is found, although interfaces named Quick exist.
		assertTrue(search.quickSearchModel(s, "Quick", 10, list(ElementKind.PACKAGE)).isEmpty());
		assertEquals(List.of("I2"), ids(search.quickSearchConfig(s, "defa", 10, list(ElementKind.MODEL_CONFIGURATION))));
		assertEquals(List.of("A1"), ids(search.quickSearchAdmin(s, "every", 10, list(ElementKind.USER_CIRCLE))));
		// pkg was created under the name "search", so the prefix "sear" finds it among unversioned
		// objects.
		assertEquals(List.of(pkg), ids(search.quickSearchUnversioned(s, "sear", 10, list(ElementKind.PACKAGE))));
		// wildcards only, no kinds, no limit: nothing is searched
		assertTrue(search.quickSearchModel(s, "**", 10, list(ElementKind.INTERFACE)).isEmpty());
		// A limit of 0 returns nothing even for a term that matched above.
		assertTrue(search.quickSearchAdmin(s, "every", 0, list(ElementKind.USER_CIRCLE)).isEmpty());
		// Asking the configuration search only for interfaces returns nothing, because
		// configurations are of another kind.
		assertTrue(search.quickSearchConfig(s, "defa", 10, list(ElementKind.INTERFACE)).isEmpty());
	}

	@Test
	void branchesAndBaselinesOfAModelDomain() throws Exception {
		String dom = createDomain(s, ElementKind.LIBRARY, "search branched").getId();
		// The term contains a space and still finds the domain named "search branched".
		assertEquals(List.of(dom), ids(search.quickSearchUnversioned(s, "search branch", 10, list(ElementKind.LIBRARY))));
		// Every domain can have a branch named "Main", so the limit is 100 and the results are
		// filtered by this domain's id; get() throws if none is found.
		BrowserObjectTO branch = search.quickSearchUnversioned(s, "Main", 100, list(ElementKind.BRANCH)).stream()
				.filter(b -> dom.equals(b.getDomainId())).findFirst().get();
		// the caller's configuration uses the branch of the new domain
		assertTrue(ids(search.reportUsage(s, branch.getId())).contains("I2"));
		// Baselines named "Latest" may exist for other domains too, so any match with this
		// domain's id is enough.
		assertTrue(search.quickSearchUnversioned(s, "Latest", 100, list(ElementKind.DOMAIN_BASELINE)).stream()
				.anyMatch(b -> dom.equals(b.getDomainId())));
	}

	@Test
	void faultsOfTheSearchJobs() throws Exception {
		SRSearchQueryTO bad = SearchReplaceMeta.FACTORY.createSRSearchQueryTO();
		bad.setNamePattern("(unclosed");
		bad.setRegularExpr(true);
		// An unclosed group is not a valid regular expression, and byCriteria rejects it at once
		// without a job.
		assertThrows(IllegalParameterException.class, () -> search.byCriteria(s, bad));
		// configurations are no model elements to search references of
		assertThrows(IllegalParameterException.class, () -> search.reference(s, referenceQuery("I2")));
		// replacing needs the admin perspective
		String r = reader();
		// The reader session is refused even with an empty location list.
		assertThrows(OperationNotPossibleException.class,
				() -> search.replaceString(r, "a", "b", BooleanOrNull.FALSE, new ArrayList<>()));
		// wildcards inside a plain name pattern end the job with a fault
		SRReplaceNameTO wild = SearchReplaceMeta.FACTORY.createSRReplaceNameTO();
		wild.setNamePattern("a*b");
		wild.setReplacePattern("c");
		// replaceName returns a job number at once; the fault only surfaces while awaiting the
		// job.
		int job = search.replaceName(s, wild);
		assertThrows(ServerFaultException.class, () -> awaitJob(s, job));
		// a location in an element gone meanwhile is reported as an error of that element
		String op = python("gone", expr("needle\n"));
		List<SRImplLocationTO> locs = locations(search.text(s, textQuery("needle")));
		// Whichever location comes first does not matter, because a copy of it gets another
		// element id; the copy leaves the original location unchanged.
		SRImplLocationTO foreign = EcoreUtil.copy(locs.get(0));
		foreign.setElementId("I999999");
		CTOJobResultTO result = awaitJob(s, search.replaceString(s, "needle", "x", BooleanOrNull.FALSE, list(foreign)));
		// The bad location is reported as an ERROR status of that element, not as a fault of the
		// job.
		assertEquals(Severity.ERROR, ((SRStatusReplaceTO) result.getJobResults().get(0)).getSeverity());
		// The body "needle\n" contains no "x" to begin with, so this shows the operation's body
		// was not touched.
		assertFalse(body(op).contains("x"));
	}
}
