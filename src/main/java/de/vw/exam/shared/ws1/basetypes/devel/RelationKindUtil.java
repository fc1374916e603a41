/*
 * Fixed groups of RelationKind constants for filtering relations. Each group is an unmodifiable
 * EnumSet built by of, except REAL_RELATIONS, which the static block computes by taking kinds away
 * from all relation kinds.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.RelationKind.*;

import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Groups of relation kinds; all unmodifiable.
 */
public final class RelationKindUtil {

	/** inheritance between classes */
	public static final Set<RelationKind> RELATION_CLASS_INHERITANCE = of(INTERFACE_INHERITANCE,
			IMPLEMENTATION_INHERITANCE, MAPPING_CLASS_INHERITANCE, PARAMETER_CLASS_INHERITANCE, EVENT_INHERITANCE,
			INTERFACE_IMPLEMENTATION);

	/** inheritance where an element has at most one base element */
	public static final Set<RelationKind> SINGLE_INHERITANCE = of(IMPLEMENTATION_INHERITANCE,
			MAPPING_CLASS_INHERITANCE, PARAMETER_CLASS_INHERITANCE, EVENT_INHERITANCE, SYNC_CONFIG_INHERITANCE,
			CLASSIFICATION_VALUE_INHERITANCE);

	/** the references of implementations (flows and operations) to other elements */
	public static final Set<RelationKind> IMPLEMENTATION_REFERS_ANY = of(FLOW_IMPLEMENTATION_REFERS,
			OPERATION_REFERS, FLOW_CALLS_FLOW);

	/** the references of implementations except those into placeholders */
	public static final Set<RelationKind> IMPLEMENTATION_REFERS_ANY_BUT_PLACEHOLDER = IMPLEMENTATION_REFERS_ANY;

	/** the references of parameter tables */
	public static final Set<RelationKind> PARAMETER_TABLE_PO_REFERS_ANY = of(PARAM_TABLE_TO_PARAM);

	/** the references of variable mappings */
	public static final Set<RelationKind> VARIABLE_MAPPING_REFERS = of(VARIABLE_MAPPING_TO_CLASS,
			VARIABLE_MAPPING_TO_SHORT_NAME, VARIABLE_MAPPING_TO_VARIABLE);

	/** the references of typed members to their default enum literal */
	public static final Set<RelationKind> ATTRIBUTE_REFERS_LITERAL = of(DEFAULT_LITERAL);

	/**
	 * relations users create and delete themselves; the others follow from the elements' content
	 * (references in texts, diagrams and serialized data)
	 */
	public static final Set<RelationKind> REAL_RELATIONS;

	static {
		// Starts from every kind, so any relation kind not named below counts as real.
		EnumSet<RelationKind> real = EnumSet.allOf(RelationKind.class);
		// Removes the kinds that follow from content. For example, FLOW_CALLS_FLOW is not real,
		// while INTERFACE_INHERITANCE, not listed here, stays.
		real.removeAll(EnumSet.of(FLOW_IMPLEMENTATION_REFERS, OPERATION_REFERS, FLOW_CALLS_FLOW, ATTACHMENT_REFERS,
				RELATION_DIAGRAM_REFERS, TEST_GROUP_CALLS_FLOW, TEST_GROUP_CALLS_TEST_GROUP, PARAM_TABLE_TO_PARAM,
				ASSIGNED_STEREOTYPE, DEFAULT_LITERAL, TYPE_IS_ENUM, DOMAIN_TO_DOMAIN, PKG_SYNCCONTEXT_REFERS,
				COMPOSITION_USES_PARAMETER_SET, TEST_CAMPAIGN_REFERS_VERSION_CONFIG));
		// Relies on VARIABLE_MAPPING_REFERS being declared above this block: static fields
		// initialize in textual order, and a null argument here would throw NullPointerException.
		real.removeAll(VARIABLE_MAPPING_REFERS);
		// All removals run on the local copy before it is wrapped, so the published set never
		// changes afterwards.
		REAL_RELATIONS = Collections.unmodifiableSet(real);
	}

	private RelationKindUtil() {
	}

	/**
	 * Mirrors EnumSet.of(first, rest), which needs at least one element.
	 */
	private static Set<RelationKind> of(RelationKind first, RelationKind... rest) {
		return Collections.unmodifiableSet(EnumSet.of(first, rest));
	}
}
