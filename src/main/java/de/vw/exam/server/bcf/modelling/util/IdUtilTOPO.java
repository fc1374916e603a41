package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.Checks;

/**
 * Util methods to convert database values and element ids
 * 
 * Converting database values to element ids and vice versa is implemented in IdUtilPO.
 * Here, converting is extended with versions.
 */
public class IdUtilTOPO {

    /**
     * Returns the ElementVersionIdTO of an element.
     */
    public static ElementVersionIdTO asEVI(IElementVersionPO po) {
        // The PO id must not be null, because Checks rejects it. It is cast to IdObjBranchVersion.
        return asEVI((IdObjBranchVersion) Checks.requireNonNull(po.getId()));
    }

    /**
     * Returns the ElementVersionIdTO of an element.
     */
    public static ElementVersionIdTO asEVI(IdObjBranchVersion id) {
        // The element id is converted to XML form; the branch and version are passed on unchanged.
        return IdUtilTO.asEVI(IdUtilPO.asXML(id), id.getBranchId(), id.getVersionId());
    }

    /**
     * Returns the IdObjBranchVersion of an element.
     */
    public static IdObjBranchVersion asVersion(ElementVersionIdTO to) {
        // Reverse of asEVI: the XML id is converted back to the database value.
        return new IdObjBranchVersion(IdUtil.asVAL(to.getId()), to.getBranchId(), to.getVersionId());
    }

    /**
     * One TO per id, in the iteration order of the input. Duplicates are kept.
     */
    public static List<ElementVersionIdTO> versionAsEVI0(Collection<IdObjBranchVersion> ids) {
        List<ElementVersionIdTO> tos = CollectionUtil.newList(ids.size());
        for (IdObjBranchVersion id : ids) {
            tos.add(IdUtilTOPO.asEVI(id));
        }
        return tos;
    }

    public static List<IdObjBranchVersion> eviAsVersion0(Collection<ElementVersionIdTO> tos) {
        List<IdObjBranchVersion> ids = CollectionUtil.newList(tos.size());
        for (ElementVersionIdTO to : tos) {
            ids.add(IdUtilTOPO.asVersion(to));
        }
        return ids;
    }

    /**
     * Drops the branch and version and keeps only the XML element id. Duplicates are kept.
     */
    public static List<String> eviAsXML0(Collection<ElementVersionIdTO> tos) {
        List<String> ids = new ArrayList<>(tos.size());
        for (ElementVersionIdTO to : tos) {
            ids.add(to.getId());
        }
        return ids;
    }

    /**
     * Drops the branch and version and converts each XML id to its database long value.
     */
    public static List<Long> eviAsPO0(Collection<ElementVersionIdTO> tos) {
        List<Long> ids = new ArrayList<>(tos.size());
        for (ElementVersionIdTO to : tos) {
            ids.add(IdUtil.asPO(to.getId()));
        }
        return ids;
    }

    /**
     * Returns a list of IdObjBranchVersions and a list of elements that are not versioned.
     * 
     * @param outTOs
     *            a list of element ids that are not versioned are added to this lists
     */
    public static List<IdObjBranchVersion> splitVersioned(Collection<ElementVersionIdTO> tos, List<String> outTOs) {
        // Versioned TOs go into the returned list; the others go only into outTOs, as XML ids.
        // Both keep the input order. outTOs must be modifiable, and it is appended to, not
        // cleared.
        List<IdObjBranchVersion> result = new ArrayList<>(tos.size());
        for (ElementVersionIdTO to : tos) {
            if (to.isVersioned()) {
                result.add(IdUtilTOPO.asVersion(to));
            } else {
                outTOs.add(to.getId());
            }
        }
        return result;
    }

    private IdUtilTOPO() {
    }
}
