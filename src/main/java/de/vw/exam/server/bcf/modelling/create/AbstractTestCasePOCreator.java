/*
 * Adds test-case data in fillPO after the base creator has set the name, description, stereotypes
 * and domain id. This data covers the diagram kind, the test case id, enum values stored as
 * English text, and the tag values under the model's test-case stereotype. Those tag values are
 * merged into the assignments that setStereoValues has already stored on the PO.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateTagValueTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseBaseTO;

import java.util.List;

public abstract class AbstractTestCasePOCreator<P extends XmAbstractTestCasePO, C extends CreateTestCaseBaseTO>
    extends AbstractPOCreator<P, C> {

  public AbstractTestCasePOCreator(final String sessionId, final IModelAPI modelAPI,
    final ElementKind elementKind) {
    super(sessionId, modelAPI, elementKind);
  }

  @Override
  protected void fillPO(final IFullNameFetcher fullName, final P po, final C createElement) {
    po.setDefaultStepText(createElement.getDefaultStepText());

    final String duration = createElement.getDuration();
    po.setDuration(duration);

    // Only the AD and SD diagram types set implementedAs and attach an empty diagram; any other
    // type leaves both unset.
    if (ImplementationDiagramType.AD == createElement.getDiagramType()) {
      po.setImplementedAs(XmImplementedAsKind.ACTIVITY_DIAGRAM);
      final ADActivityDiagramSO so = EmptySOFactory.getEmptyADActivityDiagramSO();
      SOGetterSetter.setActivityDiagramSO(fullName, po, so);
    } else if (ImplementationDiagramType.SD == createElement.getDiagramType()) {
      po.setImplementedAs(XmImplementedAsKind.SEQUENCE_DIAGRAM);
      final SDSequenceDiagramSO so = EmptySOFactory.getEmptySDSequenceDiagramSO();
      SOGetterSetter.setSequenceDiagramSO(fullName, po, so);
    }

    final String testCaseId = createElement.getTestCaseId();
    // An empty test case id falls back to the UUID that fillDefaults generated, so every created
    // test case gets an id.
    if (!testCaseId.isEmpty()) {
      po.setTestCaseId(testCaseId);
    } else {
      po.setTestCaseId(po.getUuid());
    }

    po.setFunctionalRequirement(createElement.getFunctionalRequirement());
    po.setExternalBaselineId(null);
    // Priority, risk evaluation and state enums are stored as their English display text.
    po.setImplementationPriority(
      EnumPresentationUtil.getEnglishText(createElement.getImplementationPriority()));
    po.setRiskEvaluation(EnumPresentationUtil.getEnglishText(createElement.getRiskEvaluation()));
    po.setTestCaseState(EnumPresentationUtil.getEnglishText(createElement.getTestCaseState()));
    po.setTestCaseStateComment(createElement.getTestCaseStateComment());
    po.setVersion(createElement.getVersion());
    // initially these values aren't set
    po.setShadowTestCaseState(null);
    po.setSyncId(null);

    // Runs last in fillPO, after the base creator has stored the stereotype assignments this
    // method extends.
    setTestCaseTagValues(fullName, po, createElement);
  }

  /**
   * Set the CreateElement's Tag Values into the test case's Tag value assignments.
   *
   * @param fullName full name computer
   * @param po The Test Case PO.
   * @param create The Test Case's Tag values from UI.
   */
  private void setTestCaseTagValues(final IFullNameFetcher fullName, final P po, final C create) {
    // When the model yields no test-case stereotype id, the request's tag values are not written
    // at all.
    final String testCaseStereotypeId = SpecialElementIdGetter.getTestCaseStereotypeXmlId(
      modelAPI());
    if (IdUtil.isNull(testCaseStereotypeId)) {
      return;
    }

    final List<CreateTagValueTO> tagValues = create.getTagValues();
    final TagAssignmentsSO rootSO = SOGetterSetter.getTagAssignmentsSO(fullName, po);
    final TagStereotypeAssignmentSO assignment = SOUtil.getAssign(rootSO, testCaseStereotypeId,
      true);

    // Each value is converted to its database string form and stored under its tag definition id
    // within the test-case stereotype's assignment.
    for (final CreateTagValueTO valueTO : tagValues) {
      final TagValueSO valueSO = SOUtil.getTagValue(assignment, valueTO.getTagDefId(), true);
      valueSO.setValue(ExpandedReferencingStringConverter.getDatabaseString(valueTO.getValue()));
    }

    // Writing the root SO back replaces the PO's assignments with the extended set.
    SOGetterSetter.setTagAssignmentSO(fullName, po, rootSO);
  }
}
