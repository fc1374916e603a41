/*
 * Creates event mapping elements with empty mapping content. makeNewPO wraps a new
 * XmEventMappingPO. fillPO gets an empty mapping object from EmptySOFactory and stores it on the
 * new object through SOGetterSetter, using the given name fetcher. Nothing from the
 * CreateEventMappingTO is read, so new mappings differ only in what the inherited steps set.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmEventMappingPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.em.EMEventMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateEventMappingTO;

public class EventMappingPOCreator extends
		AbstractPOCreator<XmEventMappingPO, CreateEventMappingTO> {

	protected EventMappingPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.EVENT_MAPPING);
	}

	@Override
	public EventMappingPOCreator clone(String realSessionId,
			IModelAPI realModelAPI) {
		return new EventMappingPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmEventMappingPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmEventMappingPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmEventMappingPO po,
			CreateEventMappingTO createElement) {
		EMEventMappingSO so = EmptySOFactory.getEmptyEMEventMappingSO();
		SOGetterSetter.setEventMappingSO(fullName, po, so);
	}

}
