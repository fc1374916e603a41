/*
 * Bulk assembler that produces ADClassTOs for elements of the class-representing kinds and joins a
 * master assembler's group, so related assemblers can find each other as siblings. Loading also
 * collects auth-model visibilities for the requested ids, and each TO is filled with its full name
 * and the common element fields.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.ad.ADClassTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class ADClassTOBulkAssembler extends TOBulkAssembler<ADClassTO> {
    public ADClassTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI, TOBulkAssembler<?> master) {
        super(sessionId, hasModelAPI, ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS, false, ADClassTOBulkAssembler.class,
                master);
    }

    public static ADClassTOBulkAssembler getAsSiblingOf(TOBulkAssembler<?> master, String sessionId,
            HasModelAPI hasModelAPI) {
        // Reuses an existing sibling of this type from the master; with a null master, or no such
        // sibling yet, a new instance is created with that master.
        ADClassTOBulkAssembler slave = master == null ? null : master.getSibling(ADClassTOBulkAssembler.class);
        if (slave == null) {
            slave = new ADClassTOBulkAssembler(sessionId, hasModelAPI, master);
        }
        return slave;
    }

    @Override
    public ADClassTO createTO(EClass eClass) {
        return ActivityDiagramMeta.FACTORY.createADClassTO();
    }

    @Override
    protected Map<Long, IElement> load(Collection<Long> ids) {
        Map<Long, IElement> result = super.load(ids);
        // Visibilities for the same ids are collected after the base load; the loaded map itself
        // is returned unchanged.
        AuthModelHolder.getAuthModel().collectVisibilities(ids, null);
        return result;
    }

    @Override
    protected void fillTO(ADClassTO classTO, IFullNameFetcher fullName, IElement element) {
        classTO.setFullname(getFullNameTO(element));
        // Common element fields are filled using the element's own kind.
        fillElementTO(classTO, element.getElementKind(), element);
    }

}
