/*
 * Tests the scripting facade end to end against the server base, always as the designer user
 * except where rights are checked. The one-time setup builds the package SgPkg under the root and
 * its child Sub, and the other tests create their own elements below these two. Each test then
 * calls one group of facade operations (loading by id, uuid or full name, search, navigation,
 * relations, save, create, move, copy, rename, delete) and checks the returned transfer objects,
 * often by reloading through load. Fixtures come from create in the base class, wrapped by
 * newPackage, packageStereotype and implementedInterface.
 */
package de.vw.exam.server.bcf.modelling.modul.sg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.PropertiesLocal;
import de.vw.exam.server.api.view.ScriptingLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.common.exception.MaxBatchSizeExceededException;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.model.XmSearchQueryTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.StereotypeDetailsPropertiesTO;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGParamTO;
import de.vw.exam.shared.ws1.scripting.SGRelationTO;
import de.vw.exam.shared.ws1.scripting.SGStereoAssignTO;
import de.vw.exam.shared.ws1.scripting.SGTestCaseTO;
import de.vw.exam.shared.ws1.scripting.ScriptingMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scripting facade's jobs; also holds the helpers the other tests of this group share
 * (sessions, element creation through the modeler facade).
 */
public class ScriptingSessionFacadeTest extends ServerTestBase {

	private static ScriptingLocal sg;
	/**
	 * User id from designer(), passed as the caller to every facade call except the reader checks
	 * in rightsAndBatchLimits.
	 */
	private static String admin;
	/**
	 * Id of SgPkg, the package the tests build their elements in; also the search scope and the
	 * parent checked in several tests.
	 */
	private static String pkg;
	/**
	 * Id of Sub, the child of pkg; it gives the second level of the full name "SgPkg.Sub" and
	 * serves as a target for creation and moves.
	 */
	private static String sub;

	/**
	 * The order is needed: sub is created inside pkg, so pkg's id must exist first.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		sg = facade(ScriptingLocal.class, "ScriptingSessionFacade");
		admin = designer();
		pkg = create(admin, root(), ElementKind.PACKAGE, "SgPkg", CreateMeta.FACTORY.createCreatePackageTO());
		sub = create(admin, pkg, ElementKind.PACKAGE, "Sub", CreateMeta.FACTORY.createCreatePackageTO());
	}

	/**
	 * Reads a single element and asserts that exactly one came back, so a missing or duplicated
	 * result fails the calling test right here.
	 */
	private static SGElementTO load(String id) {
		List<SGElementTO> tos = sg.loadById(admin, Collections.singletonList(id));
		assertEquals(1, tos.size());
		return tos.get(0);
	}

	private static String newPackage(String parent, String name) throws Exception {
		return create(admin, parent, ElementKind.PACKAGE, name, CreateMeta.FACTORY.createCreatePackageTO());
	}

	@Test
	void loginScriptIsRefused() {
		// loginScript is refused with IllegalOperationException even for the designer on an
		// existing package.
		assertThrows(IllegalOperationException.class, () -> sg.loginScript(admin, pkg));
	}

	@Test
	void loadByIdGivesTheElementsInOrder() throws Exception {
		// Duplicate ids are collapsed and the first-seen order is kept: [sub, pkg, sub] gives
		// [sub, pkg].
		List<SGElementTO> tos = sg.loadById(admin, Arrays.asList(sub, pkg, sub));
		assertEquals(Arrays.asList(sub, pkg), ids(tos));
		SGElementTO to = tos.get(0);
		assertEquals("Sub", to.getName().getDisplayText());
		// The full name joins the names from SgPkg down with dots; the root adds no segment.
		assertEquals("SgPkg.Sub", to.getFullname().getDisplayText());
		assertEquals(pkg, to.getParent());
		assertEquals(ElementKind.PACKAGE, to.getType());
	}

	@Test
	void loadByUuidFindsElementsAndTheirArtificialOperations() throws Exception {
		// A parameter class with one parameter gives an element that has artificial operations.
		String pc = create(admin, pkg, ElementKind.PARAMETER_CLASS, "Limits",
				CreateMeta.FACTORY.createCreateParameterClassTO());
		String param = create(admin, pc, ElementKind.PARAMETER, "maxSpeed", CreateMeta.FACTORY.createCreateParameterTO());
		String uuid = load(param).getUuid();
		// Appending "_pget" to the parameter's uuid addresses its artificial operation, whose id
		// is the parameter id with the same suffix; an unknown uuid is skipped rather than failing
		// the call.
		List<SGElementTO> tos = sg.loadByUuid(admin, Arrays.asList(uuid, uuid + "_pget", "no-such-uuid"));
		assertEquals(Arrays.asList(param, param + "_pget"), ids(tos));
		assertEquals(ElementKind.ARTIFICIAL_OPERATION, tos.get(1).getType());
	}

	@Test
	void loadByFullnameResolvesTheName() {
		// An unknown full name is dropped from the result without an error, so one name in gives
		// at most one element out.
		assertEquals(Collections.singletonList(sub), ids(sg.loadByFullname(admin, Arrays.asList("SgPkg.Sub", "SgPkg.None"))));
	}

	@Test
	void findReturnsTheMatchingIds() throws Exception {
		String found = newPackage(sub, "Findme42");
		XmSearchQueryTO query = ModelMeta.FACTORY.createXmSearchQueryTO();
		// The trailing * matches "Findme42"; the type filter limits the hits to packages.
		query.setNamePattern("Findme*");
		query.getTypes().add(ElementKind.PACKAGE);
		// The scope is pkg while the match sits in Sub below it, so the search covers the whole
		// subtree; the result holds one entry per query, hence get(0).
		assertEquals(Collections.singletonList(found),
				sg.find(admin, Collections.singletonList(query), Collections.singletonList(pkg)).get(0).getIds());
	}

	@Test
	void getChildrenListsChildrenAndFlowDiagrams() throws Exception {
		String parent = newPackage(pkg, "Parent");
		String child = newPackage(parent, "Child");
		CreateTestCaseTO tc = CreateMeta.FACTORY.createCreateTestCaseTO();
		tc.setDiagramType(ImplementationDiagramType.AD);
		String flow = create(admin, parent, ElementKind.TEST_CASE, "Flow", tc);
		// A null kind filter returns children of every kind; the expected order is the order in
		// which the child and the flow were created.
		assertEquals(Arrays.asList(child, flow), ids(sg.getChildren(admin, null, Collections.singletonList(parent))));
		// only the requested kinds
		assertEquals(Collections.singletonList(child),
				ids(sg.getChildren(admin, Collections.singletonList(ElementKind.PACKAGE), Collections.singletonList(parent))));
		// a flow implemented by an activity diagram has the diagram as child
		SGElementTO diagram = sg.getChildren(admin, null, Collections.singletonList(flow)).stream()
				.filter(c -> c.getType() == ElementKind.ACTIVITY_DIAGRAM).findFirst().get();
		// The diagram has no element of its own: its id is the flow id, "~", then the kind name.
		assertEquals(flow + "~" + ElementKind.ACTIVITY_DIAGRAM.getName(), diagram.getId());
	}

	@Test
	void getParentGivesTheContainingElement() {
		assertEquals(Collections.singletonList(pkg), ids(sg.getParent(admin, Collections.singletonList(sub))));
	}

	/** @return an interface and a class implementing it */
	private static String[] implementedInterface(String name) throws Exception {
		// The implementation class lists the interface in its implemented ids, which creates the
		// relation that both relation tests follow.
		String iface = create(admin, pkg, ElementKind.INTERFACE, name, CreateMeta.FACTORY.createCreateInterfaceTO());
		CreateImplementationClassTO implTO = CreateMeta.FACTORY.createCreateImplementationClassTO();
		implTO.getImplementedInterfaceIds().add(iface);
		return new String[] { iface, create(admin, pkg, ElementKind.IMPLEMENTATION_CLASS, name + "Impl", implTO) };
	}

	@Test
	void getRelatedElementsFollowsTheRelations() throws Exception {
		String[] pair = implementedInterface("Port");
		// From the class, an outgoing INHERITANCE query reaches the interface, so interface
		// implementation is reported under that relationship kind.
		assertEquals(Collections.singletonList(pair[0]), ids(sg.getRelatedElements(admin,
				Collections.singletonList(RelationshipKind.INHERITANCE), Direction.OUTGOING, pair[1])));
		// A null kind filter allows every kind; going the other way, the incoming query from the
		// interface finds the class.
		assertEquals(Collections.singletonList(pair[1]), ids(sg.getRelatedElements(admin, null, Direction.INCOMING, pair[0])));
		// No dependency exists between the two, so even a search in BOTH directions returns
		// nothing.
		assertTrue(sg.getRelatedElements(admin, Collections.singletonList(RelationshipKind.DEPENDENCY), Direction.BOTH,
				pair[0]).isEmpty());
	}

	@Test
	void getRelationsListsTheRelations() throws Exception {
		String[] pair = implementedInterface("Plug");
		String iface = pair[0];
		String impl = pair[1];
		// Only the interface is the start, but BOTH direction still finds the relation that points
		// into it, reported from the class to the interface.
		List<SGRelationTO> relations = sg.getRelations(admin, Collections.singletonList(RelationKind.INTERFACE_IMPLEMENTATION),
				Direction.BOTH, Collections.singletonList(iface));
		assertEquals(1, relations.size());
		assertEquals(impl, relations.get(0).getFrom());
		assertEquals(iface, relations.get(0).getTo());
		assertEquals(RelationKind.INTERFACE_IMPLEMENTATION, relations.get(0).getRel());
	}

	@Test
	void saveStoresTheDescription() throws Exception {
		String id = newPackage(pkg, "Described");
		SGElementTO to = load(id);
		to.getDescription().setDescription("what it holds");
		// A successful save returns the stored element with a lock version that is no longer 0.
		SGElementTO saved = sg.save(admin, Collections.singletonList(to)).get(0);
		assertNotEquals(0, saved.getLockVersion());
		assertEquals("what it holds", load(id).getDescription().getDescription());
	}

	@Test
	void saveStoresTheFieldsOfTestCasesAndParameters() throws Exception {
		String tc = create(admin, pkg, ElementKind.TEST_CASE, "Fields", CreateMeta.FACTORY.createCreateTestCaseTO());
		SGTestCaseTO tcTO = (SGTestCaseTO) load(tc);
		// expr wraps a text into the expression type; getDisplayText gives the same text back
		// after the reload.
		tcTO.setTestCaseId(expr("TC-0815"));
		tcTO.setDuration(expr("5 min"));
		String pc = create(admin, pkg, ElementKind.PARAMETER_CLASS, "Defaults",
				CreateMeta.FACTORY.createCreateParameterClassTO());
		String param = create(admin, pc, ElementKind.PARAMETER, "level", CreateMeta.FACTORY.createCreateParameterTO());
		SGParamTO paramTO = (SGParamTO) load(param);
		paramTO.setDefaultValue("42");
		// One save call takes test case and parameter transfer objects together, each storing its
		// own type's fields.
		sg.save(admin, new ArrayList<>(List.of(tcTO, paramTO)));

		SGTestCaseTO savedTC = (SGTestCaseTO) load(tc);
		assertEquals("TC-0815", savedTC.getTestCaseId().getDisplayText());
		assertEquals("5 min", savedTC.getDuration().getDisplayText());
		assertEquals("42", ((SGParamTO) load(param)).getDefaultValue());
	}

	@Test
	void saveRemovesAStereotypeNoLongerApplicable() throws Exception {
		// Both stereotypes start out applicable to packages, so both can be assigned to the new
		// package.
		String dropped = packageStereotype("PackageOnly");
		String kept = packageStereotype("PackageKept");
		String id = newPackage(pkg, "Stereotyped");
		SGElementTO to = load(id);
		for (String stereotype : List.of(dropped, kept)) {
			SGStereoAssignTO assign = ScriptingMeta.FACTORY.createSGStereoAssignTO();
			assign.setStereotype(stereotype);
			to.getAssignedStereotypes().add(assign);
		}
		// This save stores both assignments.
		sg.save(admin, Collections.singletonList(to));
		// the first stereotype is then made applicable to interfaces only
		PropertiesLocal props = facade(PropertiesLocal.class, "PropertiesSessionFacade");
		List<DetailsPropertiesTO> details = props.loadDetails(admin, Collections.singletonList(dropped));
		StereotypeDetailsPropertiesTO stereoDetails = (StereotypeDetailsPropertiesTO) details.get(0);
		// Limiting the first stereotype to interfaces leaves its existing assignment on the
		// package in place: the reload below still shows two.
		stereoDetails.getApplicableTo().clear();
		stereoDetails.getApplicableTo().add(ElementKind.INTERFACE);
		props.saveDetails(admin, details);

		SGElementTO assigned = load(id);
		assertEquals(2, assigned.getAssignedStereotypes().size());
		assigned.getAssignedStereotypes().removeIf(a -> dropped.equals(a.getStereotype()));
		// A save that leaves out the stereotype that is no longer applicable is accepted and keeps
		// only the other one.
		sg.save(admin, Collections.singletonList(assigned));
		assertEquals(List.of(kept), load(id).getAssignedStereotypes().stream().map(SGStereoAssignTO::getStereotype)
				.collect(Collectors.toList()));
	}

	/**
	 * Creates a stereotype under the root that may be applied to packages only.
	 */
	private static String packageStereotype(String name) throws Exception {
		CreateStereotypeTO stereoTO = CreateMeta.FACTORY.createCreateStereotypeTO();
		stereoTO.getApplicableTo().add(ElementKind.PACKAGE);
		return create(admin, root(), ElementKind.STEREOTYPE, name, stereoTO);
	}

	@Test
	void saveRefusesStaleLocksAndImmutableChanges() throws Exception {
		String id = newPackage(pkg, "Locked");
		// Snapshot taken before the next save raises the lock version, so saving it later must
		// fail.
		SGElementTO stale = load(id);
		sg.save(admin, Collections.singletonList(load(id)));
		assertThrows(OptimisticLockingException.class, () -> sg.save(admin, Collections.singletonList(stale)));
		SGElementTO renamed = load(id);
		// Save may not rename or move an element; renameElements and moveElementsTo do that, and
		// save answers such changes with IllegalParameterException.
		renamed.setName(name("Other"));
		assertThrows(IllegalParameterException.class, () -> sg.save(admin, Collections.singletonList(renamed)));
		SGElementTO moved = load(id);
		moved.setParent(sub);
		assertThrows(IllegalParameterException.class, () -> sg.save(admin, Collections.singletonList(moved)));
	}

	@Test
	void createGivesTheNewElements() throws Exception {
		CreateElementTO to = CreateMeta.FACTORY.createCreatePackageTO();
		// The transfer object carries its own kind, name and container; no parent argument is
		// passed to create.
		to.setType(ElementKind.PACKAGE);
		to.setName(name("Created"));
		to.setContainerElementId(sub);
		List<SGElementTO> created = sg.create(admin, new ArrayList<>(Collections.singletonList(to)));
		assertEquals(1, created.size());
		// The new element is reloaded to show it sits under Sub, giving the full name
		// SgPkg.Sub.Created.
		assertEquals("SgPkg.Sub.Created", load(created.get(0).getId()).getFullname().getDisplayText());
	}

	@Test
	void moveElementsToChangesTheParent() throws Exception {
		String target = newPackage(pkg, "MoveTarget");
		String moved = newPackage(pkg, "Moved");
		// The returned transfer object already shows the new parent, matching the reload on the
		// next line.
		List<SGElementTO> result = sg.moveElementsTo(admin, target, Collections.singletonList(moved));
		assertEquals(target, result.get(0).getParent());
		assertEquals(target, load(moved).getParent());
	}

	@Test
	void copyElementsToCreatesCopies() throws Exception {
		String target = newPackage(pkg, "CopyTarget");
		String original = newPackage(pkg, "Original");
		// Inner makes the copy deep: the copy must have exactly one child of its own.
		newPackage(original, "Inner");
		List<SGElementTO> copies = sg.copyElementsTo(admin, target, Collections.singletonList(original));
		assertEquals(1, copies.size());
		SGElementTO copy = copies.get(0);
		assertNotEquals(original, copy.getId());
		assertEquals("Original", copy.getName().getDisplayText());
		assertEquals(target, copy.getParent());
		// A null filter counts children of every kind, so the one child is the copied Inner.
		assertEquals(1, sg.getChildren(admin, null, Collections.singletonList(copy.getId())).size());
	}

	@Test
	void renameElementsChangesTheName() throws Exception {
		String id = newPackage(pkg, "OldName");
		// Rename takes a single id and returns a single element with the new name.
		assertEquals("NewName", sg.renameElements(admin, "NewName", id).getName().getDisplayText());
		assertEquals("NewName", load(id).getName().getDisplayText());
	}

	@Test
	void deleteElementsRemovesThem() throws Exception {
		String id = newPackage(pkg, "Doomed");
		sg.deleteElements(admin, Collections.singletonList(id));
		// Once deleted, the id no longer loads and gives an empty list, while the never-used id
		// below raises NonExistentElementException.
		assertTrue(sg.loadById(admin, Collections.singletonList(id)).isEmpty());
	}

	@Test
	void rightsAndBatchLimits() throws Exception {
		// The reader may load elements but is refused save, delete and rename.
		String user = reader();
		SGElementTO to = sg.loadById(user, Collections.singletonList(pkg)).get(0);
		assertThrows(OperationAuthorizationException.class, () -> sg.save(user, Collections.singletonList(to)));
		assertThrows(OperationAuthorizationException.class, () -> sg.deleteElements(user, Collections.singletonList(sub)));
		assertThrows(OperationAuthorizationException.class, () -> sg.renameElements(user, "x", sub));
		assertThrows(NonExistentElementException.class, () -> sg.loadById(admin, Collections.singletonList("I999999")));
		// The batch limit counts the ids as passed: 1001 copies of the same id are refused, 1000
		// are accepted and collapse to one element.
		List<String> tooMany = Collections.nCopies(1001, pkg);
		assertThrows(MaxBatchSizeExceededException.class, () -> sg.loadById(admin, tooMany));
		assertEquals(1, sg.loadById(admin, Collections.nCopies(1000, pkg)).size());
	}
}
