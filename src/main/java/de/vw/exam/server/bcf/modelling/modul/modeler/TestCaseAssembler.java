/*
 * Resolves a mix of test case and package ids into the test case detail POs they contain.
 * assembleTestCases loads the elements restricted to the kinds in PACKAGE_VARIANTS_AND_TEST_CASE
 * and keeps details that are legacy or regular test cases. For a package detail it loads that
 * package's children with the same kinds and recurses, so nested packages are flattened depth
 * first into one list.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TestCaseAssembler extends ElementTOAssembler {

	public TestCaseAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	public List<XmAbstractTestCasePO> assembleTestCases(Collection<Long> elementIds) {
		List<XmAbstractTestCasePO> result = new ArrayList<XmAbstractTestCasePO>();
		Map<Long, IElement> elements = modelAPI.getElementsById(elementIds, ElementKindUtil.PACKAGE_VARIANTS_AND_TEST_CASE, true);
		for (IElement element : elements.values()) {
			XmElementDetailPO detail = element.getDetail();
			if (detail instanceof XmLegacyTestCasePO) {
				result.add((XmLegacyTestCasePO) detail);
			} else {
				if (detail instanceof XmTestCasePO) {
					result.add((XmTestCasePO) detail);
				} else {
					// Details of any other type add nothing. Results are not deduplicated, so a
					// test case passed directly and also reached through its package appears
					// twice.
					if (detail instanceof XmPackagePO) {
						Map<Long, IElement> children = modelAPI.findElementsByParentId(IdUtilElement.asPO(element), ElementKindUtil.PACKAGE_VARIANTS_AND_TEST_CASE, true);
						result.addAll(assembleTestCases(children.keySet()));
					}
				}
			}
		}
		return result;
	}
}
