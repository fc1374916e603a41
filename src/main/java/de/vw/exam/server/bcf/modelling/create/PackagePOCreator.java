/*
 * Creates package POs and attaches an empty synchronization context structure to each one. The
 * public constructor fixes the kind to PACKAGE. The protected one lets subclasses such as
 * LibraryPOCreator reuse the same steps with another element kind.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreatePackageTO;

public class PackagePOCreator extends AbstractPOCreator<XmPackagePO, CreatePackageTO>{
	
    public PackagePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.PACKAGE);
    }

	/**
	 * Subclasses pass their own element kind here, while the PO type stays XmPackagePO.
	 */
	protected PackagePOCreator(String sessionId, IModelAPI modelAPI, ElementKind elementKind) {
		super(sessionId, modelAPI, elementKind);
	}
	
	@Override
	public PackagePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		// The copy is built with the public constructor, so its element kind is always PACKAGE.
		return new PackagePOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmPackagePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmPackagePO());	
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmPackagePO po, CreatePackageTO createElement) {
		RQSynchronizationContextSO so = EmptySOFactory.getEmptyRQSynchronizationContextSO();
		// The context structure comes empty from EmptySOFactory and is stored through
		// SOGetterSetter; no data from the create TO is used.
		SOGetterSetter.setSyncContextSO(fullName, po, so );
	}

}
