/*
 * Builds a linked FullnameTO for a GC element given by its transfer id. createFullname resolves
 * the element and adds a name part chosen by its ElementType. buildFullName then climbs the parent
 * chain, adding one part per ancestor until a null parent id or the root package. addNamePart
 * parses raw names in which '@' marks embedded element references, and replaces each reference
 * with the referenced element's name through getName. It then hands the text to
 * LinkFullnameTOBuilder as a link fragment. Ancestors fetched while climbing stay in an instance
 * cache that is never cleared, so reusing one assembler skips repeated lookups of shared parents.
 */
package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FullnameTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Permits to assemble the fullname
 *
 */
public class GCElementFullnameAssembler {
    private IModelAPI modelApi;
    /**
     * Maps a parent PO id to its element. It is only filled and read by buildFullName.
     */
    private final Map<Long, IElement> cache = new HashMap<>();

    /**
     * @param modelApi, not null
     */
    public GCElementFullnameAssembler(IModelAPI modelApi) {
        this.modelApi = modelApi;
    }

    /**
     * @param toId id of any GC element, not null
     * @return the fullname
     */
    public FullnameTO createFullname(String toId) {
        LinkFullnameTOBuilder nameBuilder = new LinkFullnameTOBuilder();
        Long poId = IdUtil.asPO(toId);
        IElement po = modelApi.getElementById(poId);
        boolean useParent = false;
        ElementType fromId = ElementType.getFromId(toId);
        // An id without a known element type yields an empty fullname, and no parents are walked.
        if (fromId == null) {
            return nameBuilder.getObject();
        }
        switch (fromId) {
            case ARGUMENT:
                // For a plain argument, the operation template is built from the detail element
                // and a fetcher over the operation's own fullname. Only the argument part is added
                // here; the operation's name follows from buildFullName, because useParent stays
                // false.
                IElement detailPO = modelApi.getElementById(poId, po.getElementKind(), true);
                IFullNameFetcher parentfullName = new FullNameModelAPIFetcher(modelApi, poId);
                OperationTemplate opTemplate = OperationTemplate.getOperationTemplate(parentfullName, detailPO);
                addArgumentName(toId, opTemplate, nameBuilder);
                break;
            case ARTIFICIAL_OPERATION_ARGUMENT:
                // Unlike ARGUMENT, the template comes from the transfer id itself. The operation
                // part added next uses toId as its link, so useParent suppresses a second part for
                // po.
                detailPO = modelApi.getElementById(poId, po.getElementKind(), true);

                opTemplate = OperationTemplate.getOperationTemplate(toId, detailPO, null);
                addArgumentName(toId, opTemplate, nameBuilder);

                addNamePart(opTemplate.getName(), toId, ElementKind.ARTIFICIAL_OPERATION, nameBuilder);
                useParent = true;
                break;
            case ARTIFICIAL_OPERATION:
                opTemplate = OperationTemplate.getOperationTemplate(toId, po, null);
                addNamePart(opTemplate.getName(), toId, ElementKind.ARTIFICIAL_OPERATION, nameBuilder);
                useParent = true;
                break;
            case ACTIVITY_DIAGRAM:
                addNamePart(po.getName(), toId, ElementKind.ACTIVITY_DIAGRAM, nameBuilder);
                break;
            case SEQUENCE_DIAGRAM:
                addNamePart(po.getName(), toId, ElementKind.SEQUENCE_DIAGRAM, nameBuilder);
                break;
            case PARAMETER_TABLE:
                addNamePart(po.getName(), toId, ElementKind.PARAMETER_TABLE, nameBuilder);
                break;
            default:
                break;
        }
        buildFullName(po, useParent, nameBuilder);
        return nameBuilder.getObject();
    }

    /**
     * @param toId
     * @param opTemplate
     * @param nameBuilder
     */
    private void addArgumentName(String toId, OperationTemplate opTemplate, LinkFullnameTOBuilder nameBuilder) {
        String localId = IdUtil.getLocalId(toId);
        OpArgumentSO arg = opTemplate.getArgument(localId);
        // If the template has no argument with this local id, the transfer id itself is shown as
        // the argument name.
        if (arg != null) {
            addNamePart(arg.getName(), toId, ElementKind.ARGUMENT, nameBuilder);
        } else {
            addNamePart(toId, toId, ElementKind.ARGUMENT, nameBuilder);
        }
    }

    /**
     * adds the inner Name part of a Link
     *
     * @param rawName, possibly containing references
     * @param elementId
     * @param type
     * @param nameBuilder
     */
    private void addNamePart(String rawName, String elementId, ElementKind type, LinkFullnameTOBuilder nameBuilder) {
        // Each call starts a new name part, so the fragment added at the end belongs to this
        // element only.
        nameBuilder.nextNamePart(false);
        StringBuilder name = new StringBuilder(); // the whole Name with resolved References
        StringBuilder part = new StringBuilder(); // just part of the rawName, either References or String literal
        // to understand what is going on, you better print rawName
        boolean isReference = false;
        // Counts consecutive '@'. Two in a row outside a reference produce a literal '@', so
        // "a@@b" yields "a@b".
        int countSeparator = 0;
        for (int i = 0; i < rawName.length(); i++) {
            char c = rawName.charAt(i);

            if (c == '@') {
                countSeparator++;
                // A single '@' inside a reference closes it, and the collected id is replaced by
                // that element's name.
                if (countSeparator == 1 && isReference) {
                    if (part.length() > 0) {
                        name.append(getName(part.toString()));
                        part.setLength(0);
                    }
                    isReference = !isReference;
                    countSeparator = 0;
                } else if (countSeparator == 2) {
                    if (!isReference) {
                        part.append('@');
                    }
                    countSeparator = 0;
                }

            } else {
                // The first ordinary character after a single '@' toggles reference mode and
                // flushes pending literal text. For "x@123@y", "x" is flushed, "123" is resolved
                // through getName, and "y" follows.
                if (countSeparator == 1) {
                    if (part.length() > 0 && !isReference) {
                        name.append(part.toString());
                        part.setLength(0);
                    }
                    isReference = !isReference;
                }
                countSeparator = 0;
                part.append(c);
            }
        }
        // Leftover text is appended verbatim. An unterminated reference such as "@123" therefore
        // stays as "123".
        if (part.length() > 0) {
            name.append(part.toString());
            part.setLength(0);
        }
        nameBuilder.addLinkFragment(elementId, type, name.toString());
    }

    /**
     * @param id, id of any type of element
     * @return the name of the element
     */
    private String getName(String id) {
        Long placeholderId = IdUtil.asPO(id);
        try {
            IElement element = modelApi.getElementById(placeholderId);
            return element.getName();
        } catch (NonExistentElementException e) {
            ExamLogger logger = ExamLogger.getLogger(FullnameUtil.class);
            logger.warn(LogCode.ERR_FETCHING_FULLNAME, e, "Error fetching reference to %s", placeholderId);
            return String.valueOf(placeholderId);
        }
    }

    /**
     * build the maybe name of the owner of the element @param po
     *
     * @param originalPO
     * @param useParent
     * @param nameBuilder
     *
     */

    private void buildFullName(IElement originalPO, boolean useParent, LinkFullnameTOBuilder nameBuilder) {
        IElement po = originalPO;
        Long parentId = po.getParentId();
        String rootPackageUuid = "8ca8b602-9ebf-4ade-b64a-012d1023cfd8";
        if (!useParent) {
            // Without useParent, the element's own name is added before any ancestor, linked by
            // its XML id.
            addNamePart(po.getName(), IdUtilElement.asXML(po), po.getElementKind(), nameBuilder);
        }
        // Stops at a null parent reference, whether that is Java null or an id that IdUtil treats
        // as null.
        while (parentId != null && !IdUtil.isNull(parentId)) {
            po = cache.get(parentId);
            if (po == null) {
                po = modelApi.getElementById(parentId);
                cache.put(parentId, po);
            }
            parentId = po.getParentId();
            // The walk ends at the element with this fixed UUID, so neither the root package nor
            // anything above it gets a name part.
            if (rootPackageUuid.equals(po.getUuid())) {
                // We don't want the name of the root package
                break;
            }
            addNamePart(po.getName(), IdUtilElement.asXML(po), po.getElementKind(), nameBuilder);
        }
    }
}
