/*
 * Builds the persistent object for a new tag definition and ties it to its stereotype. fillPO
 * records the tag type and derives the stored default value from it. addRelations links the
 * definition to the stereotype named in the request and fails when that relation cannot be
 * created. makeNewPO sets up a fresh XmTagDefinitionPO, and clone binds a new creator to another
 * session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.create.CreateTagDefinitionTO;

import java.util.List;

public class TagDefinitionPOCreator extends
        AbstractPOCreator<XmTagDefinitionPO, CreateTagDefinitionTO> {

    protected TagDefinitionPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TAG_DEFINITION);
    }

    @Override
    public TagDefinitionPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TagDefinitionPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTagDefinitionPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTagDefinitionPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTagDefinitionPO po,
            CreateTagDefinitionTO createElement) {
        TagDefType tdType = createElement.getTagDefType();
        po.setTagKind(tdType);
        // The default value field holds different things per type: for ENUM it is derived from the
        // literal list, for REFERENCES from the allowed element kinds, and for every other type
        // the request's default value is taken as is. A null tag type makes the switch throw a
        // NullPointerException after setTagKind has already run.
        switch(tdType) {
        case ENUM:
            List<String> enumLiterals = createElement.getEnumLiterals();
            po.setDefaultValue(TagDefUtil.convertEnumLiteralsToDefaultValue(enumLiterals));
            break;
        case REFERENCES:
            List<ElementKind> allowedReferences = createElement.getAllowedReferences();
            // EnumSetConverter turns the allowed kinds into one string, so a REFERENCES tag keeps
            // its permitted kinds in the default value field.
            String convertedRefs = EnumSetConverter.convertEnumSetValuesToString(allowedReferences);
            po.setDefaultValue(convertedRefs);
            break;
        default:
            po.setDefaultValue(createElement.getDefaultValue());
            break;
        }
    }

    @Override
    public void addRelations(List<XmElementRelationPO> relations,
            XmTagDefinitionPO po, CreateTagDefinitionTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        String stereotypeId = createElementTO.getStereotypeId();
        XmElementRelationPO relation = StructureUtil
                .createRelation(po,
                        RelationKind.TAG_DEFINITION_OF_STEREOTYPE,
                        stereotypeId);
        // A stereotype is required: if createRelation gives null, NonExistentElementException is
        // thrown with the stereotype id, instead of returning the relations without it.
        if (relation != null) {
            relations.add(relation);
            return;
        }
        // not found
        throw new NonExistentElementException(stereotypeId,
                ElementKind.STEREOTYPE);
    }

}
