/*
 * Persists a mapping class: after the base element save, it copies three flags (bus, lean, routed)
 * and three bus descriptors (id, type, type detail) from the transfer object. No value is
 * converted or checked along the way. The persister is built for MAPPING_CLASS only.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGMappingClassTO;

import java.util.EnumSet;

public class SGMappingClassTOPersister
    extends
    SGElementTOPersister<SGMappingClassTO, XmMappingClassPO>
{

    public SGMappingClassTOPersister(String sessionId, IModelAPI modelAPI)
    {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.MAPPING_CLASS));
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmMappingClassPO persObj, SGMappingClassTO editObj,
            SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        // Each setter takes the matching transfer value unchanged; none is passed through
        // getDatabaseString, unlike in the legacy persisters.
        persObj.setBus(editObj.isBus());
        persObj.setLean(editObj.isLean());
        persObj.setRouted(editObj.isRouted());
        persObj.setBusId(editObj.getBusId());
        persObj.setBusType(editObj.getBusType());
        persObj.setBusTypeDetail(editObj.getBusTypeDetail());

    }
}
