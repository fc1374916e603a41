/*
 * Builds the scripting transfer object for a synchronization configuration. The copy template,
 * process template and tool are each resolved through their own relation lookup from the
 * configuration, and the generator kind is copied straight from the detail record.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.scripting.SGSynchronizationConfigurationTO;

import java.util.Collections;
import java.util.List;

public class SGSyncConfigTOAssembler extends SGElementTOAssembler<SGSynchronizationConfigurationTO, XmSynchronizationConfigurationPO> {
  public SGSyncConfigTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGSynchronizationConfigurationTO assemble() {
    SGSynchronizationConfigurationTO to = super.assemble();
    XmSynchronizationConfigurationPO detailPO = getDetailPO(getElement());
    to.setCopyTemplateId(getRelatedId(detailPO, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ));
    to.setProcessTemplateId(getRelatedId(detailPO, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ));
    to.setToolId(getRelatedId(detailPO, RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG));
    to.setGenerator(detailPO.getGeneratorKind());
    return to;
  }

  /**
   * Looks up relations of the given kind starting from the configuration and returns the XML id of
   * the first one in the list; when nothing matches it returns an empty string rather than null.
   * With several matches, every relation after the first is ignored.
   */
  private String getRelatedId(XmSynchronizationConfigurationPO detailPO, RelationKind relationKind) {
    String id = "";
    List<XmElementRelationPO> relation = modelAPI.findRelation(IdUtilPO.asPO(detailPO), Collections.EMPTY_LIST, relationKind);
    if (!relation.isEmpty()) {
      id = IdUtilPO.toAsXML(relation.get(0));
    }
    return id;
  }

}
