/*
 * Builds the script generation TO for an operation argument. After the base assembler fills the
 * common fields, an operation template is derived for the element, either as an artificial
 * operation or from its full name. The template argument whose local id ends the TO's id then
 * provides the default value, literal, enum type, mechanism, Python type and description.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.scripting.SGArgumentTO;
import de.vw.exam.shared.ws1.types.DescriptionTO;

import java.util.List;

/**
 * Creates the script generation DTO of an operation argument.
 */
public class SGArgumentTOAssembler extends
        SGElementTOAssembler<SGArgumentTO, XmElementDetailPO> {

    /**
     * @param hasModelAPI
     * @param elementKind
     */
    public SGArgumentTOAssembler(final String sessionId,
            final HasModelAPI hasModelAPI,
            final ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    @Override
    public SGArgumentTO assemble() {
        final SGArgumentTO sgArg = super.assemble();
        OperationTemplate opTemplate = null;
        IElement detail = getElement();
        // Elements of an artificial operation kind have no stored operation; their template is
        // built from the element itself, with the enum type taken from its TYPE_IS_ENUM relation.
        if (ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION
                .contains(detail.getElementKind())) {
            String enumId = null;
            final List<XmElementRelationPO> relations = modelAPI
                    .findRelation(
                            IdUtilElement.asPOList0(detail),
                            null, RelationKind.TYPE_IS_ENUM);
            // With no enum relation the enum id stays null; with several, only the first relation
            // is used.
            if (!relations.isEmpty()) {
                enumId = IdUtilPO.toAsXML(relations
                        .get(0));
            }
            opTemplate = OperationTemplate.getOperationTemplate(
                    sgArg.getId(), detail, enumId);
            // Arguments of artificial operations are always marked read-only.
            sgArg.setWritable(false);
        } else {
            // Other elements get their template through their full name, resolved by the model
            // API.
            final IFullNameFetcher fullName = new FullNameModelAPIFetcher(
                    modelAPI, detail);
            opTemplate = OperationTemplate.getOperationTemplate(
                    fullName, detail);
        }
        for (final OpArgumentSO arg : opTemplate.getArguments()) {
            // Matching is by suffix: an id ending in "speed" matches the template argument with
            // local id "speed". The first match wins because of the break, and if none matches the
            // TO keeps only the base values.
            if (sgArg.getId().endsWith(arg.getLocalId())) {
                sgArg.setDefaultValue(arg.getDefaultValue());
                sgArg.setDefaultLiteralId(arg.getDefaultLiteral());
                sgArg.setEnumId(arg.getEnumType());
                sgArg.setMechanism(arg.getMechanism());
                sgArg.setPyType(arg.getPyType());
                DocSO doc = arg.getDescription();
                // A missing description is replaced by an empty DocSO, so the German text, English
                // text and history are always written, even if blank.
                if (doc == null) {
                    doc = DocMeta.FACTORY.createDocSO();
                }
                DescriptionTO description = sgArg.getDescription();
                description.setBeschreibung(DescriptionUtil
                        .getBeschreibung(doc, this));
                description.setDescription(DescriptionUtil
                        .getDescription(doc, this));
                description.setHistory(doc.getHistory());
                break;
            }
        }
        return sgArg;
    }
}
