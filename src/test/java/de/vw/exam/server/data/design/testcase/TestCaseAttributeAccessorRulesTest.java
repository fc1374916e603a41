/*
 * Checks the attribute accessors for test cases and admin cases. Field accessors declare through
 * isValidFor which element kinds they serve, and return one string per flow, empty for unset
 * fields. Tag value accessors read one tag of one stereotype and fall back to the tag definition's
 * default value. The flow helper gives each flow an id and an empty element version before it is
 * used.
 */
package de.vw.exam.server.data.design.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The attributes of test cases and admin cases that the execution structure export writes: fields
 * of the flow and its documentation, and the tag values of the test case or admin case stereotype.
 */
class TestCaseAttributeAccessorRulesTest {

	@Test
	void fieldAttributesOfTestCasesAndAdminCases() {
		XmTestCasePO testCase = flow(new XmTestCasePO(), 1L);
		testCase.setVersion("2.1");
		testCase.setDuration("5 min");
		DocSO doc = EmptySOFactory.getEmptyDocSO();
		doc.setDescription("<p>checks</p>");
		// The documentation is attached through SOGetterSetter, and the description accessor reads
		// it from there.
		SOGetterSetter.setDocSO(null, testCase, doc);
		XmAdminCasePO adminCase = flow(new XmAdminCasePO(), 2L);

		Map<String, String> ofTestCase = new TreeMap<>();
		Map<String, String> ofAdminCase = new TreeMap<>();
		// Results are collected in TreeMaps, so the expected strings list the names in sorted
		// order.
		for (TestCaseFieldAttributeAccessor a : TestCaseFieldAttributeAccessor.getAllFieldAttributeAccessors()) {
			if (a.isValidFor(ElementKind.TEST_CASE)) {
				ofTestCase.put(a.getName(), a.getValue(null, testCase, null));
			}
			if (a.isValidFor(ElementKind.LEGACY_ADMIN_CASE)) {
				ofAdminCase.put(a.getName(), a.getValue(null, adminCase, null));
			}
		}
		// Unset fields read as empty strings, not null, and the description keeps its markup.
		assertEquals("{beschreibung=, description=<p>checks</p>, duration=5 min, history=, implementation_priority=,"
				+ " risk_evaluation=, testCaseId=, version=2.1}", ofTestCase.toString());
		// Only four accessors are valid for LEGACY_ADMIN_CASE; the test-case-only ones are
		// skipped.
		assertEquals("{beschreibung=, description=, duration=, history=}", ofAdminCase.toString());
	}

	@Test
	void tagValuesOfTheFlowsStereotype() {
		XmTagDefinitionPO risk = new XmTagDefinitionPO();
		risk.setId(new IdObjBranchVersion(15L, 1, 1));
		risk.setElementVersion(new XmElementVersionPO());
		risk.setName("risk");
		risk.setTagKind(TagDefType.STRING);
		risk.setDefaultValue("low");
		// Both accessors read tag definition 15 under stereotype I14. With true the accessor
		// serves test cases; with false it serves admin cases.
		TestCaseTagValueAttributeAccessor forTestCases = TestCaseTagValueAttributeAccessor.create("I14", true, risk);
		TestCaseTagValueAttributeAccessor forAdminCases = TestCaseTagValueAttributeAccessor.create("I14", false, risk);

		XmTestCasePO testCase = flow(new XmTestCasePO(), 1L);
		TagAssignmentsSO tags = EmptySOFactory.getEmptyTagAssignmentsSO();
		// No value is assigned yet, so the definition's default low is returned.
		assertEquals("low", forTestCases.getValue(new FullNameStringFetcher("T"), testCase, tags));
		// The empty assignments get stereotype I14 and a value for tag I15, the id of the
		// definition above.
		SOUtil.getTagValue(SOUtil.getAssign(tags, "I14", true), "I15", true).setValue("high");
		assertEquals("high", forTestCases.getValue(null, testCase, tags));
		// a value of another stereotype does not count
		TagAssignmentsSO other = EmptySOFactory.getEmptyTagAssignmentsSO();
		SOUtil.getTagValue(SOUtil.getAssign(other, "I99", true), "I15", true).setValue("high");
		assertEquals("low", forTestCases.getValue(null, testCase, other));
		// flows of the other stereotype have no value
		assertEquals("", forAdminCases.getValue(null, testCase, tags));
		assertEquals("", forTestCases.getValue(null, flow(new XmAdminCasePO(), 2L), tags));
		risk.setDefaultValue(null);
		// With no default and no assigned value, the result is empty text.
		assertEquals("", TestCaseTagValueAttributeAccessor.create("I14", true, risk).getValue(null, testCase, other));
	}

	private static <T extends XmAbstractMainFlowPO> T flow(final T flow, final long id) {
		flow.setId(new IdObjBranchVersion(id, 1, 1));
		flow.setElementVersion(new XmElementVersionPO());
		return flow;
	}
}
