/*
 * Persists a mapping variable in two parts. First, four scalar fields are copied from the transfer
 * object after the base save. Second, the default short name is stored as a one-to-one
 * MAPPING_VARIABLE_DEFAULT_SHORT_NAME relation through the inherited propsPersister. That call
 * gets the persistent object passed through IdUtilPO.asPO, together with the same model API and
 * save context as the scalar update.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.scripting.SGMappingVariableTO;

import java.util.EnumSet;

public class SGMappingVariableTOPersister
    extends
    SGElementTOPersister<SGMappingVariableTO, XmMappingVariablePO>
{

    public SGMappingVariableTOPersister(String sessionId, IModelAPI modelAPi)
    {
        super(sessionId, modelAPi, EnumSet.of(ElementKind.MAPPING_VARIABLE));
    }

    @Override
    protected void save(IFullNameFetcher fullName,
            XmMappingVariablePO persObj, SGMappingVariableTO editObj,
            SaveContext ctx)
    {
        super.save(fullName, persObj, editObj, ctx);

        // The attribute type is read with getAttributeType but stored with setAttrType; the other
        // three values keep matching names on both sides.
        persObj.setAttrType(editObj.getAttributeType());
        persObj.setBusId(editObj.getBusId());
        persObj.setBusTypeDetail(editObj.getBusTypeDetail());
        persObj.setPyType(editObj.getPyType());

        /* default shortname */
        propsPersister.save1To1Relation(IdUtilPO.asPO(persObj),
                RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME,
                editObj.getDefaultShortname(), modelAPI, ctx);
    }

}
