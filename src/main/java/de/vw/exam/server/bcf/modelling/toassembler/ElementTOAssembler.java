/*
 * Turns model elements into transfer objects and loads elements or relations for a mix of latest
 * and versioned ids. Ids are split by IdUtilTOPO.splitVersioned: unversioned strings go to the
 * inherited modelAPI, and branch-version ids go to the optional vcAPI, which must be set whenever
 * versioned ids occur. The fillElementTO overloads copy id, name, kind, icon and visibility into a
 * TO from an element, an operation template, an operation argument or a BasicTOTemplate. Every
 * visibility flag is looked up in the auth model held by AuthModelHolder, and stereotype names are
 * resolved with one batch lookup per element.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.IdUtilTOPO;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.ArgumentTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class ElementTOAssembler extends NameAssembler {

    protected final HasModelAPI hasModelAPI;
    /**
     * Null when the two-argument constructor is used; any versioned id passed to getElementsById
     * or findRelationsFrom then makes Checks.requireNonNull fail.
     */
    protected final VersionConfigAPILocal vcAPI;

    public ElementTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        this(sessionId, hasModelAPI, null);
    }

    public ElementTOAssembler(String sessionId, HasModelAPI hasModelAPI, VersionConfigAPILocal vcAPI) {
        // The model API is taken from hasModelAPI once at construction and is used through the
        // inherited modelAPI field.
        super(sessionId, hasModelAPI.modelAPI());
        this.hasModelAPI = hasModelAPI;
        this.vcAPI = vcAPI;
    }

    // ***************************************************************************** for ModelAPI

    public Map<Long, IElement> getElementsById(Collection<ElementVersionIdTO> ids,
            Collection<ElementKind> elementKinds, boolean loadDetail) {
        // splitVersioned fills this list with the ids that carry no version and returns the
        // versioned ones; ids.size() is only an upper bound for the capacity.
        List<String> unversioned = new ArrayList<>(ids.size());
        List<IdObjBranchVersion> versioned = IdUtilTOPO.splitVersioned(ids, unversioned);
        Map<Long, IElement> latest = null;
        Map<Long, IElement> old = null;
        if (!unversioned.isEmpty()) {
            // Unversioned ids are served in one batch from the latest model state.
            latest = modelAPI.getElementsById(IdUtil.xmlAsPOList0(unversioned), elementKinds, loadDetail);
        }
        if (!versioned.isEmpty()) {
            old = Checks.requireNonNull(vcAPI, "VersionConfigAPILocal not set")
                    .getElementsByIdVersions(sessionId, versioned, elementKinds, loadDetail);
        }
        // Versioned results are merged into the latest map, so an entry for the same PO id from
        // vcAPI replaces the latest one.
        if (latest != null) {
            if (old != null) {
                latest.putAll(old);
            }
            return latest;
        }
        if (old != null) {
            return old;
        }
        // Reached only when both lists are empty, for example for an empty ids collection, so the
        // caller never gets null.
        return new HashMap<Long, IElement>(0);
    }

    public List<XmElementRelationPO> findRelationsFrom(Collection<ElementVersionIdTO> ids,
            Collection<RelationKind> relationKinds) {
        List<String> unversioned = new ArrayList<>(ids.size());
        List<IdObjBranchVersion> versioned = IdUtilTOPO.splitVersioned(ids, unversioned);
        List<XmElementRelationPO> result = null;
        // An empty list is created so that versioned relations can still be appended when there
        // are no unversioned ids.
        if (unversioned.isEmpty()) {
            result = new ArrayList<>();
        } else {
            result = modelAPI.findRelation(IdUtil.xmlAsPOList0(unversioned), null, relationKinds);
        }
        // Unlike unversioned ids, which take one batch call, each versioned id costs a separate
        // vcAPI call.
        for (IdObjBranchVersion id : versioned) {
            List<XmElementRelationPO> old = Checks.requireNonNull(vcAPI, "VersionConfigAPILocal not set")
                    .findRelationsFrom(sessionId, id, relationKinds);
            result.addAll(old);
        }
        return result;
    }

    // ***************************************************************************** NameTOs

    public void fillElementTO(final ModelElementTO to, final ElementKind toKind, final IElement element) {
        ElementKind poKind = element.getElementKind();
        // The TO id encodes the PO id together with the element's own kind and the requested TO
        // kind, so one element can appear under different TO kinds.
        String toId = IdUtil.asXML(element.getPOId(), poKind, toKind);
        to.setId(toId);
        to.setName(createNameTO(element.getName(), toId));
        to.setType(toKind);
        // An icon is set only when the requested kind equals the element's own kind and the
        // element has a version; every other case yields an empty string.
        String icon = toKind == poKind
                ? element.hasVersion() ? IdUtil.asXML(element.getVersion().getIconStereotypeId()) : ""
                : "";
        to.setIconStereotypeId(icon);
        // An element without a version is always invisible, whatever the auth model says.
        to.setVisible(element.hasVersion() && isVisible(toId));
    }

    public void fillElementTO(final ModelElementTO to, final OperationTemplate opTemplate) {
        String toId = opTemplate.getId();
        to.setId(toId);
        to.setName(createNameTO(opTemplate.getName(), toId));
        to.setType(opTemplate.getElementKind());
        to.setIconStereotypeId(opTemplate.getIcon());
        // An operation template without a version id is treated as invisible.
        to.setVisible(opTemplate.getVersionId() != null && isVisible(toId));
    }

    public void fillElementTO(final ArgumentTO to, final OperationTemplate opTemplate,
            final OpArgumentSO argTemplate) {
        // The argument id is built from the operation id plus the argument's local id, so it stays
        // unique across operations.
        String toId = IdUtilSO.convertArgumentSO2XML(opTemplate.getId(), argTemplate.getLocalId());
        to.setId(toId);
        to.setName(createNameTO(argTemplate.getName(), toId));
        to.setType(ElementKind.ARGUMENT);
        // Arguments carry null as icon, unlike the empty string used for elements in the first
        // overload.
        to.setIconStereotypeId(null);
        to.setMechanism(argTemplate.getMechanism());
        to.setVisible(opTemplate.getVersionId() != null && isVisible(toId));
    }

    public void fillElementTO(final ModelElementTO to, final BasicTOTemplate toTemplate) {
        String toId = toTemplate.getTOId();
        to.setId(toId);
        // The name is taken ready-made from the template instead of being built with createNameTO.
        to.setName(toTemplate.getNameTO());
        to.setType(toTemplate.getElementKind());
        to.setIconStereotypeId(toTemplate.getIconStereotypeId());
        to.setVisible(toTemplate.getElement(false).hasVersion() && isVisible(toId));
    }

    // ***************************************************************************** visibility

    public boolean isVisible(IElement element) {
        Long poId = IdUtilElement.asPO(element);
        return isVisible(poId);
    }

    public boolean isVisible(String toId) {
        Long poId = IdUtil.asPO(toId);
        return isVisible(poId);
    }

    public boolean isVisible(Long poId) {
        return AuthModelHolder.getAuthModel().isVisible(poId);
    }

    // ***************************************************************************** assignements

    public List<NameTO> getAssignedStereotypeNames(final IFullNameFetcher fullName, final IElement element) {
        List<NameTO> result = new ArrayList<>();
        // Elements without a version have no tag assignments, so an empty list is returned.
        if (!element.hasVersion()) {
            return result;
        }
        TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, element.getVersion());
        Set<Long> stereoIds = SOUtil.getAssignedStereotypeIds(tagAssignmentsSO);
        // All stereotypes are fetched in one lookup instead of one call per assignment; the result
        // keeps the order of the assignments.
        final Map<Long, IElement> map = modelAPI.getElementsById(stereoIds, ElementKind.STEREOTYPE, false);
        for (TagStereotypeAssignmentSO stereotypeAssignmentSO : tagAssignmentsSO.getAssignedStereotypes()) {
            String stereoToId = stereotypeAssignmentSO.getStereoId();
            Long stereoId = IdUtil.asPO(stereoToId);
            // apply mapping po -> name for each assigned stereotype:
            IElement stereoTypePO = Checks.requireNonNull(map.get(stereoId));
            NameTO nameTO = createNameTO(stereoTypePO.getName(), stereoToId);
            result.add(nameTO);
        }
        return result;
    }

}
