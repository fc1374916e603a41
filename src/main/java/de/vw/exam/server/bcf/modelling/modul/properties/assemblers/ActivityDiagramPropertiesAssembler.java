/*
 * Produces activity diagram details properties. The TO gets lock information for an
 * ACTIVITY_DIAGRAM element. The diagram's settings object is then fetched through SOGetterSetter
 * from the caller's fetcher and the detail PO. Its three show-name display flags are copied onto
 * the result.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.ActivityDiagramDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

public class ActivityDiagramPropertiesAssembler extends
		PropertiesTOAssembler<ActivityDiagramDetailsPropertiesTO, XmAbstractFlowPO> {

	public ActivityDiagramPropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public ActivityDiagramDetailsPropertiesTO assembleDetails(IFullNameFetcher fetcher, IElement detailsPO) {
		ActivityDiagramDetailsPropertiesTO result = PropertiesMeta.FACTORY.createActivityDiagramDetailsPropertiesTO();
		// The kind is fixed to ACTIVITY_DIAGRAM rather than read from detailsPO, so the lock fill
		// is tagged the same way whatever element is passed in.
		fillLockedObjectTOOnLoad(result, ElementKind.ACTIVITY_DIAGRAM, detailsPO, true);
		// The settings object is read with the fetcher given to this call, not one held by the
		// assembler.
		final ADActivityDiagramSO diagramSO = SOGetterSetter.getActivityDiagramSO(fetcher, getDetailPO(detailsPO));
		result.setShowActionClassnames(diagramSO.getShowActionClassNames());
		result.setShowActionFullnames(diagramSO.getShowActionFullNames());
		result.setShowActivityFullnames(diagramSO.getShowActivityFullNames());
		return result;
	}
}
