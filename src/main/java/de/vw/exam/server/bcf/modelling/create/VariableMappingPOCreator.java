/*
 * Creates the persisted form of a new variable mapping by copying the requested category onto the
 * PO and attaching an empty mapping structure. Unlike the other creators here, fillPO stores the
 * structure through a full-name fetcher built from this creator's model API and the new PO,
 * instead of the fetcher passed in.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateVariableMappingTO;

public class VariableMappingPOCreator extends
        AbstractPOCreator<XmVariableMappingPO, CreateVariableMappingTO> {


    protected VariableMappingPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.VARIABLE_MAPPING);
    }

    @Override
    public VariableMappingPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new VariableMappingPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmVariableMappingPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmVariableMappingPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmVariableMappingPO po,
            CreateVariableMappingTO createElement) {
        // The category is set before the fetcher is built from the PO, so the fetcher is created
        // around a PO that already has its category in place.
        po.setCategory(createElement.getCategory());
        final VMVariableMappingSO so = EmptySOFactory
                .getEmptyVMVariableMappingSO();
        final IFullNameFetcher fullNameFetcher = new FullNameModelAPIFetcher(
                modelAPI(), po);
        SOGetterSetter.setVariableMappingSO(fullNameFetcher, po, so);
    }

}
