/*
 * Maps each element kind to the persistent class that stores its versions; the map is filled once
 * in a static block and only read afterwards. Several kinds may share one class: six kinds share
 * XmAttachmentPO, and seven kinds without detail share XmElementVersionPO. getPOClass looks up the
 * class and rejects unmapped kinds, and hasDetail separates detail classes from the rest by type.
 * getTablename reads the table name from the class's @Table annotation, so no table name is kept
 * twice.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.mappings.XmEventMappingPO;
import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.modeldoc.XmRelationDiagramPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmPlaceholderPO;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterTablePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestActivityPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.data.design.po.testexecution.XmTestCampaignPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumLiteralPO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumPO;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.EnumMap;
import java.util.Map;

import javax.persistence.Table;

/**
 * Which persistent class holds the versions of an element kind: the detail class (with its table
 * XMELMT&lt;kind&gt;) or, for kinds without detail, {@link XmElementVersionPO} alone.
 */
public final class MapElementKindToPODao {

	/**
	 * EnumMap keeps one slot per ElementKind, and get on a kind that no put covered, or on null,
	 * returns null; the three lookups turn that into false or an IllegalArgumentException. The
	 * field must stay above the static block, because Java runs static initializers in text order
	 * and put would otherwise meet a null map.
	 */
	private static final Map<ElementKind, Class<? extends IElementVersionPO>> KIND_TO_CLASS = new EnumMap<>(
			ElementKind.class);

	static {
		// Each kind should appear in exactly one put call, because a second call for the same kind
		// replaces the first class in the map. A new ElementKind that is stored as element
		// versions needs a line here, or getPOClass and getTablename throw for it.
		put(XmAdminCasePO.class, ElementKind.ADMIN_CASE);
		put(XmAttachmentPO.class, ElementKind.ATTACHMENT, ElementKind.SCRIPT, ElementKind.LIB_MODULE,
				ElementKind.GENERATOR_DIRECTIVE, ElementKind.SELECTION_STATEMENT, ElementKind.CLASSIFICATION_CONSTRAINT);
		put(XmAttributePO.class, ElementKind.ATTRIBUTE);
		put(XmCompositionPO.class, ElementKind.COMPOSITION);
		put(XmEnumPO.class, ElementKind.ENUM);
		put(XmEnumLiteralPO.class, ElementKind.ENUM_LITERAL);
		put(XmEventMappingPO.class, ElementKind.EVENT_MAPPING);
		put(XmEventStatusVariablePO.class, ElementKind.EVENT_STATUS_VARIABLE);
		put(XmInterfacePO.class, ElementKind.INTERFACE);
		put(XmLegacyAdminCasePO.class, ElementKind.LEGACY_ADMIN_CASE);
		put(XmLegacyTestCasePO.class, ElementKind.LEGACY_TEST_CASE);
		put(XmMappingClassPO.class, ElementKind.MAPPING_CLASS);
		put(XmMappingVariablePO.class, ElementKind.MAPPING_VARIABLE);
		put(XmOperationDeclarationPO.class, ElementKind.OPERATION_DECLARATION);
		put(XmOperationPO.class, ElementKind.OPERATION_IMPLEMENTATION);
		put(XmPackagePO.class, ElementKind.PACKAGE, ElementKind.LIBRARY, ElementKind.TEST_LOGIC);
		put(XmParameterPO.class, ElementKind.PARAMETER);
		put(XmParameterSetPO.class, ElementKind.PARAMETER_SET);
		put(XmParameterTablePO.class, ElementKind.PARAMETER_TABLE);
		put(XmPlaceholderPO.class, ElementKind.PLACEHOLDER);
		put(XmRelationDiagramPO.class, ElementKind.RELATION_DIAGRAM);
		put(XmStereotypePO.class, ElementKind.STEREOTYPE);
		put(XmSynchronizationConfigurationPO.class, ElementKind.SYNCHRONIZATION_CONFIGURATION);
		put(XmSystemConfigurationPO.class, ElementKind.SYSTEM_CONFIGURATION);
		put(XmTagDefinitionPO.class, ElementKind.TAG_DEFINITION);
		put(XmTestActivityPO.class, ElementKind.TEST_ACTIVITY);
		put(XmTestCampaignPO.class, ElementKind.TEST_CAMPAIGN);
		put(XmTestCasePO.class, ElementKind.TEST_CASE);
		put(XmTestCompositionPO.class, ElementKind.TEST_COMPOSITION);
		put(XmTestGroupPO.class, ElementKind.TEST_GROUP);
		put(XmTestSequencePO.class, ElementKind.TEST_SEQUENCE);
		put(XmTestSpecToolPO.class, ElementKind.TEST_SPEC_TOOL);
		put(XmTestSuitePO.class, ElementKind.TEST_SUITE);
		put(XmVariableMappingPO.class, ElementKind.VARIABLE_MAPPING);
		// Kinds listed here have no class of their own and map to XmElementVersionPO. getPOClass
		// succeeds for them, while hasDetail depends only on whether that class is an
		// XmElementDetailPO subtype.
		put(XmElementVersionPO.class, ElementKind.CLASSIFICATION_DIMENSION, ElementKind.CLASSIFICATION_VALUE,
				ElementKind.EVENT, ElementKind.IMPLEMENTATION_CLASS, ElementKind.PARAMETER_CLASS,
				ElementKind.PARAMETER_GROUP, ElementKind.SHORT_NAME);
	}

	private MapElementKindToPODao() {
		// utility
	}

	/**
	 * Varargs helper that registers one persistent class for several kinds in a single line; with
	 * no kinds given it adds nothing.
	 */
	private static void put(final Class<? extends IElementVersionPO> poClass, final ElementKind... kinds) {
		for (ElementKind kind : kinds) {
			KIND_TO_CLASS.put(kind, poClass);
		}
	}

	/** @return whether the versions of elements of the kind have a detail */
	public static boolean hasDetail(final ElementKind kind) {
		// Unlike getPOClass this never throws: an unmapped or null kind counts as having no
		// detail.
		Class<? extends IElementVersionPO> poClass = KIND_TO_CLASS.get(kind);
		// isAssignableFrom accepts XmElementDetailPO and all its subclasses. For example
		// STEREOTYPE maps to XmStereotypePO, which extends XmElementDetailPO, so it yields true.
		return poClass != null && XmElementDetailPO.class.isAssignableFrom(poClass);
	}

	/**
	 * @return the detail class of the kind, {@link XmElementVersionPO} for kinds without detail
	 * @throws IllegalArgumentException for kinds that are no element versions
	 */
	public static Class<? extends IElementVersionPO> getPOClass(final ElementKind kind) {
		Class<? extends IElementVersionPO> poClass = KIND_TO_CLASS.get(kind);
		if (poClass == null) {
			throw new IllegalArgumentException("Elements of kind " + kind + " are not stored as element versions");
		}
		return poClass;
	}

	/**
	 * @return the table of the kind's detail, XMELMTVERSION for kinds without detail
	 * @throws IllegalArgumentException for kinds that are no element versions
	 */
	public static String getTablename(final ElementKind kind) {
		// Reads the annotation at run time from the mapped class itself. Every class registered
		// above must carry @Table directly, otherwise getAnnotation returns null and name() throws
		// a NullPointerException. Example: getTablename(STEREOTYPE) gives XmStereotypePO's table
		// XMELMTSTEREO.
		return getPOClass(kind).getAnnotation(Table.class).name();
	}
}
