/*
 * Saves a scripting tag definition onto its persistent tag definition after the shared element
 * save. It rejects any change of owning stereotype or of tag kind. It then stores the
 * kind-specific default from the matching transfer object subtype as one string in the persistent
 * default value. The owning stereotype is read from the TAG_DEFINITION_OF_STEREOTYPE relations
 * that have this tag definition in first position.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionBooleanTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionEnumTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionReferencesTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionRichTextTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionStringTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionTO;

import java.util.EnumSet;
import java.util.List;

public class SGTagDefinitionTOPersister extends SGElementTOPersister<SGTagDefinitionTO, XmTagDefinitionPO> {

    @SuppressWarnings("all")
    public SGTagDefinitionTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.TAG_DEFINITION));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmTagDefinitionPO po, SGTagDefinitionTO to, SaveContext ctx) {
        super.save(fullName, po, to, ctx);

        String stereotypeTO = to.getStereotype();
        // The stereotype check runs only when the transfer object names a stereotype; a null id
        // there skips it, so leaving the stereotype out never causes a rejection.
        if (!IdUtil.isNull(stereotypeTO)) {
            String stereotypeId = "";

            // Only the first relation found is read; if there are several, the rest are ignored.
            List<XmElementRelationPO> relations = modelAPI.findRelation(IdUtilPO.asPO(po),
                    IdUtil.NULLID_PO, RelationKind.TAG_DEFINITION_OF_STEREOTYPE);

            // With no relation found, stereotypeId keeps its initial value and is compared as such
            // below.
            if (!relations.isEmpty()) {
                stereotypeId = IdUtilPO.toAsXML(relations.get(0));
            }

            if (!stereotypeId.equals(stereotypeTO)) {
                throw new IllegalParameterException(RejectedOperation.SAVE, "Stereotype change", fullName);
            }
        }

        // Because the kinds must be equal, each branch of the switch casts the transfer object to
        // the subtype of that kind. A transfer object of another subtype fails the cast with a
        // ClassCastException.
        if (po.getTagKind() != to.getTagDefType()) {
            throw new IllegalParameterException(RejectedOperation.SAVE, "TagDefType change", fullName);
        }

        switch (po.getTagKind()) {
            case BOOL:
                SGTagDefinitionBooleanTO boolTO = (SGTagDefinitionBooleanTO) to;
                // The boolean is stored as the text that Boolean.toString gives, one of two fixed
                // strings.
                if (boolTO.isDefaultValue()) {
                    po.setDefaultValue(Boolean.TRUE.toString());
                }
                else {
                    po.setDefaultValue(Boolean.FALSE.toString());
                }
                break;
            case ENUM:
                SGTagDefinitionEnumTO enumTO = (SGTagDefinitionEnumTO) to;
                // The enum literals are folded into a single default value string by TagDefUtil.
                po.setDefaultValue(TagDefUtil.convertEnumLiteralsToDefaultValue(enumTO.getEnumLiterals()));
                break;
            case REFERENCES:
                SGTagDefinitionReferencesTO refTO = (SGTagDefinitionReferencesTO) to;
                // For references, the default value field holds the allowed reference kinds,
                // serialized as one string.
                po.setDefaultValue(EnumSetConverter.convertEnumSetValuesToString(refTO.getAllowedReferences()));
                break;
            case RICH_TEXT:
                SGTagDefinitionRichTextTO richTO = (SGTagDefinitionRichTextTO) to;
                po.setDefaultValue(richTO.getDefaultValue());
                break;
            // Every kind not listed above, string included, is treated as a string tag definition
            // and stores its default text directly.
            default:
                SGTagDefinitionStringTO stringTO = (SGTagDefinitionStringTO) to;
                po.setDefaultValue(stringTO.getDefaultValue());
                break;
        }

        po.setTagKind(to.getTagDefType());
    }

}
