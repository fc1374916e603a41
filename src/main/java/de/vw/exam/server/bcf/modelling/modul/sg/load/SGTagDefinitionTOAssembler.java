/*
 * Builds the scripting transfer object for a tag definition, whose concrete TO class depends on
 * the tag kind. Unlike the other assemblers it does not call the base assemble first: it creates
 * the kind-specific TO, sets the tag type and owning stereotype, and only then passes it to
 * fillSGElementTO for the shared fields. The static factory reads the stored default value
 * differently for each kind.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionBooleanTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionEnumTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionReferencesTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionRichTextTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionStringTO;
import de.vw.exam.shared.ws1.scripting.SGTagDefinitionTO;
import de.vw.exam.shared.ws1.scripting.ScriptingMeta;

import java.util.EnumSet;
import java.util.List;

public class SGTagDefinitionTOAssembler extends SGElementTOAssembler<SGTagDefinitionTO, XmTagDefinitionPO> {
  public SGTagDefinitionTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGTagDefinitionTO assemble() {
    XmTagDefinitionPO detailPO = getDetailPO(getElement());
    TagDefType tagDefType = detailPO.getTagKind();

    SGTagDefinitionTO to = getSGTagDefinitionTO(detailPO);
    to.setTagDefType(tagDefType);

    // Queries TAG_DEFINITION_OF_STEREOTYPE with this definition as the first argument, the reverse
    // of the stereotype assembler; the first match's id becomes the stereotype reference, and no
    // match leaves it unset.
    List<XmElementRelationPO> relation = modelAPI.findRelation(IdUtilPO.asPO(detailPO.getId()), IdUtil.NULLID_PO, RelationKind.TAG_DEFINITION_OF_STEREOTYPE);
    if (!relation.isEmpty()) {
      to.setStereotype(IdUtilPO.toAsXML(relation.get(0).getId()));
    }
    fillSGElementTO(to);

    return to;
  }

  public static SGTagDefinitionTO getSGTagDefinitionTO(XmTagDefinitionPO po) {
    String defaultValue = po.getDefaultValue();
    // Any kind without a case here falls out of the switch to the plain string TO built below; a
    // null tag kind makes the switch throw NullPointerException.
    switch (po.getTagKind()) {
    case BOOL:
      SGTagDefinitionBooleanTO tagDefBool = ScriptingMeta.FACTORY.createSGTagDefinitionBooleanTO();
      // Only text equal to the name of BooleanOrNull.TRUE, ignoring case, yields true; null, empty
      // or any other text yields false.
      if (BooleanOrNull.TRUE.getName().equalsIgnoreCase(defaultValue)) {
        tagDefBool.setDefaultValue(true);
      } else {
        tagDefBool.setDefaultValue(false);
      }
      return tagDefBool;
    case ENUM:
      SGTagDefinitionEnumTO tagDefEnum = ScriptingMeta.FACTORY.createSGTagDefinitionEnumTO();
      tagDefEnum.getEnumLiterals().addAll(TagDefUtil.convertDefaultValueToEnumLiterals(defaultValue));
      return tagDefEnum;
    case REFERENCES:
      SGTagDefinitionReferencesTO tagDefRef = ScriptingMeta.FACTORY.createSGTagDefinitionReferencesTO();
      // A null default leaves the allowed references empty; otherwise the text is parsed into a
      // set of element kinds that is added to the list.
      if (defaultValue != null) {
        EnumSet<ElementKind> convertedRefs = EnumSetConverter.convertStringToEnumSetValues(defaultValue, ElementKind.getEnumeratorClass(), null);
        tagDefRef.getAllowedReferences().addAll(convertedRefs);
      }
      return tagDefRef;
    case RICH_TEXT:
      SGTagDefinitionRichTextTO tagDefRichText = ScriptingMeta.FACTORY.createSGTagDefinitionRichTextTO();
      tagDefRichText.setDefaultValue(defaultValue);
      return tagDefRichText;
    }
    SGTagDefinitionStringTO tagDefString = ScriptingMeta.FACTORY.createSGTagDefinitionStringTO();
    tagDefString.setDefaultValue(defaultValue);
    return tagDefString;
  }
}
