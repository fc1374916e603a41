/*
 * Sorts the ElementKind literals into named, unmodifiable groups and records which kinds may
 * directly contain which, so callers can ask membership and containment questions without
 * switching over kinds themselves. The groups are static fields built in declaration order by the
 * private helpers of, union and complement, and many are derived from groups declared above them.
 * The static block then fills two containment tables from those groups: one for persistent
 * objects, and one for transfer objects that extends the first with the kinds existing only as
 * serialized parts. The lookup methods read these tables or switch over a class kind, and map
 * version configuration and picker kinds to the element kinds that represent them.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.*;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups of {@link ElementKind}s (all unmodifiable) and the containment rules of the model: which
 * kinds may contain which.
 */
public final class ElementKindUtil {

	// -------------------------------------------------------------------- structure

	/** the model domains: libraries and test logic */
	public static final Set<ElementKind> MODEL_DOMAINS = of(LIBRARY, TEST_LOGIC);

	/** the kinds of packages: plain packages and model domains */
	public static final Set<ElementKind> PACKAGE_VARIANTS = of(PACKAGE, LIBRARY, TEST_LOGIC);

	// -------------------------------------------------------------------- flows

	/** the current main flows */
	public static final Set<ElementKind> MAIN_FLOW_KINDS = of(TEST_CASE, ADMIN_CASE);

	/** the legacy main flows */
	public static final Set<ElementKind> LEGACY_MAIN_FLOW_KINDS = of(LEGACY_TEST_CASE, LEGACY_ADMIN_CASE);

	/** all main flows, current and legacy */
	public static final Set<ElementKind> ABSTRACT_MAIN_FLOW_KINDS = union(MAIN_FLOW_KINDS, LEGACY_MAIN_FLOW_KINDS);

	/** test cases, current and legacy */
	public static final Set<ElementKind> TEST_CASE_KINDS = of(TEST_CASE, LEGACY_TEST_CASE);

	/** admin cases, current and legacy */
	public static final Set<ElementKind> ADMIN_CASE_KINDS = of(ADMIN_CASE, LEGACY_ADMIN_CASE);

	/** the flows called by other flows */
	public static final Set<ElementKind> SUB_FLOW_KINDS = of(TEST_ACTIVITY, TEST_SEQUENCE);

	/** all test flows */
	public static final Set<ElementKind> TEST_FLOW_KINDS = union(ABSTRACT_MAIN_FLOW_KINDS, SUB_FLOW_KINDS);

	/** what a test group may call: test groups and main flows */
	public static final Set<ElementKind> TEST_GROUP_CALLED = union(of(TEST_GROUP), ABSTRACT_MAIN_FLOW_KINDS);

	/** test case compositions, current and legacy */
	public static final Set<ElementKind> COMPOSITION_KINDS = of(COMPOSITION, TEST_COMPOSITION);

	/** package variants and test cases */
	public static final Set<ElementKind> PACKAGE_VARIANTS_AND_TEST_CASE = union(PACKAGE_VARIANTS, TEST_CASE_KINDS);

	/** elements with a sync id, kept in step with a test specification tool */
	public static final Set<ElementKind> SYNCHRONIZED_ELEMENT_KINDS = of(PACKAGE, TEST_CASE, LEGACY_TEST_CASE);

	/** elements a test specification tool attribute can be mapped to */
	public static final Set<ElementKind> TSS_ATTRIBUTE_MAPPING_KINDS = of(TAG_DEFINITION, CLASSIFICATION_DIMENSION);

	// -------------------------------------------------------------------- serialized content

	/** elements whose implementation may be an activity diagram */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM = union(of(TEST_ACTIVITY,
			OPERATION_IMPLEMENTATION), ABSTRACT_MAIN_FLOW_KINDS);

	/** elements whose implementation may be a sequence diagram */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM = union(of(TEST_SEQUENCE,
			OPERATION_IMPLEMENTATION), ABSTRACT_MAIN_FLOW_KINDS);

	/** elements that may hold any sequence diagram: the elements holding one and the packages above them */
	public static final Set<ElementKind> ELEMENT_CONTAINING_ANY_SEQUENCEDIAGRAM = union(PACKAGE_VARIANTS,
			ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM);

	/** elements whose implementation may be a flow diagram (activity or sequence diagram) */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_FLOWDIAGRAM = union(
			ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM, ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM);

	/** elements with a flow diagram that can be executed */
	public static final Set<ElementKind> ELEMENT_CONTAINING_EXECUTABLE_FLOW_DIAGRAM = ELEMENT_CONTAINING_SERIALIZED_FLOWDIAGRAM;

	/** main flows holding a parameter table of their own */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE = MAIN_FLOW_KINDS;

	/**
	 * elements whose serialized child (parameter table or implementing diagram) scripts address
	 * under the element's own name
	 */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_SCRIPTINGCHILDREN = union(MAIN_FLOW_KINDS,
			ELEMENT_CONTAINING_SERIALIZED_FLOWDIAGRAM);

	/** elements holding a parameter table: parameter tables and main flows with one */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_PARAMETER_TABLE = union(of(PARAMETER_TABLE),
			ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE);

	// -------------------------------------------------------------------- classes and members

	/** the persistent operations; their arguments are serialized into them */
	public static final Set<ElementKind> ELEMENT_OPERATION_PERSISTENT = of(OPERATION_DECLARATION, OPERATION_IMPLEMENTATION);

	/** elements whose browser children are serialized parts of them (arguments, parameter tables) */
	public static final Set<ElementKind> ELEMENT_CONTAINING_SERIALIZED_BROWSERCHILDREN = union(
			ELEMENT_OPERATION_PERSISTENT, ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE);

	/** the classes of the model */
	public static final Set<ElementKind> ELEMENT_REPRESENTING_A_CLASS = of(INTERFACE, IMPLEMENTATION_CLASS,
			MAPPING_CLASS, PARAMETER_CLASS, PARAMETER_GROUP, EVENT);

	/** the classes that may be assigned in system configurations */
	public static final Set<ElementKind> LIBRARY_CLASSES = of(INTERFACE, IMPLEMENTATION_CLASS);

	/** members that come with artificial operations (getters and setters) */
	public static final Set<ElementKind> ELEMENT_WITH_ARTIFICIALOPERATION = of(MAPPING_VARIABLE, PARAMETER,
			EVENT_STATUS_VARIABLE);

	/** classes whose members come with artificial operations */
	public static final Set<ElementKind> ELEMENT_CLASS_WITH_ARTIFICIALOPERATION = of(MAPPING_CLASS, PARAMETER_CLASS,
			PARAMETER_GROUP, EVENT);

	/** elements that are, or come with, operations */
	public static final Set<ElementKind> ELEMENT_REPRESENTING_AN_OPERATION = union(ELEMENT_OPERATION_PERSISTENT,
			ELEMENT_WITH_ARTIFICIALOPERATION);

	/** members of classes holding values */
	public static final Set<ElementKind> ELEMENT_REPRESENTING_AN_ATTRIBUTE_OF_A_CLASS = of(ATTRIBUTE, PARAMETER,
			MAPPING_VARIABLE, EVENT_STATUS_VARIABLE);

	/** members holding values, including enum literals */
	public static final Set<ElementKind> ELEMENT_REPRESENTING_AN_ATTRIBUTE = union(
			ELEMENT_REPRESENTING_AN_ATTRIBUTE_OF_A_CLASS, of(ENUM_LITERAL));

	/** members that may be typed by an enum */
	public static final Set<ElementKind> ENUM_TYPED_KINDS = ELEMENT_REPRESENTING_AN_ATTRIBUTE_OF_A_CLASS;

	/** classes holding parameters */
	public static final Set<ElementKind> PARAMETER_CONTAINER = of(PARAMETER_CLASS, PARAMETER_GROUP);

	/** elements with base elements (inheritance) */
	public static final Set<ElementKind> ELEMENTS_HAVE_TYPE_HIERARCHY = of(INTERFACE, IMPLEMENTATION_CLASS,
			MAPPING_CLASS, PARAMETER_CLASS, EVENT, PARAMETER_SET, PARAMETER_TABLE, TEST_SUITE, SYSTEM_CONFIGURATION,
			SYNCHRONIZATION_CONFIGURATION, CLASSIFICATION_VALUE);

	// -------------------------------------------------------------------- attachments

	/** the kinds stored as attachments */
	public static final Set<ElementKind> ATTACHMENT_KINDS = of(ATTACHMENT, SCRIPT, LIB_MODULE, GENERATOR_DIRECTIVE,
			CLASSIFICATION_CONSTRAINT, SELECTION_STATEMENT);

	/** attachments created with a text content */
	public static final Set<ElementKind> ATTACHMENTS_CREATED_WITH_CONTENT = of(SCRIPT, CLASSIFICATION_CONSTRAINT,
			SELECTION_STATEMENT);

	/** attachments holding classification expressions */
	public static final Set<ElementKind> TAGGER_ATTACHMENTS = of(CLASSIFICATION_CONSTRAINT, SELECTION_STATEMENT);

	// -------------------------------------------------------------------- all

	/** the kinds of versioned objects that are no model elements (configurations, pickers) */
	public static final Set<ElementKind> ELEMENT_UNVERSIONED = of(VERSION_CONFIG, VERSION_PICKER);

	/** the kinds that exist only in transfer objects (views and serialized parts of elements) */
	private static final Set<ElementKind> TO_ONLY = of(ARGUMENT, ARTIFICIAL_OPERATION, ARTIFICIAL_OPERATION_ARGUMENT,
			ACTIVITY_DIAGRAM, SEQUENCE_DIAGRAM, MAIN_FLOW_WITHOUT_IMPL);

	/** the objects of administration and version control */
	public static final Set<ElementKind> ELEMENT_ALL_ADMIN = of(USER, USER_GROUP, USER_CIRCLE);

	/** the kinds of baselines */
	public static final Set<ElementKind> ELEMENT_BASELINES = of(DOMAIN_BASELINE, BACKUP_BASELINE, RELEASE_BASELINE);

	/**
	 * Branches and the two configuration kinds; private because it only serves to exclude these
	 * kinds from the persistent and stereotype groups below.
	 */
	private static final Set<ElementKind> VERSION_CONTROL = of(BRANCH, MODEL_CONFIGURATION, RELEASE_CONFIGURATION);

	/** all kinds of persistent model elements */
	public static final Set<ElementKind> ELEMENT_ALL_PERSISTENT = complement(TO_ONLY, ELEMENT_UNVERSIONED,
			ELEMENT_ALL_ADMIN, ELEMENT_BASELINES, VERSION_CONTROL);

	/** all kinds stored as elements: model elements, configurations and pickers */
	public static final Set<ElementKind> ELEMENT_ALL = union(ELEMENT_ALL_PERSISTENT, ELEMENT_UNVERSIONED);

	/** the persistent elements searched in */
	public static final Set<ElementKind> ELEMENT_ALL_PERSISTENT_SEARCHABLE = ELEMENT_ALL_PERSISTENT;

	/** the elements whose references can be searched for */
	public static final Set<ElementKind> ELEMENT_ALL_REFERENCE_SEARCHABLE = ELEMENT_ALL_PERSISTENT;

	/** the kinds shown in the model browser */
	public static final Set<ElementKind> ELEMENT_ALL_FOR_BROWSER = union(ELEMENT_ALL_PERSISTENT, of(ARGUMENT,
			ARTIFICIAL_OPERATION));

	/** the kinds offered to scripts: those of the browser and the flow diagrams of elements */
	public static final Set<ElementKind> ELEMENT_ALL_FOR_SCRIPTING = union(ELEMENT_ALL_FOR_BROWSER,
			of(ACTIVITY_DIAGRAM, SEQUENCE_DIAGRAM));

	/** the elements the parameter manager works on */
	public static final Set<ElementKind> ELEMENT_FOR_PARAMETERMANAGER = union(TEST_FLOW_KINDS, of(PARAMETER_SET));

	/** elements used by variable mappings */
	public static final Set<ElementKind> ELEMENT_CONTAINING_USING_MAPPINGS = of(SHORT_NAME, MAPPING_VARIABLE,
			MAPPING_CLASS);

	/** elements that have a detail of their own (besides the element version) */
	public static final Set<ElementKind> DETAIL_KINDS = union(ATTACHMENT_KINDS, PACKAGE_VARIANTS, of(ADMIN_CASE,
			ATTRIBUTE, COMPOSITION, ENUM, EVENT_MAPPING, EVENT_STATUS_VARIABLE, INTERFACE, LEGACY_ADMIN_CASE,
			LEGACY_TEST_CASE, ENUM_LITERAL, MAPPING_CLASS, MAPPING_VARIABLE, OPERATION_DECLARATION,
			OPERATION_IMPLEMENTATION, PARAMETER, PARAMETER_SET, PARAMETER_TABLE, PLACEHOLDER, RELATION_DIAGRAM,
			STEREOTYPE, SYNCHRONIZATION_CONFIGURATION, SYSTEM_CONFIGURATION, TAG_DEFINITION, TEST_ACTIVITY,
			TEST_CAMPAIGN, TEST_CASE, TEST_COMPOSITION, TEST_GROUP, TEST_SEQUENCE, TEST_SPEC_TOOL, TEST_SUITE,
			VARIABLE_MAPPING));

	/** elements stereotypes may be assigned to */
	public static final Set<ElementKind> ELEMENTS_WITH_STEREOTYPEASSIGNMENTS = complement(TO_ONLY,
			ELEMENT_UNVERSIONED, ELEMENT_ALL_ADMIN, ELEMENT_BASELINES, VERSION_CONTROL, of(STEREOTYPE, TAG_DEFINITION));

	/** the kinds whose references are written as strings in Python code */
	public static final Set<ElementKind> REFERENCED_IN_PYTHON_AS_STRING = of(SHORT_NAME, ATTACHMENT, SCRIPT,
			LIB_MODULE);

	// -------------------------------------------------------------------- relationship diagrams

	/** elements shown as nodes of relationship diagrams */
	public static final Set<ElementKind> RELATION_DIAGRAM_NODES = union(of(TEST_SUITE, MAPPING_CLASS,
			PARAMETER_CLASS, PARAMETER_GROUP, EVENT, ENUM, INTERFACE, IMPLEMENTATION_CLASS, PARAMETER_SET,
			SYSTEM_CONFIGURATION, TEST_ACTIVITY, TEST_SEQUENCE), ABSTRACT_MAIN_FLOW_KINDS);

	/** nodes of relationship diagrams showing their members */
	public static final Set<ElementKind> RELATION_DIAGRAM_NODES_WITH_CHILDREN = of(MAPPING_CLASS, PARAMETER_CLASS,
			PARAMETER_GROUP, EVENT, ENUM, INTERFACE, IMPLEMENTATION_CLASS);

	/** the members shown in relationship diagram nodes */
	public static final Set<ElementKind> RELATION_DIAGRAM_CHILD_NODES = union(ELEMENT_REPRESENTING_AN_ATTRIBUTE,
			ELEMENT_OPERATION_PERSISTENT);

	// -------------------------------------------------------------------- containment

	private static final Map<ElementKind, Set<ElementKind>> CONTAINERS_PO = new EnumMap<>(ElementKind.class);

	/**
	 * The transfer-object table: a copy of CONTAINERS_PO plus the kinds that only exist as
	 * serialized parts, each mapped to the elements holding them. Both tables are filled once in
	 * the static block and only read afterwards, and their value sets are the same instances as
	 * the public groups.
	 */
	private static final Map<ElementKind, Set<ElementKind>> CONTAINERS_TO = new EnumMap<>(ElementKind.class);

	static {
		// Default rule: every persistent kind, packages and model domains included, may sit in any
		// package variant; the puts that follow override this for kinds with narrower containers.
		// A kind outside ELEMENT_ALL_PERSISTENT gets no entry and so later an empty container set.
		for (ElementKind kind : ELEMENT_ALL_PERSISTENT) {
			CONTAINERS_PO.put(kind, PACKAGE_VARIANTS);
		}
		// Libraries and test logic domains go only into plain packages, not into other libraries
		// or domains.
		CONTAINERS_PO.put(LIBRARY, of(PACKAGE));
		CONTAINERS_PO.put(TEST_LOGIC, of(PACKAGE));
		// Members go into their class only: declarations into interfaces, implementations into
		// implementation classes, attributes into either.
		CONTAINERS_PO.put(OPERATION_DECLARATION, of(INTERFACE));
		CONTAINERS_PO.put(OPERATION_IMPLEMENTATION, of(IMPLEMENTATION_CLASS));
		CONTAINERS_PO.put(ATTRIBUTE, of(INTERFACE, IMPLEMENTATION_CLASS));
		CONTAINERS_PO.put(MAPPING_VARIABLE, of(MAPPING_CLASS));
		// Mapping classes may also be nested in other mapping classes, besides any package
		// variant.
		CONTAINERS_PO.put(MAPPING_CLASS, union(PACKAGE_VARIANTS, of(MAPPING_CLASS)));
		// Parameters belong to either parameter classes or parameter groups, reusing
		// PARAMETER_CONTAINER.
		CONTAINERS_PO.put(PARAMETER, PARAMETER_CONTAINER);
		CONTAINERS_PO.put(EVENT_STATUS_VARIABLE, of(EVENT));
		CONTAINERS_PO.put(ENUM_LITERAL, of(ENUM));
		CONTAINERS_PO.put(CLASSIFICATION_VALUE, of(CLASSIFICATION_DIMENSION));
		CONTAINERS_PO.put(TEST_GROUP, of(TEST_SUITE));
		// A parameter table may stand alone in a package variant or be held by a current main
		// flow; legacy main flows are not in that group.
		CONTAINERS_PO.put(PARAMETER_TABLE, union(PACKAGE_VARIANTS, ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE));
		// putAll must follow every PO put so the transfer table takes the final rules; the four
		// puts after it only add kinds from TO_ONLY, which have no PO entry, so nothing set above
		// is overwritten.
		CONTAINERS_TO.putAll(CONTAINERS_PO);
		// Arguments are serialized into persistent operations, so their containers are the two
		// operation kinds; getDirectContainerTypesPO(ARGUMENT) by contrast gives an empty set.
		CONTAINERS_TO.put(ARGUMENT, ELEMENT_OPERATION_PERSISTENT);
		CONTAINERS_TO.put(ARTIFICIAL_OPERATION, ELEMENT_WITH_ARTIFICIALOPERATION);
		// Diagrams map to the elements whose implementation may be such a diagram, e.g. an
		// ACTIVITY_DIAGRAM transfer object lies in a test activity, an operation implementation or
		// any main flow.
		CONTAINERS_TO.put(ACTIVITY_DIAGRAM, ELEMENT_CONTAINING_SERIALIZED_ACTIVITYDIAGRAM);
		CONTAINERS_TO.put(SEQUENCE_DIAGRAM, ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM);
	}

	private ElementKindUtil() {
	}

	/**
	 * @return the kinds a persistent element of the given kind may be directly contained in (empty
	 *         for kinds that are no contained elements)
	 */
	public static Set<ElementKind> getDirectContainerTypesPO(ElementKind kind) {
		// Null and kinds without an entry both end in the immutable empty set, so callers never
		// get null and may iterate the result at once; the sets returned are unmodifiable.
		Set<ElementKind> result = kind == null ? null : CONTAINERS_PO.get(kind);
		return result == null ? Collections.<ElementKind> emptySet() : result;
	}

	/**
	 * @return the kinds a transfer object of the given kind may be directly contained in, including
	 *         the kinds holding serialized parts
	 */
	public static Set<ElementKind> getDirectContainerTypesTO(ElementKind kind) {
		// Same lookup against the transfer table, so TO-only kinds get an answer too; for each
		// persistent kind the result is the same set instance the PO lookup returns.
		Set<ElementKind> result = kind == null ? null : CONTAINERS_TO.get(kind);
		return result == null ? Collections.<ElementKind> emptySet() : result;
	}

	/**
	 * @return the kinds of the value holding members of a class of the given kind (empty if none)
	 */
	public static Set<ElementKind> getContainedAttributeTypes(ElementKind classKind) {
		// The guard is needed because a switch on a null enum throws a NullPointerException.
		if (classKind == null) {
			return Collections.emptySet();
		}
		// Each class kind maps to exactly one member kind, e.g. PARAMETER_GROUP gives {PARAMETER};
		// every call builds a new unmodifiable set.
		switch (classKind) {
		case INTERFACE:
		case IMPLEMENTATION_CLASS:
			return of(ATTRIBUTE);
		case MAPPING_CLASS:
			return of(MAPPING_VARIABLE);
		case PARAMETER_CLASS:
		case PARAMETER_GROUP:
			return of(PARAMETER);
		case EVENT:
			return of(EVENT_STATUS_VARIABLE);
		case ENUM:
			return of(ENUM_LITERAL);
		// Kinds holding no value members, such as packages or flows, fall through to the empty
		// set.
		default:
			return Collections.emptySet();
		}
	}

	/**
	 * @return the kind of the operations of a class of the given kind: the persistent ones of
	 *         interfaces and implementation classes, {@link ElementKind#ARTIFICIAL_OPERATION} for
	 *         classes whose members come with artificial operations, null for other kinds
	 */
	public static ElementKind getContainedOperationType(ElementKind classKind) {
		// Interfaces and implementation classes own persistent operations; neither is in
		// ELEMENT_CLASS_WITH_ARTIFICIALOPERATION, so testing them first does not change their
		// result.
		if (classKind == INTERFACE) {
			return OPERATION_DECLARATION;
		}
		if (classKind == IMPLEMENTATION_CLASS) {
			return OPERATION_IMPLEMENTATION;
		}
		// Mapping, parameter and event classes have artificial operations for their members.
		// EnumSet answers false for null, so a null kind passes this test and ends in null below.
		if (ELEMENT_CLASS_WITH_ARTIFICIALOPERATION.contains(classKind)) {
			return ARTIFICIAL_OPERATION;
		}
		// Enums, parameter sets and all non-class kinds have no operation kind; callers must
		// handle null.
		return null;
	}

	/**
	 * @return the kind of the objects representing configurations of the given kind
	 */
	public static ElementKind getFor(VersionConfigKind configKind) {
		// Only RELEASE_CONFIG maps to RELEASE_CONFIGURATION; every other value, null included,
		// gives MODEL_CONFIGURATION.
		return configKind == VersionConfigKind.RELEASE_CONFIG ? RELEASE_CONFIGURATION : MODEL_CONFIGURATION;
	}

	/**
	 * @return the kind of the objects representing pickers of the given kind
	 */
	public static ElementKind getFor(VersionPickerKind pickerKind) {
		// Null is caught before the switch, which would throw on it, and gets the same domain
		// baseline as the default branch.
		if (pickerKind == null) {
			return DOMAIN_BASELINE;
		}
		switch (pickerKind) {
		case RELEASE_BASELINE:
			return RELEASE_BASELINE;
		case BACKUP_BASELINE:
			return BACKUP_BASELINE;
		// All other picker kinds are represented by DOMAIN_BASELINE.
		default:
			return DOMAIN_BASELINE;
		}
	}

	/**
	 * Splitting off the first kind makes at least one argument mandatory, as EnumSet.of needs it;
	 * the set is wrapped read-only before it becomes a group.
	 */
	private static Set<ElementKind> of(ElementKind first, ElementKind... rest) {
		return Collections.unmodifiableSet(EnumSet.of(first, rest));
	}

	/**
	 * The annotation silences the generic varargs warning; the array is only read in the loop,
	 * never stored or handed on.
	 */
	@SafeVarargs
	private static Set<ElementKind> union(Set<ElementKind>... sets) {
		// Copies every group into a new EnumSet, so overlapping groups merge without duplicates
		// and the result stays apart from its sources; e.g. union(MAIN_FLOW_KINDS,
		// LEGACY_MAIN_FLOW_KINDS) holds all four main flow kinds.
		EnumSet<ElementKind> result = EnumSet.noneOf(ElementKind.class);
		for (Set<ElementKind> set : sets) {
			result.addAll(set);
		}
		// Wrapped read-only like the single-kind groups, so no caller can alter a shared constant.
		return Collections.unmodifiableSet(result);
	}

	@SafeVarargs
	private static Set<ElementKind> complement(Set<ElementKind>... sets) {
		// Starts from every literal and removes each listed group, so kinds added to ElementKind
		// later land in the result by default; ELEMENT_ALL_PERSISTENT and
		// ELEMENTS_WITH_STEREOTYPEASSIGNMENTS are built this way.
		EnumSet<ElementKind> result = EnumSet.allOf(ElementKind.class);
		for (Set<ElementKind> set : sets) {
			result.removeAll(set);
		}
		return Collections.unmodifiableSet(result);
	}
}
