/*
 * Each accessor stores, when it is created, the stereotype id, whether it serves test cases, and
 * the tag definition's XML id, name, kind and default, so later reads need no access to the tag
 * definition. getValue finds the flow's assignment of the stereotype, then the tag value for the
 * definition, and falls back to the default.
 */
package de.vw.exam.server.data.design.testcase;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.TagDefType;

/**
 * An attribute of test cases or admin cases that is a tag definition of the test case or admin
 * case stereotype: its value in the flow's stereotype assignment, else the tag definition's default.
 */
public final class TestCaseTagValueAttributeAccessor implements ITestCaseAttributeAccessor {

	private final String stereotypeId;

	/**
	 * Compared with whether the flow is a test case, so an accessor answers either only for test
	 * cases or only for other flows.
	 */
	private final boolean forTestCases;

	private final String tagDefinitionId;

	private final String name;

	private final TagDefType type;

	private final String defaultValue;

	private TestCaseTagValueAttributeAccessor(final String stereotypeId, final boolean forTestCases,
			final XmTagDefinitionPO tagDefinition) {
		this.stereotypeId = stereotypeId;
		this.forTestCases = forTestCases;
		// This XML id is the key passed to SOUtil.getTagValue when reading the flow's value.
		this.tagDefinitionId = IdUtilPO.asXML(tagDefinition);
		this.name = tagDefinition.getName();
		this.type = tagDefinition.getTagKind();
		this.defaultValue = tagDefinition.getDefaultValue();
	}

	/**
	 * @param stereotypeId XML id of the test case or admin case stereotype
	 * @param forTestCases whether the stereotype is the one of test cases
	 * @param tagDefinition a tag definition of the stereotype
	 * @return the accessor of the tag definition's values
	 */
	public static TestCaseTagValueAttributeAccessor create(final String stereotypeId, final boolean forTestCases,
			final XmTagDefinitionPO tagDefinition) {
		return new TestCaseTagValueAttributeAccessor(stereotypeId, forTestCases, tagDefinition);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TagDefType getType() {
		return type;
	}

	/** @return the value of the tag for the flow; "" for flows of the other stereotype */
	@Override
	public String getValue(final IFullNameFetcher fullName, final XmAbstractMainFlowPO flow,
			final TagAssignmentsSO tagAssignments) {
		// For example, a test-case accessor given a flow that is not an XmAbstractTestCasePO
		// returns an empty string without looking at the assignments.
		if (forTestCases != (flow instanceof XmAbstractTestCasePO)) {
			return "";
		}
		TagStereotypeAssignmentSO assignment = SOUtil.getAssign(tagAssignments, stereotypeId);
		TagValueSO value = assignment == null ? null : SOUtil.getTagValue(assignment, tagDefinitionId);
		// Without an assignment of the stereotype, or without a value for the tag, the default
		// applies; a missing default gives an empty string.
		String result = value != null ? value.getValue() : defaultValue;
		return result == null ? "" : result;
	}
}
