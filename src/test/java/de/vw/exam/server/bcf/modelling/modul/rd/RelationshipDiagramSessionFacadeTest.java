/*
 * Exercises the relationship-diagram facade against the server. Each test creates classes and
 * diagrams in one shared package, loads a diagram as a CTO, and edits its nodes and edges in
 * memory. It then saves and reloads the diagram to check the stored layout and the model relations
 * the edges produce. The static fields are filled once in setUp, so every helper depends on it
 * having run first.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.RelationshipDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateRelationDiagramTO;
import de.vw.exam.shared.ws1.rd.RDAbstractNodeTO;
import de.vw.exam.shared.ws1.rd.RDClassNodeTO;
import de.vw.exam.shared.ws1.rd.RDClassTO;
import de.vw.exam.shared.ws1.rd.RDCommentTO;
import de.vw.exam.shared.ws1.rd.RDEdgeTO;
import de.vw.exam.shared.ws1.rd.RDRelationDiagramCTO;
import de.vw.exam.shared.ws1.rd.RDRelationsCTO;
import de.vw.exam.shared.ws1.rd.RDRelationsTO;
import de.vw.exam.shared.ws1.rd.RelationDiagramMeta;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RelationshipDiagramSessionFacadeTest extends EditorTestBase {

	/**
	 * Facade shared by all tests; every load, save and populate goes through it.
	 */
	private static RelationshipDiagramLocal rd;
	/**
	 * Id of the package that holds every class and diagram created here, so tests keep their
	 * element names distinct.
	 */
	private static String pkg;

	@BeforeAll
	static void setUp() throws Exception {
		rd = facade(RelationshipDiagramLocal.class, "RelationshipDiagramSessionFacade");
		pkg = newPackage("rdPkg");
	}

	/**
	 * Returns the id of a new implementation class in pkg; it has no base classes.
	 */
	private static String newClass(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(), ElementKind.IMPLEMENTATION_CLASS,
				pkg, name);
	}

	/**
	 * Creates the diagram with show-class-attributes set to TRUE, which the first test reads back
	 * as getShowAttributes.
	 */
	private static String newDiagram(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateRelationDiagramTO().eClass(), ElementKind.RELATION_DIAGRAM, pkg,
				name, (CreateRelationDiagramTO c) -> c.setShowClassAttributes(BooleanOrNull.TRUE));
	}

	/**
	 * Loads one diagram as the designer and unwraps the context resident of the single result.
	 */
	private static RDRelationDiagramCTO load(String diagram) throws Exception {
		return (RDRelationDiagramCTO) rd.load(designer(), list(diagram)).get(0).getContextResident();
	}

	/**
	 * The node refers to the class by id only; the server fills in the name on load. The local id
	 * comes from the CTO's own counter so it stays unique within the diagram. The node exists only
	 * in memory until save.
	 */
	private static RDClassNodeTO classNode(RDRelationDiagramCTO cto, String classId, int x, int y) {
		RDClassNodeTO node = RelationDiagramMeta.FACTORY.createRDClassNodeTO();
		RDClassTO ref = RelationDiagramMeta.FACTORY.createRDClassTO();
		ref.setId(classId);
		node.setRef(ref);
		node.setLocalId(cto.createNextLocalId());
		node.setX(x);
		node.setY(y);
		node.setWidth(100);
		node.setHeight(50);
		cto.getNodes().add(node);
		return node;
	}

	/**
	 * The edge is linked only through the source node's out-edges and its target, never through
	 * the node list. It is always an inheritance edge with empty waypoints unless the caller
	 * overwrites them.
	 */
	private static RDEdgeTO edge(RDRelationDiagramCTO cto, RDAbstractNodeTO from, RDAbstractNodeTO to) {
		RDEdgeTO edge = RelationDiagramMeta.FACTORY.createRDEdgeTO();
		edge.setKind(RelationshipKind.INHERITANCE);
		edge.setLocalId(cto.createNextLocalId());
		edge.setWaypoints("");
		from.getOutEdges().add(edge);
		edge.setToNode(to);
		return edge;
	}

	@Test
	void saveNodesAndEdgeThenLoadThemWithTheNewRelation() throws Exception {
		String derived = newClass("Derived");
		String base = newClass("Base");
		String diagram = newDiagram("rd");
		RDRelationDiagramCTO cto = load(diagram);
		assertEquals(BooleanOrNull.TRUE, cto.getShowAttributes());
		assertTrue(cto.getNodes().isEmpty());

		// Together with the comment at (1500,500), the content's left and top edges are x 1000 and
		// y 500, which saving shifts by (-600,-300).
		RDClassNodeTO from = classNode(cto, derived, 1000, 500);
		RDClassNodeTO to = classNode(cto, base, 1200, 700);
		RDCommentTO comment = RelationDiagramMeta.FACTORY.createRDCommentTO();
		comment.setLocalId(cto.createNextLocalId());
		comment.setText("note");
		comment.setRefId("");
		comment.setX(1500);
		comment.setY(500);
		cto.getNodes().add(comment);
		edge(cto, from, to).setWaypoints("1100,600;1150,650");
		assertEquals(diagram, rd.save(designer(), list(cto)).get(0).getId());

		RDRelationDiagramCTO read = load(diagram);
		assertEquals(3, read.getNodes().size());
		// The first node read back is the Derived node, so the saved node order is kept.
		RDClassNodeTO readFrom = (RDClassNodeTO) read.getNodes().get(0);
		assertEquals(derived, readFrom.getRef().getId());
		assertEquals("Derived", readFrom.getRef().getNameText());
		// the content is moved to the left and top margins (400, 200)
		assertEquals(400, readFrom.getX());
		assertEquals(200, readFrom.getY());
		assertEquals(1, read.getAllEdges().size());
		// The waypoints shift by the same offset as the nodes: 1100,600 becomes 500,300 and
		// 1150,650 becomes 550,350.
		assertEquals("500,300;550,350", read.getAllEdges().get(0).getWaypoints());
		assertEquals(base, ((RDClassNodeTO) read.getAllEdges().get(0).getToNode()).getRef().getId());
		assertTrue(read.getNodes().stream().anyMatch(n -> n instanceof RDCommentTO && "note".equals(((RDCommentTO) n).getText())));

		// the edge made the model relation, which populate finds
		List<RefContextTO> related = rd.populate(designer(), list(RelationshipKind.INHERITANCE), Direction.OUTGOING,
				list(derived));
		RDRelationsCTO relations = (RDRelationsCTO) related.get(0).getContextResident();
		RDRelationsTO inheritance = relations.getRelations().get(0);
		assertEquals(RelationshipKind.INHERITANCE, inheritance.getRelation());
		assertEquals(base, inheritance.getReferenced().get(0).getId());
	}

	@Test
	void populateOfTwoClassesGivesEachItsOwnBase() throws Exception {
		// Each derived class is created with one base: PopDerived0 gets PopBase1 and PopDerived1
		// gets PopBase2, because derived.size() is read before the add.
		List<String> bases = list(newClass("PopBase1"), newClass("PopBase2"));
		List<String> derived = list();
		for (String base : bases) {
			derived.add(create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(), ElementKind.IMPLEMENTATION_CLASS,
					pkg, "PopDerived" + derived.size(), (CreateImplementationClassTO c) -> c.getBaseClassIds().add(base)));
		}
		// One result comes back per input id, in input order, which is why the loop pairs
		// related.get(i) with bases.get(i).
		List<RefContextTO> related = rd.populate(designer(), list(RelationshipKind.INHERITANCE), Direction.OUTGOING, derived);
		for (int i = 0; i < 2; i++) {
			List<RDRelationsTO> relations = ((RDRelationsCTO) related.get(i).getContextResident()).getRelations();
			assertEquals(1, relations.size());
			assertEquals(list(bases.get(i)), relations.get(0).getReferenced().stream().map(r -> r.getId()).collect(Collectors.toList()));
		}
	}

	@Test
	void getReferredElementTOGivesTheClasses() throws Exception {
		String cls = newClass("Referred");
		// The class itself comes back in the contained-elements pool of the first result, with its
		// name resolved.
		RefContextTO ctx = rd.getReferredElementTO(designer(), list(cls)).get(0);
		RDClassTO to = (RDClassTO) ctx.getContainedElementsPool().get(0);
		assertEquals(cls, to.getId());
		assertEquals("Referred", to.getNameText());
	}

	@Test
	void contentRulesAndRefusals() throws Exception {
		String diagram = newDiagram("rules");
		RDRelationDiagramCTO cto = load(diagram);
		// A reader can still load the diagram but sees it as not writable; saving and asking for
		// referred elements are refused outright.
		assertFalse(((RDRelationDiagramCTO) rd.load(reader(), list(diagram)).get(0).getContextResident()).isWritable());
		assertThrows(OperationAuthorizationException.class, () -> rd.save(reader(), list(cto)));
		assertThrows(OperationAuthorizationException.class, () -> rd.getReferredElementTO(reader(), list(diagram)));

		// a class may have one base only
		String child = newClass("Child");
		// Two inheritance edges leave the same child node, so the save below is refused and
		// nothing is stored.
		RDClassNodeTO childNode = classNode(cto, child, 500, 300);
		edge(cto, childNode, classNode(cto, newClass("Base1"), 700, 300));
		edge(cto, childNode, classNode(cto, newClass("Base2"), 900, 300));
		assertThrows(IllegalParameterException.class, () -> rd.save(designer(), list(cto)));

		// local ids out of range are renumbered, sizes out of range are not stored
		RDRelationDiagramCTO other = load(diagram);
		RDClassNodeTO node = classNode(other, child, 300, 150);
		node.setLocalId("99");
		node.setWidth(5000);
		rd.save(designer(), list(other));
		RDRelationDiagramCTO read = load(diagram);
		RDAbstractNodeTO readNode = read.getNodes().get(0);
		// The node's id 99 is replaced by 1 and the counter continues at 2.
		assertEquals("1", readNode.getLocalId());
		assertEquals(2, read.getNextLocalId());
		// The test only checks that the oversized width is not kept, not which value replaces it.
		assertTrue(readNode.getWidth() != 5000);
		// content within the margins stays where it is
		assertEquals(300, readNode.getX());
	}
}
