package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.versioning.AbstractHandler;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.vcontrol.HVElementVersionTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provide functionality for version control.
 * 
 * The GetVersionsHandler collects the versions of an element together with their branches and pickers.
 */
public class GetVersionsHandler extends AbstractHandler {
    /**
     * Instantiates a new handler.
     * 
     * @param sessionId
     *            the session ID
     * @param versionConfigAPI
     *            the version config API
     * @param modelAPI
     *            the model API
     */
    public GetVersionsHandler(final String sessionId, final IVersionConfigAPI versionConfigAPI,
            final IModelAPI modelAPI) {
        super(sessionId, versionConfigAPI, modelAPI, null);
    }

    /**
     * Get all versions for element and list of all micro domains that are baselines for certain
     * versions.
     * 
     * @param elmId
     *            id of element for which we need versions
     * @return list of different versions of element, the version of the actual picker first
     */
    public List<HVElementVersionTO> getVersions(final Long elmId) {
        final IElement elm = modelAPI.getElementById(elmId);
        // The caller context's picker for the element's domain decides two things: which version
        // moves to the front, and which branch counts as writable.
        final VersionPicker actualPicker = CallerContext.getVersionPickerForDomain(elm
                .getDomainId());
        final long actualPickerId = actualPicker.getId();
        String branchElementIsWritableIn = null;
        final List<XmElementVersionPO> elementVersions = versionConfigAPI.getVersions(sessionId,
                elmId);
        final List<XmVersionPickedElementPO> versionPickedElements = versionConfigAPI
                .findVersionPickedElements(sessionId, elmId, false);

        final Set<Long> pickerIds = new HashSet<Long>();
        final Set<Integer> branchIds = new HashSet<Integer>();

        // The branches of all versions, and below that the target branches of all pickers that
        // picked the element, are gathered so they load in one call.
        for (final XmElementVersionPO elementVersion : elementVersions) {
            branchIds.add(elementVersion.getId().getBranchId());
        }

        final Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> versionPickedElementsMap = new HashMap<IdObjBranchVersion, List<XmVersionPickedElementPO>>();

        for (final XmVersionPickedElementPO versionPickedElement : versionPickedElements) {
            pickerIds.add(versionPickedElement.getId().getPickerId());
            final IdObjBranchVersion idObjBranchVersion = new IdObjBranchVersion(
                    versionPickedElement.getId().getElementId(), versionPickedElement
                    .getBranchId(), versionPickedElement.getVersionId());
            // Picked entries are grouped by element, branch and version, so each version can be
            // matched to the pickers that reference it.
            CollectionUtil.getList(versionPickedElementsMap, idObjBranchVersion, 1).add(
                    versionPickedElement);
        }

        final Map<Long, XmVersionPickerPO> versionPickers = versionConfigAPI.findVersionPickers(
                sessionId, pickerIds);
        for (final XmVersionPickerPO picker : versionPickers.values()) {
            branchIds.add(picker.getTargetBranchId());
        }
        final Map<Integer, XmVersionBranchPO> branchesPO = versionConfigAPI.findBranches(sessionId,
                branchIds);

        final Iterator<Map.Entry<Integer, XmVersionBranchPO>> it = branchesPO.entrySet().iterator();
        // Branches without a domain are removed and never reach the assembler.
        while (it.hasNext()) {
            if (it.next().getValue().getDomainId() == null) {
                it.remove();
            }
        }

        // The writable branch name stays null unless two things hold: the element is writable, and
        // the actual picker's target branch is still in branchesPO.
        if (AuthModelHolder.getAuthModel().isWritable(elmId)) {
            final XmVersionBranchPO bPO = branchesPO.get(actualPicker.getTargetBranchId());
            if (bPO != null) {
                branchElementIsWritableIn = bPO.getName();
            }
        }

        final List<HVElementVersionTO> retList = VersionControlTOAssembler
                .assembleHVElementVersionTOList(elementVersions, branchesPO, versionPickers,
                        versionPickedElementsMap, branchElementIsWritableIn);
        reOrderRetList(retList, actualPickerId);
        return retList;
    }

    /**
     * Moves the first version whose baseline is the actual picker to the front of the list.
     * 
     * @param retList
     *            list of versions to reorder
     * @param actualPickerId
     *            id of picker where element is versioned in actual version
     */
    private static void reOrderRetList(
            final List<HVElementVersionTO> retList, final long actualPickerId) {
        // Only the first version whose baseline is the actual picker moves; the others keep their
        // order. With no match the list is left as is. Returning right after the move means the
        // shifted indices are never read.
        for (int x = 0; x < retList.size(); x++) {
            final HVElementVersionTO elmV = retList.get(x);

            if (elmV.getBaseline() != null) {

                final long id = IdUtil.asVAL(elmV.getBaseline().getId());

                if (actualPickerId == id) {
                    retList.remove(x);
                    retList.add(0, elmV);
                    return;
                }
            }
        }
    }
}
