/*
 * Collects the ids of stereotypes applicable to test cases and to admin cases once, in the
 * constructor. Each later copyStereoTypeAssignments call then reads the legacy flow's tag
 * assignments and keeps those whose stereotype is in the list for the new flow's kind. It writes
 * fresh copies of them onto the new flow, so the two flows share no assignment objects.
 */
package de.vw.exam.server.bcf.modelling.modul.pm.convert;

import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.FullNameModelElementFetcher;
import de.vw.exam.server.bo.modelling.modelapi.impl.IModelElement;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.testdesign.IMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the stereotype assignments of a legacy flow to a new {@link IMainFlowPO}.
 * <br><br>
 * The ids of all stereotypes applicable to test cases resp. admin cases are collected once;
 * only those {@link TagStereotypeAssignmentSO}s of the legacy flow whose stereotype is applicable
 * to the kind of the new flow are copied (including their tag values).
 */
public class StereotypeAssignmentsConverter {
	/**
	 * Ids are held as Long values from IdUtilElement.asPO, so they can be matched against
	 * IdUtil.asPO of an assignment's stereotype id.
	 */
	private final List<Long> tcStereotypes;
	private final List<Long> acStereotypes;
	private final IModelElement modelElement;
	
	public StereotypeAssignmentsConverter(final IModelAPI modelApi, final IModelElement modelElement) {		
		this.modelElement = modelElement;
		tcStereotypes = new ArrayList<>();
		acStereotypes = new ArrayList<>();	
		
		// A stereotype without a version has no detail to test, so it is skipped. One stereotype
		// may be applicable to both kinds and then sits in both lists.
		final List<IElement> stereotypes = modelApi.findElementsByKind(ElementKind.STEREOTYPE, true);	
		for(IElement stereotype: stereotypes) {
			if(stereotype.hasVersion()) {				
				XmStereotypePO stereotypeDetail = (XmStereotypePO)stereotype.getDetail();
				if(StereotypeUtil.isApplicableSystem(ElementKind.TEST_CASE, stereotypeDetail)) {
					tcStereotypes.add(IdUtilElement.asPO(stereotype));
				}
				if(StereotypeUtil.isApplicableSystem(ElementKind.ADMIN_CASE, stereotypeDetail)) {
					acStereotypes.add(IdUtilElement.asPO(stereotype));
				}
			}
		}	
	}
	
	public void copyStereoTypeAssignments(final XmAbstractMainFlowPO legacyFlow, final IMainFlowPO newFlow) {
		// Any new flow that is not an XmTestCasePO uses the admin case list.
		List<Long> applicable = newFlow instanceof XmTestCasePO ? tcStereotypes : acStereotypes;
		FullNameModelElementFetcher legacyFf = new FullNameModelElementFetcher(modelElement, legacyFlow);
		FullNameModelElementFetcher newFf = new FullNameModelElementFetcher(modelElement, newFlow);
		TagAssignmentsSO legacyTagSO = SOGetterSetter.getTagAssignmentsSO(legacyFf, legacyFlow);
		// Filling an empty assignments object means only the filtered assignments are written to
		// the new flow.
		TagAssignmentsSO newTagSO = EmptySOFactory.getEmptyTagAssignmentsSO();
		
		// select which elements of legacy flow's assigned stereos are an applicable stereo
		for(TagStereotypeAssignmentSO legacyAssSO: legacyTagSO.getAssignedStereotypes()) {
			// For example, if stereotype A is in tcStereotypes only and B is in acStereotypes
			// only, converting to a test case keeps A's assignment and drops B's.
			Long stereoPoId = IdUtil.asPO(legacyAssSO.getStereoId());
			if(applicable.contains(stereoPoId)) {
				newTagSO.getAssignedStereotypes().add(deepCopy(legacyAssSO));
			}	
		}
		
		SOGetterSetter.setTagAssignmentSO(newFf, newFlow, newTagSO);
	}
	
	/**
	 * Copies only the stereotype id and each tag value's definition id and value into newly
	 * created objects. Nothing from the legacy assignment is reused by reference, apart from those
	 * field values.
	 */
	private static TagStereotypeAssignmentSO deepCopy(final TagStereotypeAssignmentSO source) {
		TagStereotypeAssignmentSO target = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
		target.setStereoId(source.getStereoId());
		for(TagValueSO tagValueSO: source.getTagValues()) {
			TagValueSO copy = TagMeta.FACTORY.createTagValueSO();
			copy.setTagDefId(tagValueSO.getTagDefId());
			copy.setValue(tagValueSO.getValue());			
			target.getTagValues().add(copy);
		}
		return target;
	}
}
