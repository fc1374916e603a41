package de.vw.exam.server.data.design.testcase;

import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.TagDefType;

/**
 * Reads one attribute of test cases or admin cases: a field of the flow or its documentation, or
 * the value of a tag definition of the test case or admin case stereotype.
 */
public interface ITestCaseAttributeAccessor {

	/** @return the name of the attribute */
	String getName();

	/** @return the type of the attribute's value */
	TagDefType getType();

	/**
	 * @param fullName full name of the flow, for messages
	 * @param flow the test case or admin case
	 * @param tagAssignments the stereotype assignments of the flow
	 * @return the attribute's value, "" when it has none
	 */
	String getValue(IFullNameFetcher fullName, XmAbstractMainFlowPO flow, TagAssignmentsSO tagAssignments);
}
