/*
 * Turns an element kind into the referred-element TO a relation diagram uses, and a referred TO
 * into the node that shows it. createReferredMainElementTOFor first filters kinds through
 * ElementKindUtil.RELATION_DIAGRAM_NODES and then picks a class. createRefNodeTOFor selects the
 * node class from the runtime type of that TO, so adding a TO class means checking both methods.
 */
package de.vw.exam.shared.ws1.rd.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.rd.RDClassTO;
import de.vw.exam.shared.ws1.rd.RDRefNodeTO;
import de.vw.exam.shared.ws1.rd.RDReferredMainElementTO;
import de.vw.exam.shared.ws1.rd.RDTestSuiteTO;
import de.vw.exam.shared.ws1.rd.RelationDiagramMeta;

/**
 * Knows which elements a relation diagram can show and which transfer objects represent them:
 * test suites show their metadata and test groups, class-like elements their attributes and
 * operations, test and admin cases their implementation diagram type; every other supported
 * element is a plain referred element.
 */
public final class RDSupportedElements {

	private RDSupportedElements() {
	}

	/**
	 * Creates the empty referred element TO for an element of the given kind.
	 *
	 * @param kind the kind of the referred element
	 * @return the new TO, or null if a relation diagram cannot show elements of this kind
	 */
	public static RDReferredMainElementTO createReferredMainElementTOFor(ElementKind kind) {
		// An unsupported kind returns null instead of a plain TO, so callers must check. A null
		// kind is caught here because the switch would throw on it.
		if (kind == null || !ElementKindUtil.RELATION_DIAGRAM_NODES.contains(kind)) {
			return null;
		}
		switch (kind) {
		case TEST_SUITE:
			return RelationDiagramMeta.FACTORY.createRDTestSuiteTO();
		case MAPPING_CLASS:
		case PARAMETER_CLASS:
		case PARAMETER_GROUP:
		case EVENT:
		case ENUM:
		case INTERFACE:
		case IMPLEMENTATION_CLASS:
			return RelationDiagramMeta.FACTORY.createRDClassTO();
		case TEST_CASE:
		case LEGACY_TEST_CASE:
		case ADMIN_CASE:
		case LEGACY_ADMIN_CASE:
			// All four flow kinds share the main flow TO. createRefNodeTOFor has no branch for it,
			// so its node is a plain reference node.
			return RelationDiagramMeta.FACTORY.createRDMainFlowTO();
		// Supported kinds without their own case still get a referred TO, the plain one.
		default:
			return RelationDiagramMeta.FACTORY.createRDReferredMainElementTO();
		}
	}

	/**
	 * Creates the diagram node that shows the given referred element: a class node for a class, a
	 * test suite node for a test suite, a plain reference node otherwise.
	 *
	 * @param refTO the element the node refers to
	 * @return the new node, referring to refTO
	 */
	public static RDRefNodeTO createRefNodeTOFor(RDReferredMainElementTO refTO) {
		RDRefNodeTO nodeTO;
		// Subtypes of RDClassTO or RDTestSuiteTO match too. A null refTO fails both tests and gets
		// a plain node whose ref is null.
		if (refTO instanceof RDClassTO) {
			nodeTO = RelationDiagramMeta.FACTORY.createRDClassNodeTO();
		} else if (refTO instanceof RDTestSuiteTO) {
			nodeTO = RelationDiagramMeta.FACTORY.createRDTestSuiteNodeTO();
		} else {
			nodeTO = RelationDiagramMeta.FACTORY.createRDRefNodeTO();
		}
		nodeTO.setRef(refTO);
		return nodeTO;
	}
}
