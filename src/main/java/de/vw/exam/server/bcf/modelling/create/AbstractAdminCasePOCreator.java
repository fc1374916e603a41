/*
 * Fills a newly created admin case persistent object from its create request. It copies the
 * default step text and duration. Depending on the requested diagram type, it records the
 * implementation as an activity or sequence diagram and stores an empty diagram of that kind. It
 * then tags the object with the admin case stereotype when the model defines one. Creating the
 * object itself is left to subclasses.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractAdminCasePO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateAdminCaseBaseTO;

public abstract class AbstractAdminCasePOCreator<P extends XmAbstractAdminCasePO, C extends CreateAdminCaseBaseTO>
    extends AbstractPOCreator<P, C> {

  public AbstractAdminCasePOCreator(String sessionId, IModelAPI modelAPI, ElementKind elementKind) {
    super(sessionId, modelAPI, elementKind);
  }

  @Override
  @SuppressWarnings("nls")
  protected void fillPO(IFullNameFetcher fullName, XmAbstractAdminCasePO aPO, CreateAdminCaseBaseTO aCreateElement) {
    aPO.setDefaultStepText(aCreateElement.getDefaultStepText());
    String duration = aCreateElement.getDuration();
    aPO.setDuration(duration);

    // A diagram type that is neither AD nor SD, including null, leaves the implementation kind and
    // diagram unset.
    if (ImplementationDiagramType.AD == aCreateElement.getDiagramType()) {
      aPO.setImplementedAs(XmImplementedAsKind.ACTIVITY_DIAGRAM);

      ADActivityDiagramSO so = EmptySOFactory.getEmptyADActivityDiagramSO();
      // The fullName fetcher is passed along to the setter, which stores the empty diagram on the
      // object.
      SOGetterSetter.setActivityDiagramSO(fullName, aPO, so);
    } else if (ImplementationDiagramType.SD == aCreateElement.getDiagramType()) {
      aPO.setImplementedAs(XmImplementedAsKind.SEQUENCE_DIAGRAM);

      SDSequenceDiagramSO so = EmptySOFactory.getEmptySDSequenceDiagramSO();
      SOGetterSetter.setSequenceDiagramSO(fullName, aPO, so);
    }

    // Set admin case stereo type
    String adminCaseStereotypeId = SpecialElementIdGetter
        .getAdminCaseStereotypeXmlId(this.modelAPI());
    // A model without an admin case stereotype id gets no tag assignment at all.
    if (!IdUtil.isNull(adminCaseStereotypeId)) {
      // just in case it already exists
      TagAssignmentsSO rootSO = SOGetterSetter.getTagAssignmentsSO(fullName, aPO);
      SOUtil.getAssign(rootSO, adminCaseStereotypeId, true);
      // Writing rootSO back stores whatever getAssign changed in it; without this step the
      // assignment would not reach aPO.
      SOGetterSetter.setTagAssignmentSO(fullName, aPO, rootSO);
    }
  }

}
