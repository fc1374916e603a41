/*
 * Tests the refactoring facade: rename, delete, move, copy, and conversions of classes,
 * operations, test flows and domains. It reuses the sessions, facade, root, domain and helpers
 * statically imported from ModelerSessionFacadeTest, whose setUp runs first. Each test builds its
 * own package under a distinct name, runs the refactoring either directly or as a job waited for
 * with awaitJob, and reads the outcome back through the modeler facade or by SQL. Error tests
 * check both the exception type and that the model is unchanged afterwards.
 */
package de.vw.exam.server.bcf.modelling.modul.refactoring;

import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.admin;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.count;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.domain;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.cto;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.modeler;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.names;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.pkg;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.reader;
import static de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.modeler.ModelerSessionFacadeTest;
import de.vw.exam.server.common.exception.ParentKindMismatchException;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.OperationTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;
import de.vw.exam.shared.ws1.sd.SDLifelineTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.types.ConvertClassImpactTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.PlaceholderNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RefactoringSessionFacadeTest extends ServerTestBase {

	/**
	 * Set once in setUp, after the modeler fixture exists.
	 */
	static RefactoringLocal refactoring;

	@BeforeAll
	static void setUp() throws Exception {
		// Runs the modeler test's setup first, since every test here uses the sessions, facade and
		// elements imported from that class.
		ModelerSessionFacadeTest.setUp();
		refactoring = facade(RefactoringLocal.class, "RefactoringSessionFacade");
	}

	/**
	 * Creates an interface under the given parent and returns its id.
	 */
	static String iface(String parent, String name) {
		return ModelerSessionFacadeTest.create(cto("Interface", ElementKind.INTERFACE, parent, name)).getId();
	}

	@Test
	void renameElement() {
		String p = pkg("Rename");
		String i = iface(p, "Old");
		// The returned name's display text already carries the new name; the browser lookup
		// confirms it was stored.
		assertEquals("New", refactoring.renameElement(admin, name("New"), i).getDisplayText());
		assertEquals(List.of("New"), names(modeler.getBrowserElement(admin, List.of(i))));
	}

	@Test
	void renameToANameReferringAPlaceholder() throws Exception {
		String p = pkg("RenamePh");
		String ph = ModelerSessionFacadeTest.create(cto("Placeholder", ElementKind.PLACEHOLDER, p, "Bus")).getId();
		String i = iface(p, "Plain");
		PlaceholderNameTO n = TypesMeta.FACTORY.createPlaceholderNameTO();
		// The name is built from a plain fragment "If@" followed by a reference to the
		// placeholder.
		n.getFragments().add(NameUtil.createTextPlainTO("If@"));
		n.getFragments().add(NameUtil.createReference(ph, ElementKind.PLACEHOLDER, "Bus", true));
		refactoring.renameElement(admin, n, i);
		// The stored name embeds the placeholder's id after the plain text, while the display text
		// shows the placeholder's name "Bus".
		assertEquals("If@@@" + ph + "@", value("select THENAME from XMELMTVERSION where ELEMENTID = ?", IdUtil.asPO(i)));
		assertEquals("If@Bus", modeler.getBrowserElement(admin, List.of(i)).get(0).getName().getDisplayText());
	}

	@Test
	void deleteElementsAsJob() throws Exception {
		String p = pkg("Delete");
		String i = iface(p, "Gone");
		iface(p, "Stays");
		// Deletion runs as a job; awaitJob blocks until it finishes, so the checks below see its
		// result.
		awaitJob(admin, refactoring.deleteElements(admin, List.of(i)));
		assertEquals(List.of("Stays"), names(modeler.getBrowserChildren(admin, null, p)));
		assertTrue(modeler.findById(admin, List.of(i)).isEmpty());
	}

	@Test
	void moveElementsToAsJob() throws Exception {
		String from = pkg("MoveFrom");
		String to = pkg("MoveTo");
		String i = iface(from, "Moved");
		// A same-named interface already sits in the target, so the moved one becomes "Moved_1".
		iface(to, "Moved");
		awaitJob(admin, refactoring.moveElementsTo(admin, to, List.of(i)));
		assertTrue(modeler.getBrowserChildren(admin, null, from).isEmpty());
		assertEquals(List.of("Moved", "Moved_1"), names(modeler.getBrowserChildren(admin, null, to)));
		assertEquals(List.of("MoveTo"), names(modeler.getParent(admin, List.of(i))));
	}

	@Test
	void moveElementsWithUuidToAnotherDomainAsJob() throws Exception {
		String target = createDomain(admin, ElementKind.TEST_LOGIC, "RefactorMoveTarget").getId();
		BrowserElementTO i = ModelerSessionFacadeTest.create(cto("Interface", ElementKind.INTERFACE, pkg("MoveUuid"), "Wanderer"));
		// A move across domains keeps the UUID, so the moved element is looked up by UUID rather
		// than by its old id.
		awaitJob(admin, refactoring.moveElementsWithUUIDTo(admin, target, List.of(i.getId())));
		BrowserElementTO moved = modeler.findByUuid(admin, List.of(i.getUuid())).get(0);
		assertEquals(target, moved.getDomainId());
		// The full name starts with the target domain's name, which confirms the new parent.
		assertEquals("RefactorMoveTarget.Wanderer", modeler.getFullname(admin, List.of(moved.getId())).get(0).getDisplayText());
	}

	@Test
	void copyElementsToAsJob() throws Exception {
		String p = pkg("Copy");
		String i = iface(p, "Orig");
		// The attribute checks that copying includes the element's children.
		ModelerSessionFacadeTest.create(cto("Attribute", ElementKind.ATTRIBUTE, i, "attr"));
		awaitJob(admin, refactoring.copyElementsTo(admin, p, List.of(i)));
		List<BrowserElementTO> children = modeler.getBrowserChildren(admin, null, p);
		// The copy gets the "_1" suffix and its own UUID, while the original keeps its name.
		assertEquals(List.of("Orig", "Orig_1"), names(children));
		String copy = children.get(1).getId();
		assertNotEquals(children.get(0).getUuid(), children.get(1).getUuid());
		assertEquals(List.of("attr"), names(modeler.getBrowserChildren(admin, List.of(ElementKind.ATTRIBUTE), copy)));
	}

	@Test
	void convertOperationImplType() {
		String cls = ModelerSessionFacadeTest.create(cto("ImplementationClass", ElementKind.IMPLEMENTATION_CLASS, pkg("ConvOp"), "Cls")).getId();
		CreateOperationTO op = cto("Operation", ElementKind.OPERATION_IMPLEMENTATION, cls, "run");
		op.setImplementationType(ImplementationType.PYTHON);
		String id = ModelerSessionFacadeTest.create(op).getId();
		// The returned operation and a fresh read both report SD, so the change is stored and not
		// only reflected in the result.
		List<ModelElementTO> result = refactoring.convertOperationImplType(admin, List.of(id), ImplementationType.SD);
		assertEquals(ImplementationType.SD, ((OperationTO) result.get(0)).getImplementationType());
		OperationTO read = (OperationTO) modeler.getBrowserChildren(admin, List.of(ElementKind.OPERATION_IMPLEMENTATION), cls).get(0);
		assertEquals(ImplementationType.SD, read.getImplementationType());
	}

	@Test
	void convertTestFlowType() {
		CreateTestSequenceTO seq = cto("TestSequence", ElementKind.TEST_SEQUENCE, pkg("ConvFlow"), "Flow");
		String id = ModelerSessionFacadeTest.create(seq).getId();
		// The element keeps its id while its kind changes from test sequence to test activity.
		List<ModelElementTO> result = refactoring.convertTestFlowType(admin, ElementKind.TEST_ACTIVITY, ImplementationDiagramType.AD, List.of(id));
		assertEquals(ElementKind.TEST_ACTIVITY, result.get(0).getType());
		assertEquals(ElementKind.TEST_ACTIVITY, modeler.getBrowserElement(admin, List.of(id)).get(0).getType());
	}

	@Test
	void convertClassWithItsImpact() {
		String p = pkg("ConvCls");
		String base = iface(p, "Base");
		String i = iface(p, "Cls");
		ModelerSessionFacadeTest.create(cto("Operation", ElementKind.OPERATION_DECLARATION, i, "op"));
		// This inheritance relation is the one relation counted in the impact below.
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, i, List.of(base));
		ConvertClassImpactTO impact = refactoring.calculateConvertClassImpact(admin, ElementKind.IMPLEMENTATION_CLASS, i);
		assertEquals(0, impact.getNumUsedInSysConfig());
		assertEquals(1, impact.getNumRelations());
		assertEquals(ElementKind.IMPLEMENTATION_CLASS, refactoring.convertClass(admin, ElementKind.IMPLEMENTATION_CLASS, i).getType());
		// After conversion the interface's operation declaration has become an operation
		// implementation, and no declaration remains.
		assertEquals(List.of(ElementKind.OPERATION_IMPLEMENTATION),
				modeler.getBrowserChildren(admin, List.of(ElementKind.OPERATION_IMPLEMENTATION, ElementKind.OPERATION_DECLARATION), i)
						.stream().map(BrowserElementTO::getType).toList());
		// The impact is computed on the already converted class.
		assertEquals(0, refactoring.calculateConvertClassImpact(admin, ElementKind.INTERFACE, i).getNumRelations());
	}

	@Test
	void convertDomain() throws Exception {
		String d = createDomain(admin, ElementKind.TEST_LOGIC, "RefactorConvDomain").getId();
		assertEquals(ElementKind.LIBRARY, refactoring.convertDomain(admin, ElementKind.LIBRARY, d).getType());
		assertEquals(ElementKind.LIBRARY, modeler.getBrowserElement(admin, List.of(d)).get(0).getType());
	}

	@Test
	void convertPackageToDomain() throws Exception {
		// The package lies directly below root and holds a subpackage, so the conversion has
		// nested content to move into the new domain.
		String p = ModelerSessionFacadeTest.create(cto("Package", ElementKind.PACKAGE, root, "RefactorConvPkg")).getId();
		String sub = ModelerSessionFacadeTest.create(cto("Package", ElementKind.PACKAGE, p, "Sub")).getId();
		String inner = iface(sub, "Inner");
		String base = iface(sub, "Base");
		String outer = iface(pkg("ConvPkgOut"), "Outer");
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, inner, List.of(base));
		// One relation runs inside the converted package and one points in from outside it, so
		// both kinds can be checked afterwards.
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, outer, List.of(inner));
		assertEquals(ElementKind.LIBRARY, refactoring.convertDomain(admin, ElementKind.LIBRARY, p).getType());
		// The converted package becomes its own domain, and elements nested two levels down report
		// it as their domain.
		assertEquals(p, modeler.getBrowserElement(admin, List.of(p)).get(0).getDomainId());
		assertEquals(p, modeler.getBrowserElement(admin, List.of(inner)).get(0).getDomainId());
		// version 1 on the domain's branch, picked by its latest and latest published pickers only
		long id = IdUtil.asPO(inner);
		// Both picker rows of the inner element point to version 1 on the new domain's target
		// branch and are of kind W or P. The next two counts show that these are its only picker
		// rows and that it has one version.
		assertEquals(2, count("select count(*) from XMVERSIONRELPICKER2ELEMENT e join XMVERSIONPICKER k on k.ID = e.PICKERID"
				+ " where e.ELEMENTID = ? and e.VERSIONID = 1 and e.BRANCHID = k.TARGETBRANCHID and k.DOMAINID = ?"
				+ " and k.PICKERKIND in ('W', 'P')", id, IdUtil.asPO(p)));
		assertEquals(2, count("select count(*) from XMVERSIONRELPICKER2ELEMENT where ELEMENTID = ?", id));
		assertEquals(1, count("select count(*) from XMELMTVERSION where ELEMENTID = ?", id));
		// relations inside and from outside stay
		assertEquals(List.of(base), bases(inner));
		assertEquals(List.of(inner), bases(outer));
		// the caller's configuration writes the new domain
		ModelerSessionFacadeTest.create(cto("Interface", ElementKind.INTERFACE, sub, "Added"));
		assertEquals(List.of("Added", "Base", "Inner"), names(modeler.getBrowserChildren(admin, null, sub)));
	}

	/**
	 * Reads the inheritance tree of the element and returns the id of the first referenced element
	 * of each relation.
	 */
	static List<String> bases(String id) {
		return ((RelationPropertiesCTO) modeler.getInheritanceTree(admin, BooleanOrNull.FALSE, id).getContextResident())
				.getRelations().stream().map(r -> r.getReferenced().get(0).getId()).toList();
	}

	@Test
	void moveToAnotherDomainLetsOthersReferToTheCopy() throws Exception {
		SequenceDiagramLocal sd = facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade");
		String p = pkg("MoveRefs");
		String base = iface(p, "Base");
		String derived = iface(p, "Derived");
		modeler.createRelation(admin, RelationshipKind.INHERITANCE, derived, List.of(base));
		// The sequence lives in the source package and refers to base through its lifeline, so the
		// move has to redirect it.
		ElementVersionIdTO seq = sequenceWithLifeline(sd, p, base);
		String target = createDomain(admin, ElementKind.TEST_LOGIC, "RefactorMoveRefsTarget").getId();
		awaitJob(admin, refactoring.moveElementsTo(admin, target, List.of(base)));
		// The moved element arrives in the other domain under a new id.
		String copy = modeler.getBrowserChildren(admin, null, target).get(0).getId();
		assertNotEquals(base, copy);
		// Both the inheritance from derived and the lifeline in the sequence now point at the new
		// id.
		assertEquals(List.of(copy), bases(derived));
		SDSequenceDiagramCTO dgm = (SDSequenceDiagramCTO) sd.load(admin, List.of(seq)).get(0).getContextResident();
		assertEquals(copy, dgm.getLifelines().get(0).getClazz().getId());
	}

	@Test
	void removeUnusedLifelines() throws Exception {
		SequenceDiagramLocal sd = facade(SequenceDiagramLocal.class, "SequenceDiagramSessionFacade");
		String p = pkg("Lifelines");
		ElementVersionIdTO id = sequenceWithLifeline(sd, p, iface(p, "Partner"));
		// The helper adds only the lifeline and nothing that refers to it, so the call over the
		// package removes it.
		assertEquals(1, lifelines(sd, id));
		refactoring.removeUnusedLifelines(admin, List.of(p));
		assertEquals(0, lifelines(sd, id));
	}

	/** a test sequence in the package whose diagram has a lifeline of the class */
	static ElementVersionIdTO sequenceWithLifeline(SequenceDiagramLocal sd, String p, String cls) {
		CreateTestSequenceTO t = cto("TestSequence", ElementKind.TEST_SEQUENCE, p, "Seq");
		ElementVersionIdTO id = TypesMeta.FACTORY.createElementVersionIdTO();
		id.setId(ModelerSessionFacadeTest.create(t).getId());
		SDSequenceDiagramCTO dgm = (SDSequenceDiagramCTO) sd.load(admin, List.of(id)).get(0).getContextResident();
		SDLifelineTO lifeline = SequenceDiagramMeta.FACTORY.createSDLifelineTO();
		// Unlike the relationship diagram, here the caller takes the next local id and advances
		// the counter itself before saving.
		lifeline.setLocalId(String.valueOf(dgm.getNextLocalId()));
		dgm.setNextLocalId(dgm.getNextLocalId() + 1);
		// The lifeline's class object is fetched from the sequence facade by id and not built
		// locally.
		lifeline.setClazz(sd.getClass(admin, List.of(cls)).get(0));
		dgm.getLifelines().add(lifeline);
		sd.save(admin, List.of(dgm));
		return id;
	}

	/**
	 * Reloads the diagram and counts its lifelines.
	 */
	static int lifelines(SequenceDiagramLocal sd, ElementVersionIdTO id) {
		return ((SDSequenceDiagramCTO) sd.load(admin, List.of(id)).get(0).getContextResident()).getLifelines().size();
	}

	// ---- rules and error paths ----------------------------------------------------------------

	@Test
	void refusedWithoutFunctionalRights() {
		String p = pkg("RefRefused");
		String i = iface(p, "I");
		assertThrows(OperationAuthorizationException.class, () -> refactoring.deleteElements(reader, List.of(i)));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.moveElementsTo(reader, p, List.of(i)));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.moveElementsWithUUIDTo(reader, p, List.of(i)));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.copyElementsTo(reader, p, List.of(i)));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.renameElement(reader, name("J"), i));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.convertClass(reader, ElementKind.IMPLEMENTATION_CLASS, i));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.convertDomain(reader, ElementKind.LIBRARY, domain));
		assertThrows(OperationAuthorizationException.class, () -> refactoring.removeUnusedLifelines(reader, List.of(p)));
		// The reader can still browse, and "I" is still there, so none of the refused calls had an
		// effect.
		assertEquals(List.of("I"), names(modeler.getBrowserChildren(reader, null, p)));
	}

	@Test
	void renameRules() {
		String p = pkg("RenameRules");
		String a = iface(p, "A");
		iface(p, "B");
		// Renaming to a sibling's name is refused as not possible, and a blank name as an illegal
		// parameter; both names stay as they were.
		assertThrows(OperationNotPossibleException.class, () -> refactoring.renameElement(admin, name("B"), a));
		assertThrows(IllegalParameterException.class, () -> refactoring.renameElement(admin, name(" "), a));
		assertEquals(List.of("A", "B"), names(modeler.getBrowserChildren(admin, null, p)));
		// an argument is renamed in its operation's data
		String op = ModelerSessionFacadeTest.create(cto("Operation", ElementKind.OPERATION_DECLARATION, a, "op")).getId();
		String arg = ModelerSessionFacadeTest.create(cto("Argument", ElementKind.ARGUMENT, op, "x")).getId();
		// The argument is renamed by its own id, and the new name shows up among its operation's
		// children.
		refactoring.renameElement(admin, name("y"), arg);
		assertEquals(List.of("y"), names(modeler.getBrowserChildren(admin, List.of(ElementKind.ARGUMENT), op)));
	}

	@Test
	void convertRules() {
		String p = pkg("ConvRules");
		String i = iface(p, "I");
		String tc = ModelerSessionFacadeTest.create(cto("TestCase", ElementKind.TEST_CASE, p, "T")).getId();
		// A domain cannot be turned into a package.
		assertThrows(IllegalParameterException.class, () -> refactoring.convertDomain(admin, ElementKind.PACKAGE, domain));
		// model domains are not nested: not inside a domain, not around one; they lie below a package
		assertThrows(IllegalParameterException.class, () -> refactoring.convertDomain(admin, ElementKind.LIBRARY, p));
		String holder = ModelerSessionFacadeTest.create(cto("Package", ElementKind.PACKAGE, root, "RefactorConvHolder")).getId();
		CreateModelDomainTO nested = cto("ModelDomain", ElementKind.LIBRARY, holder, "RefactorConvNested");
		modeler.createModelDomains(admin, List.of(nested));
		// The holder contains a model domain, so it may not become one itself; root is refused
		// with a different exception.
		assertThrows(IllegalParameterException.class, () -> refactoring.convertDomain(admin, ElementKind.LIBRARY, holder));
		assertThrows(ParentKindMismatchException.class, () -> refactoring.convertDomain(admin, ElementKind.LIBRARY, root));
		// nor are their names generic
		String ph = ModelerSessionFacadeTest.create(cto("Placeholder", ElementKind.PLACEHOLDER, holder, "Bus")).getId();
		CreateElementTO t = cto("Package", ElementKind.PACKAGE, holder, "");
		PlaceholderNameTO n = TypesMeta.FACTORY.createPlaceholderNameTO();
		n.getFragments().add(NameUtil.createTextPlainTO("Gen@"));
		n.getFragments().add(NameUtil.createReference(ph, ElementKind.PLACEHOLDER, "Bus", true));
		// The package name is replaced right after creation by a name that references a
		// placeholder, which makes it generic.
		t.setName(n);
		String generic = ModelerSessionFacadeTest.create(t).getId();
		assertThrows(IllegalParameterException.class, () -> refactoring.convertDomain(admin, ElementKind.LIBRARY, generic));
		// Every refused candidate is still a package, and the holder has gained no domain.
		for (BrowserElementTO pkg : modeler.getBrowserElement(admin, List.of(p, holder, root, generic))) {
			assertEquals(ElementKind.PACKAGE, pkg.getType());
		}
		assertNull(modeler.getBrowserElement(admin, List.of(holder)).get(0).getDomainId());
		// An interface cannot become an enum. The id with the appended suffix is refused as an
		// illegal operation rather than as a bad parameter.
		assertThrows(IllegalParameterException.class, () -> refactoring.convertClass(admin, ElementKind.ENUM, i));
		assertThrows(IllegalOperationException.class, () -> refactoring.convertClass(admin, ElementKind.IMPLEMENTATION_CLASS, i + "~SEQUENCE_DIAGRAM"));
		// main flows stay main flows
		assertThrows(IllegalParameterException.class,
				() -> refactoring.convertTestFlowType(admin, ElementKind.TEST_SEQUENCE, ImplementationDiagramType.SD, List.of(tc)));
		assertThrows(IllegalOperationException.class,
				() -> refactoring.convertOperationImplType(admin, List.of(tc + "~SEQUENCE_DIAGRAM"), ImplementationType.PYTHON));
		// The package content and the domain's kind are unchanged by all the refusals above.
		assertEquals(List.of(ElementKind.INTERFACE, ElementKind.TEST_CASE),
				modeler.getBrowserChildren(admin, null, p).stream().map(BrowserElementTO::getType).toList());
		assertEquals(ElementKind.TEST_LOGIC, modeler.getBrowserElement(admin, List.of(domain)).get(0).getType());
	}

	@Test
	void softLockedElementsAreNotConverted() throws Exception {
		SoftlockLocal locks = facade(SoftlockLocal.class, "SoftlockSessionFacade");
		// A second session logs in; its soft locks block admin's conversions.
		String other = login("refactorother", "SYSTEM").getSessionId();
		String i = iface(pkg("Locked"), "I");
		locks.acquire(other, List.of(i));
		// The conversion fails while the other session holds the lock, and the element stays an
		// interface.
		assertThrows(SoftLockException.class, () -> refactoring.convertClass(admin, ElementKind.IMPLEMENTATION_CLASS, i));
		assertEquals(ElementKind.INTERFACE, modeler.getBrowserElement(admin, List.of(i)).get(0).getType());
		locks.release(other, List.of(i));
		// Once the lock is released, the same call succeeds.
		assertEquals(ElementKind.IMPLEMENTATION_CLASS, refactoring.convertClass(admin, ElementKind.IMPLEMENTATION_CLASS, i).getType());
		// a package becomes a domain only when no other session edits its contents
		String p = ModelerSessionFacadeTest.create(cto("Package", ElementKind.PACKAGE, root, "RefactorConvLocked")).getId();
		String inner = iface(p, "Inner");
		// Only an element inside the package is locked, yet the package conversion is refused, so
		// contents are checked too.
		locks.acquire(other, List.of(inner));
		assertThrows(SoftLockException.class, () -> refactoring.convertDomain(admin, ElementKind.TEST_LOGIC, p));
		assertEquals(ElementKind.PACKAGE, modeler.getBrowserElement(admin, List.of(p)).get(0).getType());
		// Releasing the lock keeps it from outlasting this test.
		locks.release(other, List.of(inner));
	}

	@Test
	void refactoringJobsReportTheirFaults() {
		String p = pkg("MoveRules");
		String sub = ModelerSessionFacadeTest.create(cto("Package", ElementKind.PACKAGE, p, "Sub")).getId();
		// Moving a package into its own subpackage fails inside the job, and awaitJob rethrows
		// that fault to the caller.
		assertThrows(OperationNotPossibleException.class, () -> awaitJob(admin, refactoring.moveElementsTo(admin, sub, List.of(p))));
		// Neither copying to an unknown target nor deleting an unknown id gets past the job; both
		// surface as NonExistentElementException.
		assertThrows(NonExistentElementException.class, () -> awaitJob(admin, refactoring.copyElementsTo(admin, "I999999", List.of(sub))));
		assertThrows(NonExistentElementException.class, () -> awaitJob(admin, refactoring.deleteElements(admin, List.of("I999999"))));
		// After the failed jobs the subpackage still has its original parent.
		assertEquals(List.of("MoveRules"), names(modeler.getParent(admin, List.of(sub))));
	}
}
