/*
 * Builds the persistent object for a new stereotype. makeNewPO sets up a fresh XmStereotypePO.
 * fillPO records which element kinds the stereotype applies to and stores its icon and font
 * settings in an icon data structure. Relations come from the inherited code, and clone binds a
 * new creator to another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.icon.IconDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.create.CreateStereotypeTO;

public class StereotypePOCreator extends
        AbstractPOCreator<XmStereotypePO, CreateStereotypeTO> {

    protected StereotypePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.STEREOTYPE);
    }

    @Override
    public StereotypePOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new StereotypePOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmStereotypePO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmStereotypePO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmStereotypePO po,
            CreateStereotypeTO createElement) {
        // The requested kinds are cut down to ELEMENTS_WITH_STEREOTYPEASSIGNMENTS, so a kind
        // outside that set is dropped without error; if nothing overlaps, the stereotype applies
        // to no kinds.
        po.setApplicableTo(ElementKind.getEnumeratorClass().intersectionOf(
                createElement.getApplicableTo(),
                ElementKindUtil.ELEMENTS_WITH_STEREOTYPEASSIGNMENTS
                ));
        // Colours, font and icon data are copied one by one into an empty structure, which is then
        // stored on the PO as a whole.
        IconDataSO so = EmptySOFactory.getEmptyIconDataSO();
        so.setBgColor(createElement.getBgColor());
        so.setFgColor(createElement.getFgColor());
        so.setFontName(createElement.getFontName());
        so.setFontSize(createElement.getFontSize());
        so.setFontStyle(createElement.getFontStyle());
        so.setIconData(createElement.getIconData());
        SOGetterSetter.setIconDataSO(fullName, po, so);
    }
}
