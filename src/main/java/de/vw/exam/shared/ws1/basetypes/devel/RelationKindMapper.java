/*
 * Builds three maps keyed by RelationKind once, when the class loads. RELATIONSHIP holds the kinds
 * users see as a relationship; FROM and TO hold the element kinds a relation may start and end at.
 * The static block fills them through put (relationship plus ends), inheritance (a kind relating
 * to its own kind) and refers (ends only). It then gives every relation kind still missing from
 * FROM any persistent element at both ends. The queries only read these maps and return new
 * EnumSets, so callers may change their results.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.*;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The relations between model elements ({@link RelationKind}) as users see them
 * ({@link RelationshipKind}: inheritance, parameterization, dependency between model domains), and
 * the kinds of elements each relation runs from and to. The other relations (references of
 * contents, stereotypes, configurations, ...) are no relationship: editors show them in their own
 * places.
 */
public final class RelationKindMapper {

	/** all relationship kinds (unmodifiable) */
	public static final List<RelationshipKind> ALL = Collections.unmodifiableList(Arrays.asList(RelationshipKind
			.values()));

	/** the relationship kinds forming type hierarchies */
	public static final Set<RelationshipKind> TYPE_HIERARCHY = Collections.unmodifiableSet(EnumSet
			.of(RelationshipKind.INHERITANCE));

	/**
	 * Holds only the kinds registered through put; a kind absent here is a relation that is no
	 * relationship, and getRelationshipKind returns null for it.
	 */
	private static final Map<RelationKind, RelationshipKind> RELATIONSHIP = new EnumMap<>(RelationKind.class);

	/**
	 * The fallback loop gives every RelationKind an entry here and in TO, so lookups never get
	 * null. The values are the sets handed in, stored by reference.
	 */
	private static final Map<RelationKind, Set<ElementKind>> FROM = new EnumMap<>(RelationKind.class);

	private static final Map<RelationKind, Set<ElementKind>> TO = new EnumMap<>(RelationKind.class);

	static {
		// Local aliases for the ElementKindUtil groups used several times below; they are stored
		// as they are, not copied.
		Set<ElementKind> flows = ElementKindUtil.TEST_FLOW_KINDS;
		Set<ElementKind> any = ElementKindUtil.ELEMENT_ALL_PERSISTENT;
		Set<ElementKind> operations = ElementKindUtil.ELEMENT_OPERATION_PERSISTENT;
		Set<ElementKind> typed = ElementKindUtil.ENUM_TYPED_KINDS;
		// Each call is a same-kind inheritance; for example, INTERFACE_INHERITANCE runs from
		// {INTERFACE} to {INTERFACE}.
		inheritance(RelationKind.INTERFACE_INHERITANCE, INTERFACE);
		inheritance(RelationKind.IMPLEMENTATION_INHERITANCE, IMPLEMENTATION_CLASS);
		inheritance(RelationKind.MAPPING_CLASS_INHERITANCE, MAPPING_CLASS);
		inheritance(RelationKind.PARAMETER_CLASS_INHERITANCE, PARAMETER_CLASS);
		inheritance(RelationKind.EVENT_INHERITANCE, EVENT);
		inheritance(RelationKind.PARAMETER_SET_INHERITANCE, PARAMETER_SET);
		inheritance(RelationKind.PARAMETER_TABLE_INHERITANCE, PARAMETER_TABLE);
		inheritance(RelationKind.TEST_SUITE_INHERITANCE, TEST_SUITE);
		inheritance(RelationKind.SYS_CONFIG_INHERITANCE, SYSTEM_CONFIGURATION);
		inheritance(RelationKind.SYNC_CONFIG_INHERITANCE, SYNCHRONIZATION_CONFIGURATION);
		inheritance(RelationKind.CLASSIFICATION_VALUE_INHERITANCE, CLASSIFICATION_VALUE);
		// Implementing an interface counts as inheritance although the ends differ.
		// getRelationKind(INHERITANCE, IMPLEMENTATION_CLASS, INTERFACE) therefore finds this kind,
		// not IMPLEMENTATION_INHERITANCE, whose target set lacks INTERFACE.
		put(RelationKind.INTERFACE_IMPLEMENTATION, RelationshipKind.INHERITANCE, of(IMPLEMENTATION_CLASS), of(INTERFACE));
		// a value belongs to one dimension as a class has one base
		put(RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION, RelationshipKind.INHERITANCE, of(CLASSIFICATION_VALUE),
				of(CLASSIFICATION_DIMENSION));
		// The only PARAMETERIZATION kind, so getRelationKinds(PARAMETERIZATION) yields just this
		// one.
		put(RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET, RelationshipKind.PARAMETERIZATION, flows,
				of(PARAMETER_SET));
		// The only DEPENDENCY kind; both ends are model domains.
		put(RelationKind.DOMAIN_TO_DOMAIN, RelationshipKind.DEPENDENCY, ElementKindUtil.MODEL_DOMAINS,
				ElementKindUtil.MODEL_DOMAINS);
		// From here on only ends are recorded: these kinds stay out of RELATIONSHIP, and so out of
		// ALL_RELATION_TYPES.
		refers(RelationKind.COMPOSITION_USES_PARAMETER_SET, ElementKindUtil.COMPOSITION_KINDS, of(PARAMETER_SET));
		refers(RelationKind.ASSIGNED_STEREOTYPE, any, of(STEREOTYPE));
		refers(RelationKind.ATTACHMENT_REFERS, ElementKindUtil.ATTACHMENT_KINDS, any);
		refers(RelationKind.EVENT_MAPPING_TO_EVENT, of(EVENT_MAPPING), of(EVENT));
		refers(RelationKind.EVENT_MAPPING_TO_SHORT_NAME, of(EVENT_MAPPING), of(SHORT_NAME));
		refers(RelationKind.FLOW_CALLS_FLOW, flows, flows);
		refers(RelationKind.FLOW_IMPLEMENTATION_REFERS, flows, any);
		refers(RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, of(MAPPING_VARIABLE), of(SHORT_NAME));
		refers(RelationKind.OPERATION_REFERS, operations, any);
		// parameter tables (also those serialized in main flows) and parameter sets refer to their parameters
		EnumSet<ElementKind> parameterOwners = EnumSet.of(PARAMETER_SET);
		parameterOwners.addAll(ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE);
		refers(RelationKind.PARAM_TABLE_TO_PARAM, Collections.unmodifiableSet(parameterOwners),
				of(PARAMETER, CLASSIFICATION_DIMENSION));
		refers(RelationKind.PKG_SYNCCONTEXT_REFERS, ElementKindUtil.PACKAGE_VARIANTS, of(SYNCHRONIZATION_CONFIGURATION));
		refers(RelationKind.REFERS_CLASSIFICATION_VALUE, flows, of(CLASSIFICATION_VALUE));
		refers(RelationKind.RELATION_DIAGRAM_REFERS, of(RELATION_DIAGRAM), any);
		refers(RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ, of(SYNCHRONIZATION_CONFIGURATION), of(TEST_SEQUENCE));
		refers(RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ, of(SYNCHRONIZATION_CONFIGURATION), of(TEST_SEQUENCE));
		refers(RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION, of(SYSTEM_CONFIGURATION), of(IMPLEMENTATION_CLASS));
		refers(RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE, of(SYSTEM_CONFIGURATION), of(INTERFACE));
		refers(RelationKind.TAG_DEFINITION_OF_STEREOTYPE, of(TAG_DEFINITION), of(STEREOTYPE));
		refers(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG, of(TEST_CAMPAIGN), of(VERSION_CONFIG));
		refers(RelationKind.TEST_GROUP_CALLS_FLOW, of(TEST_GROUP), ElementKindUtil.ABSTRACT_MAIN_FLOW_KINDS);
		refers(RelationKind.TEST_GROUP_CALLS_TEST_GROUP, of(TEST_GROUP), of(TEST_GROUP));
		refers(RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG, of(SYNCHRONIZATION_CONFIGURATION), of(TEST_SPEC_TOOL));
		refers(RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG, of(TEST_SUITE), of(SYSTEM_CONFIGURATION));
		refers(RelationKind.TYPE_IS_ENUM, typed, of(ENUM));
		refers(RelationKind.DEFAULT_LITERAL, typed, of(ENUM_LITERAL));
		refers(RelationKind.VARIABLE_MAPPING_TO_CLASS, of(VARIABLE_MAPPING), of(MAPPING_CLASS));
		refers(RelationKind.VARIABLE_MAPPING_TO_SHORT_NAME, of(VARIABLE_MAPPING), of(SHORT_NAME));
		refers(RelationKind.VARIABLE_MAPPING_TO_VARIABLE, of(VARIABLE_MAPPING), of(MAPPING_VARIABLE));
		// Gives any-to-any ends to every kind that has none yet. Because containsKey is checked,
		// the ends registered above are kept and only the missing ones are filled.
		for (RelationKind kind : RelationKind.VALUES) {
			if (!FROM.containsKey(kind)) {
				refers(kind, any, any);
			}
		}
	}

	/** all relation kinds shown as a relationship kind (unmodifiable) */
	public static final Set<RelationKind> ALL_RELATION_TYPES = Collections.unmodifiableSet(getRelationKinds(ALL));

	private RelationKindMapper() {
	}

	/**
	 * @return how users see relations of the kind, null for a relation that is no relationship
	 */
	public static RelationshipKind getRelationshipKind(RelationKind kind) {
		// An EnumMap lookup; kinds registered only through refers give null.
		return kind == null ? null : RELATIONSHIP.get(kind);
	}

	/**
	 * @return the relation kinds shown as the relationship kind (a new set)
	 */
	public static Set<RelationKind> getRelationKinds(RelationshipKind relationship) {
		// Linear scan over RELATIONSHIP in RelationKind order. Every stored value is a constant,
		// so a null relationship matches nothing and yields an empty set.
		EnumSet<RelationKind> result = EnumSet.noneOf(RelationKind.class);
		for (Map.Entry<RelationKind, RelationshipKind> e : RELATIONSHIP.entrySet()) {
			if (e.getValue() == relationship) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	/**
	 * @return the relation kinds shown as one of the relationship kinds (a new set)
	 */
	public static Set<RelationKind> getRelationKinds(Collection<RelationshipKind> relationships) {
		// A null collection yields an empty set, and duplicates add nothing.
		EnumSet<RelationKind> result = EnumSet.noneOf(RelationKind.class);
		if (relationships != null) {
			for (RelationshipKind relationship : relationships) {
				result.addAll(getRelationKinds(relationship));
			}
		}
		return result;
	}

	/**
	 * @return the relation kinds affected by the relationship kinds; those of all for null or none
	 *         (a new set)
	 */
	public static Set<RelationKind> getRelationKindsAffected(Collection<RelationshipKind> relationships) {
		// Null or empty means no filter: the result equals ALL_RELATION_TYPES, but as a fresh
		// modifiable set.
		if (relationships == null || relationships.isEmpty()) {
			return getRelationKinds(ALL);
		}
		return getRelationKinds(relationships);
	}

	/**
	 * @return the relation kind of the relationship between elements of the given kinds, null if
	 *         there is none
	 */
	public static RelationKind getRelationKind(RelationshipKind relationship, ElementKind fromKind,
			ElementKind toKind) {
		// Returns the first match in RelationKind declaration order. put always calls refers, so
		// FROM and TO hold every key of RELATIONSHIP. For example, (INHERITANCE, EVENT, EVENT)
		// gives EVENT_INHERITANCE, and (INHERITANCE, INTERFACE, EVENT) gives null.
		for (Map.Entry<RelationKind, RelationshipKind> e : RELATIONSHIP.entrySet()) {
			RelationKind kind = e.getKey();
			if (e.getValue() == relationship && FROM.get(kind).contains(fromKind) && TO.get(kind).contains(toKind)) {
				return kind;
			}
		}
		return null;
	}

	/**
	 * @return the relation kinds that may start at elements of the kind (a new set)
	 */
	public static Set<RelationKind> getOutRelationKinds(ElementKind kind) {
		// Every relation kind has a FROM entry, so for a kind in ELEMENT_ALL_PERSISTENT this also
		// lists all the fallback kinds.
		return select(FROM, kind);
	}

	/**
	 * @return the relation kinds that may end at elements of the kind (a new set)
	 */
	public static Set<RelationKind> getInRelationKinds(ElementKind kind) {
		return select(TO, kind);
	}

	/**
	 * Inverts one end map: collects each relation kind whose end set contains the element kind.
	 */
	private static Set<RelationKind> select(Map<RelationKind, Set<ElementKind>> map, ElementKind kind) {
		EnumSet<RelationKind> result = EnumSet.noneOf(RelationKind.class);
		for (Map.Entry<RelationKind, Set<ElementKind>> e : map.entrySet()) {
			if (e.getValue().contains(kind)) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	/**
	 * A relation between elements of one kind, counted as INHERITANCE.
	 */
	private static void inheritance(RelationKind kind, ElementKind elementKind) {
		put(kind, RelationshipKind.INHERITANCE, of(elementKind), of(elementKind));
	}

	/** a relation that is no relationship */
	private static void refers(RelationKind kind, Set<ElementKind> from, Set<ElementKind> to) {
		// Map.put replaces any earlier ends for the kind.
		FROM.put(kind, from);
		TO.put(kind, to);
	}

	private static void put(RelationKind kind, RelationshipKind relationship, Set<ElementKind> from,
			Set<ElementKind> to) {
		// Registers the relationship before the ends, so every kind in RELATIONSHIP also has FROM
		// and TO entries.
		RELATIONSHIP.put(kind, relationship);
		refers(kind, from, to);
	}

	/**
	 * Mirrors EnumSet.of(first, rest), which needs at least one element.
	 */
	private static Set<ElementKind> of(ElementKind first, ElementKind... rest) {
		return Collections.unmodifiableSet(EnumSet.of(first, rest));
	}
}
