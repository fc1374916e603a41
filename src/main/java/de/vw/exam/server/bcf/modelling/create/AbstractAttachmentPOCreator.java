/*
 * Base for creators of attachment persistent objects. makeNewPO builds a new XmAttachmentPO under
 * the given id. fillPO clears the applicable-to, content, script group and file type, and sets the
 * attachment type and the references flag from this creator's fields. Subclasses can call
 * addReferences to turn the links found in a text into relations from the attachment.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;

import java.util.List;

public abstract class AbstractAttachmentPOCreator<C extends CreateElementTO> extends
    AbstractPOCreator<XmAttachmentPO, C> {

  /**
   * Stays null until a subclass assigns it; fillPO stores whatever value it holds at call time.
   */
  protected XmAttachmentKind attachmentKind = null;
  /**
   * Fixed for the creator's lifetime and copied onto every object this creator fills.
   */
  protected final boolean contentMayContainRefs;

  protected AbstractAttachmentPOCreator(String sessionId, IModelAPI modelAPI,
      ElementKind elementKind, boolean aContentMayContainRefs) {
    super(sessionId, modelAPI, elementKind);
    this.contentMayContainRefs = aContentMayContainRefs;
  }
  
  @Override
  protected XmAttachmentPO makeNewPO(IdObjBranchVersion newId) {
    return makeNewElementPO(newId, new XmAttachmentPO());
  }

  @Override
  protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO aPO,
      C aCreateElement) {

    aPO.setApplicableTo(null);
    aPO.setAttachmentType(this.attachmentKind);
    aPO.setContent(null);
    aPO.setContentMayContainReferences(this.contentMayContainRefs);
    aPO.setScriptGroup(null);
    aPO.setFileType(null);
  }

  /**
   * Adds references contained in the supplied text.
   * 
   * @param aRelations
   *          reference collection to add to
   * @param aSourceElementPO
   *          source element of relations to be added
   * @param text
   *          the text to parse
   * @param aRelationKind
   *          the kind of the relations to be created
   */
  protected void addReferences(List<XmElementRelationPO> aRelations,
      XmAttachmentPO aSourceElementPO, String text,
      RelationKind aRelationKind) {
    // The list passed in is changed in place: one relation of aRelationKind is appended per
    // reference found, and text without references leaves it unchanged.
    List<String> references = TextWithLinksUtil.getReferences(text);
    for (String ref : references) {
      aRelations.add(StructureUtil
          .createRelation(aSourceElementPO, aRelationKind, ref));
    }
  }
}
