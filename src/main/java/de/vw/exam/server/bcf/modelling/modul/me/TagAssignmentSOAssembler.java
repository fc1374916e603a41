/*
 * Applies a multi-edit save action's stereotype assign and remove requests to the tag assignments
 * of one element version. The constructor caches every stereotype element that has a version,
 * keyed by id. The public assemble uses that cache to drop stereotypes not applicable to the
 * element's kind. The private assemble then loads the tag-definition relations and elements of the
 * remaining stereotypes, fetches the element's current assignments, and applies assignments and
 * then removals. A null result means nothing was added or removed.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.multiedit.ASSaveActionTO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagAssignmentSOAssembler {

   private final IModelAPI modelAPI;
   /**
    * Filled only by init and read when checking whether a requested stereotype applies to the
    * element kind.
    */
   private Map<Long, XmStereotypePO> stereotypeMap;

   public TagAssignmentSOAssembler(HasModelAPI hasModelAPI) {
      this.modelAPI = hasModelAPI.modelAPI();
      stereotypeMap = new HashMap<>();
      // Must run after modelAPI is set, because init queries it for all stereotype elements.
      init();
   }

   private void init() {
      List<IElement> stereotypes = modelAPI.findElementsByKind(ElementKind.STEREOTYPE, true);
      for (IElement s : stereotypes) {
         // Only versioned stereotypes are cached, since their detail is cast to XmStereotypePO.
         if (s.hasVersion()) {
            stereotypeMap.put(IdUtilElement.asPO(s), (XmStereotypePO) s.getDetail());
         }
      }
   }

   /**
    * @return null, if no change done, so no aspect data was created or modified.
    */
   public TagAssignmentsSO assemble(ASSaveActionTO to, IFullNameFetcher fullName, XmElementVersionPO po) {
      List<String> addedStereoIds = to.getAssign();
      List<String> removedStereoIds = to.getRemove();

      // remove removed from assign: this has the effect, that removed wins:
      for (String remove : removedStereoIds) {
         // The break drops just the first equal entry per removed id, so a stereotype both
         // assigned and removed ends up only in the remove list.
         Iterator<String> iterator = addedStereoIds.iterator();
         while (iterator.hasNext()) {
            String assign = iterator.next();
            if (assign.equals(remove)) {
               iterator.remove();
               break;
            }
         }
      }

      List<Long> stereotypeIds = IdUtil.xmlAsPOList0(addedStereoIds);

      // drop stereotypes that are not applicable to the element kind of this design:
      Iterator<Long> iterator = stereotypeIds.iterator();
      while (iterator.hasNext()) {
         Long stereotypeId = iterator.next();
         if (!StereotypeUtil.isApplicable(po.getElementKind(), stereotypeMap.get(stereotypeId))) {
            iterator.remove();
            // Keeps the string list in step with stereotypeIds, because assignStereotypes iterates
            // the strings, not the filtered numeric ids.
            addedStereoIds.removeIf(id -> stereotypeId.equals(IdUtil.asPO(id)));
         }
      }

      // Example: assigning only non-applicable stereotypes with nothing removed returns null
      // before any relation or tag-definition query.
      if (stereotypeIds.isEmpty() && removedStereoIds.isEmpty()) {
         return null;
      }
      // The string list holds the same applicable ids, while the filtered ids drive the tag
      // definition lookup.
      return assemble(fullName, po, addedStereoIds, removedStereoIds, stereotypeIds);
   }

   private TagAssignmentsSO assemble(IFullNameFetcher fullName, XmElementVersionPO po,
                                     List<String> addedStereoIds, List<String> removedStereoIds,
                                     List<Long> stereotypeIds) {

      List<XmElementRelationPO> relations;
      // The filtered stereotype ids select the tag-definition relations; the same relations feed
      // both the tag-definition id set and the stereotype-to-tag-definition map below.
      relations = modelAPI.findRelation(null, stereotypeIds, RelationKind.TAG_DEFINITION_OF_STEREOTYPE);

      Set<Long> tagDefIds = IdUtilPO.fromIdAsPOSet1(relations);
      Map<Long, IElement> tagDefs = modelAPI.getElementsById(tagDefIds, ElementKind.TAG_DEFINITION, true);
      Map<String, List<String>> stereotype2tagDefs = IdUtilPO.idAsTo1FromNXMLMap0(relations);

      TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, po);

      boolean isModified = assignStereotypes(addedStereoIds, stereotype2tagDefs, tagDefs, tagAssignmentsSO);
      // Uses |= rather than ||, so removals are applied even when assignments already changed
      // something.
      isModified |= removeStereotypes(removedStereoIds, tagAssignmentsSO);

      if (isModified) {
         return tagAssignmentsSO;
      }
      return null;
   }

   /**
    * assign each stereotype and also assign all tag-values of stereotype:
    *
    * @param tagDefs         map of all tag-definitions of the assigned stereotypes.
    * @param stereotype2tagDefs map stereotype-id to all tag-def-ids
    * @param tagAssignmentsSO   to create assignment SO
    * @return true if additional stereotypes are assigned.
    */
   private static boolean assignStereotypes(List<String> assigns, Map<String, List<String>> stereotype2tagDefs, Map<Long, IElement> tagDefs, TagAssignmentsSO tagAssignmentsSO) {
      boolean isModified = false;
      for (String stereotypeId : assigns) {
         // A stereotype that is already assigned is skipped entirely, so its existing tag values
         // are kept and not reset to defaults.
         if (null != SOUtil.getAssign(tagAssignmentsSO, stereotypeId)) {
            continue; // already assigned
         }
         // new assignment:
         TagStereotypeAssignmentSO so = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
         so.setStereoId(stereotypeId);
         tagAssignmentsSO.getAssignedStereotypes().add(so);

         // A new stereotype counts as a change even if it has no tag definitions.
         isModified = true;

         List<String> tagDefIds = stereotype2tagDefs.get(stereotypeId);
         if (tagDefIds == null) {
            continue;
         }
         for (String tagDefXmlId : tagDefIds) {
            Long id = IdUtil.asPO(tagDefXmlId);
            // The XML id is converted to the numeric key of tagDefs; the entry is expected to
            // exist because tagDefs was loaded from the same relations as stereotype2tagDefs.
            XmTagDefinitionPO tagDef = (XmTagDefinitionPO) tagDefs.get(id).getDetail();

            // create default-tag-assignment:
            TagValueSO tagValueSO = TagMeta.FACTORY.createTagValueSO();
            tagValueSO.setTagDefId(tagDefXmlId);
            // The initial value is derived from the definition's default value together with its
            // tag kind.
            tagValueSO.setValue(TagDefUtil.getDefaultValue(tagDef.getDefaultValue(), tagDef.getTagKind()));
            so.getTagValues().add(tagValueSO);
         }
      }
      return isModified;
   }

   private static boolean removeStereotypes(List<String> removes, TagAssignmentsSO tagAssignmentsSO) {
      boolean isModified = false;
      for (String stereotypeId : removes) {
         Iterator<TagStereotypeAssignmentSO> it = tagAssignmentsSO.getAssignedStereotypes().iterator();
         while (it.hasNext()) {
            TagStereotypeAssignmentSO stereotypeSO = it.next();
            // Every entry with a matching id is removed, not just the first; removing a stereotype
            // that is not assigned leaves isModified false.
            if (stereotypeSO.getStereoId().equals(stereotypeId)) {
               it.remove();
               isModified = true;
            }
         }
      }
      return isModified;
   }

}
