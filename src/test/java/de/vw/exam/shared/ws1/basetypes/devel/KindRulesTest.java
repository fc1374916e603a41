/*
 * Checks ElementKindUtil's containment tables (which kinds may directly contain a kind, as
 * transfer objects or as persistent objects) and that member kinds agree with the classes that
 * list them. It also checks RelationKindMapper's mapping from a relationship kind and the kinds at
 * its two ends to a RelationKind, and the mapping back. All checks read static tables, so the
 * tests share no state.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The containment rules the create and move jobs check, and the relation kinds the modeler
 * creates between elements of given kinds.
 */
class KindRulesTest {

	@Test
	void containmentRules() {
		// The TO table and the PO table differ: as a TO a LIBRARY sits in a PACKAGE, while a
		// persistent PACKAGE may sit in any of PACKAGE_VARIANTS.
		assertEquals(EnumSet.of(PACKAGE), ElementKindUtil.getDirectContainerTypesTO(LIBRARY));
		assertEquals(ElementKindUtil.PACKAGE_VARIANTS, ElementKindUtil.getDirectContainerTypesPO(PACKAGE));
		assertEquals(EnumSet.of(INTERFACE), ElementKindUtil.getDirectContainerTypesTO(OPERATION_DECLARATION));
		assertTrue(ElementKindUtil.getDirectContainerTypesTO(PARAMETER_TABLE).contains(TEST_CASE));
		assertFalse(ElementKindUtil.getDirectContainerTypesTO(TEST_CASE).contains(INTERFACE));
		// parts of serialized data exist as transfer objects only
		assertTrue(ElementKindUtil.getDirectContainerTypesPO(ARGUMENT).isEmpty());
		// As a TO an ARGUMENT sits in the kinds of ELEMENT_OPERATION_PERSISTENT.
		assertEquals(ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, ElementKindUtil.getDirectContainerTypesTO(ARGUMENT));
		assertTrue(ElementKindUtil.getDirectContainerTypesTO(USER).isEmpty());
		// USER and null both give an empty set, not an exception.
		assertTrue(ElementKindUtil.getDirectContainerTypesTO(null).isEmpty());

		// members are contained in the classes that list them as members
		for (ElementKind cls : EnumSet.of(ENUM, ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS.toArray(new ElementKind[0]))) {
			for (ElementKind member : ElementKindUtil.getContainedAttributeTypes(cls)) {
				assertTrue(ElementKindUtil.getDirectContainerTypesPO(member).contains(cls), cls + " " + member);
			}
			ElementKind op = ElementKindUtil.getContainedOperationType(cls);
			// Apart from ARTIFICIAL_OPERATION, a class's own operation kind has that class as its
			// only persistent container.
			if (op != null && op != ARTIFICIAL_OPERATION) {
				assertEquals(EnumSet.of(cls), ElementKindUtil.getDirectContainerTypesPO(op));
			}
		}
		// EVENT is one class whose operation kind is ARTIFICIAL_OPERATION.
		assertEquals(ARTIFICIAL_OPERATION, ElementKindUtil.getContainedOperationType(EVENT));
		// ENUM has no operation kind.
		assertNull(ElementKindUtil.getContainedOperationType(ENUM));

		// persistent elements are neither views, parts, subjects, baselines nor configurations
		Set<ElementKind> persistent = ElementKindUtil.ELEMENT_ALL_PERSISTENT;
		for (ElementKind kind : new ElementKind[] { ARGUMENT, ACTIVITY_DIAGRAM, USER, BRANCH, DOMAIN_BASELINE,
				VERSION_CONFIG, VERSION_PICKER, MODEL_CONFIGURATION }) {
			assertFalse(persistent.contains(kind), kind.getName());
		}
		// Every detail kind is persistent.
		assertTrue(persistent.containsAll(ElementKindUtil.DETAIL_KINDS));

		// getFor maps configuration and picker kinds to element kinds; MODEL_DOMAIN_BASELINE maps
		// to DOMAIN_BASELINE, whose name differs.
		assertEquals(RELEASE_CONFIGURATION, ElementKindUtil.getFor(VersionConfigKind.RELEASE_CONFIG));
		assertEquals(BACKUP_BASELINE, ElementKindUtil.getFor(VersionPickerKind.BACKUP_BASELINE));
		assertEquals(DOMAIN_BASELINE, ElementKindUtil.getFor(VersionPickerKind.MODEL_DOMAIN_BASELINE));
	}

	@Test
	void theRelationKindOfARelationshipBetweenTwoKinds() {
		// Direction matters: an implementation class inheriting from an interface is an
		// implementation, the reverse is no relation, and test cases have no inheritance relation.
		assertEquals(RelationKind.INTERFACE_INHERITANCE, RelationKindMapper.getRelationKind(RelationshipKind.INHERITANCE, INTERFACE, INTERFACE));
		assertEquals(RelationKind.INTERFACE_IMPLEMENTATION,
				RelationKindMapper.getRelationKind(RelationshipKind.INHERITANCE, IMPLEMENTATION_CLASS, INTERFACE));
		assertNull(RelationKindMapper.getRelationKind(RelationshipKind.INHERITANCE, INTERFACE, IMPLEMENTATION_CLASS));
		assertNull(RelationKindMapper.getRelationKind(RelationshipKind.INHERITANCE, TEST_CASE, TEST_CASE));
		// A parameterization from a legacy test case to a parameter set is a flow
		// parameterization.
		assertEquals(RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET,
				RelationKindMapper.getRelationKind(RelationshipKind.PARAMETERIZATION, LEGACY_TEST_CASE, PARAMETER_SET));
		// dependencies are those between model domains; references of contents are no relationship
		assertEquals(RelationKind.DOMAIN_TO_DOMAIN, RelationKindMapper.getRelationKind(RelationshipKind.DEPENDENCY, LIBRARY, TEST_LOGIC));
		assertNull(RelationKindMapper.getRelationKind(RelationshipKind.DEPENDENCY, TEST_CASE, TEST_SEQUENCE));
		// ASSIGNED_STEREOTYPE belongs to no relationship kind.
		assertNull(RelationKindMapper.getRelationshipKind(RelationKind.ASSIGNED_STEREOTYPE));

		for (RelationKind kind : RelationKindMapper.ALL_RELATION_TYPES) {
			// Mapping a relation kind to its relationship kind and back must include the relation
			// kind again.
			assertTrue(RelationKindMapper.getRelationKinds(RelationKindMapper.getRelationshipKind(kind)).contains(kind), kind.getName());
		}
		// An empty list of affected kinds means all relation types.
		assertEquals(RelationKindMapper.ALL_RELATION_TYPES, RelationKindMapper.getRelationKindsAffected(Collections.emptyList()));
		// TYPE_HIERARCHY covers every class inheritance relation kind.
		assertTrue(RelationKindMapper.getRelationKinds(RelationKindMapper.TYPE_HIERARCHY).containsAll(RelationKindUtil.RELATION_CLASS_INHERITANCE));
		assertTrue(RelationKindMapper.getOutRelationKinds(TEST_GROUP).contains(RelationKind.TEST_GROUP_CALLS_TEST_GROUP));
		// A test group call is an outgoing relation of TEST_GROUP, but no incoming relation of
		// TEST_CASE.
		assertFalse(RelationKindMapper.getInRelationKinds(TEST_CASE).contains(RelationKind.TEST_GROUP_CALLS_TEST_GROUP));
		// relations users make are not recomputed from content
		assertTrue(RelationKindUtil.REAL_RELATIONS.contains(RelationKind.INTERFACE_INHERITANCE));
		assertFalse(RelationKindUtil.REAL_RELATIONS.contains(RelationKind.FLOW_CALLS_FLOW));
	}
}
