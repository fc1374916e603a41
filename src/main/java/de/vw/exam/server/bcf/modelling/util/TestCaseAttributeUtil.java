/*
 * Builds the attribute accessors of test cases and admin cases: one per tag definition linked to a
 * given stereotype plus the built-in field accessors valid for the element kind, keyed by name.
 * getAttributeAccessors returns the same accessors as a list sorted by name, and getTestCaseId
 * picks an id depending on the element kind.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.testcase.ITestCaseAttributeAccessor;
import de.vw.exam.server.data.design.testcase.TestCaseFieldAttributeAccessor;
import de.vw.exam.server.data.design.testcase.TestCaseTagValueAttributeAccessor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCaseAttributeUtil {

	private TestCaseAttributeUtil() {
	}

	/**
	 * Liefert eine nach Namen sortierte Liste aller Attribute für das gegebene Element.
	 */
	public static List<ITestCaseAttributeAccessor> getAttributeAccessors(String sessionId, IModelAPI modelAPI,
			ElementKind kind, Long stereotypeId) 
	{
		final Map<String, ITestCaseAttributeAccessor> attributes = getAttributeAccessorsMap(sessionId, modelAPI, kind,
				stereotypeId);

		int size = attributes.size();
		final List<ITestCaseAttributeAccessor> attributeAccessors = new ArrayList<>(size);
		final String[] names = attributes.keySet().toArray(new String[size]);
		// Natural String order, so with names "b", "A", "a" the list becomes A, a, b.
		Arrays.sort(names);
		for (String name : names) {
			ITestCaseAttributeAccessor aa = attributes.get(name);
			attributeAccessors.add(aa);
		}
		return attributeAccessors;
	}

	/**
	 * Liefert eine Liste aller Attribute für das gegebene Element.
	 */
	public static Map<String, ITestCaseAttributeAccessor> getAttributeAccessorsMap(
			String sessionId, IModelAPI modelAPI, ElementKind kind,
			Long stereotypeId) {

		final Map<String, ITestCaseAttributeAccessor> attributes = new HashMap<>(30);

		// Only these four kinds get attributes; any other kind returns the empty map.
		final boolean isForTestCases = (kind == ElementKind.LEGACY_TEST_CASE || kind == ElementKind.TEST_CASE);
		final boolean isForAdminCases = (kind == ElementKind.LEGACY_ADMIN_CASE || kind == ElementKind.ADMIN_CASE);
		if (!isForTestCases && !isForAdminCases) {
			return attributes;
		}

		// Relations of kind TAG_DEFINITION_OF_STEREOTYPE for the given stereotype, whose ids lead
		// to the tag definitions.
		final List<XmElementRelationPO> rel = modelAPI.findRelation(IdUtil.NULLID_PO, stereotypeId,
				RelationKind.TAG_DEFINITION_OF_STEREOTYPE);
		final Set<Long> tagDefIds = IdUtilPO.fromIdAsPOSet1(rel);
		final String stereoId = IdUtil.asXML(stereotypeId);
		final Map<Long, IElement> tagDefs = modelAPI.getElementsById(tagDefIds, ElementKind.TAG_DEFINITION, true);
		for (IElement element : tagDefs.values()) {
			// Tag definitions without version detail are skipped because the accessor is built
			// from that detail.
			if (!element.hasVersionDetail()) {
				// Achtung, kann das auch vorkommen?????!!!
				continue;
			}
			TestCaseTagValueAttributeAccessor aa = TestCaseTagValueAttributeAccessor.create(stereoId, isForTestCases, (XmTagDefinitionPO) (element.getDetail()));
			attributes.put( aa.getName(), aa);
		}

		// Field accessors are put after the tag value accessors, so a field accessor replaces a
		// tag value accessor with the same name.
		for (TestCaseFieldAttributeAccessor aa : TestCaseFieldAttributeAccessor.getAllFieldAttributeAccessors()) {
			if (aa.isValidFor(kind)) {
				attributes.put(aa.getName(), aa);
			}
		}

		return attributes;
	}

	/**
	 * Ermittelt die Test-Case-ID für das gegebene Element oder liefert null, wenn das Element
	 * nicht dazu gehört (kein Testfall, kein Administrationsfall).
	 */
	public static String getTestCaseId(IElement element) {
		// Admin cases use their uuid, test cases the test case id stored in their detail.
		switch (element.getElementKind()) {
			case LEGACY_ADMIN_CASE:
			case ADMIN_CASE:
				return element.getUuid();
			case LEGACY_TEST_CASE:
			case TEST_CASE:
				if (element.hasVersionDetail()) {
					return ((XmAbstractTestCasePO) element.getDetail()).getTestCaseId();
				}
			// A test case without version detail falls through to null, like every other kind.
			break;
			default:
			break;
		}
		
		return null;
	}
}
