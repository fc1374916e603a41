/*
 * Builds the details properties for a package element. It fills the locked-object fields with kind
 * PACKAGE and copies the sync id and the external baseline id from the XmPackagePO. When the
 * package has a requirement synchronization context, that context is turned into a nested TO
 * holding the config reference, direction, flags, spec tool, filters and constraints. The model
 * version comes from the package's tag assignment for the model-version tag definition, if one is
 * defined.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.NameValueUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.so.rq.RQSynchronizationContextSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.SynchronizationConfigurationBrowserTO;
import de.vw.exam.shared.ws1.properties.PackageDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PackageDetailsSyncContextTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

/**
 * Assembles the details properties of a {@link XmPackagePO}
 */
public class PackagePropertiesAssembler extends PropertiesTOAssembler<PackageDetailsPropertiesTO, XmPackagePO> {

  public PackagePropertiesAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }


  @Override
  public PackageDetailsPropertiesTO assembleDetails(final IFullNameFetcher fullName, final IElement detailsPO) {
    final PackageDetailsPropertiesTO to = PropertiesMeta.FACTORY.createPackageDetailsPropertiesTO();
    fillLockedObjectTOOnLoad(to, ElementKind.PACKAGE, detailsPO, true);

    final XmPackagePO packagePO = getDetailPO(detailsPO);
    to.setSyncId(packagePO.getSyncId());
    to.setExternalBaselineId(packagePO.getExternalBaselineId());

    final RQSynchronizationContextSO syncContextSO = SOGetterSetter.getSyncContextSO(fullName, packagePO);
    // Packages without a synchronization context leave syncContext unset on the TO.
    if (syncContextSO != null) {
      assmbleSynContextDetails(to, syncContextSO);
    }

    // model version
    TagAssignmentsSO tagAssgnSO = SOGetterSetter.getTagAssignmentsSO(fullName, packagePO);
    // The model version is filled only when the model defines a model-version tag definition and
    // the package has a value for it; otherwise it stays unset.
    String modelVersionId = SpecialElementIdGetter.getModelVersionTagDefinitionXmlId(modelAPI);
    if (modelVersionId != null) {
      TagValueSO tvSO = SOUtil.getTagValue(tagAssgnSO, modelVersionId);
      if (tvSO != null) {
        to.setModelVersion(tvSO.getValue());
      }
    }

    return to;
  }


  private void assmbleSynContextDetails(final PackageDetailsPropertiesTO to, final RQSynchronizationContextSO syncContextSO) {
    final BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, hasModelAPI);
    PackageDetailsSyncContextTO syncContextTO = PropertiesMeta.FACTORY.createPackageDetailsSyncContextTO();
    // The sync config reference is assembled as a browser element and cast, so it must point at a
    // synchronization configuration or the cast fails.
    syncContextTO.setConfig((SynchronizationConfigurationBrowserTO) assembler.assembleBrowserElementTO(syncContextSO.getSyncConfigRef(), null,
        null));
    syncContextTO.setDirection(syncContextSO.getDirection());
    syncContextTO.setConsiderPath(syncContextSO.isConsiderPath());
    syncContextTO.setCreateLegacyMainFlows(syncContextSO.isCreateLegacyMainFlows());

    // get specTool
    syncContextTO.setSpecTool(getTestSpecToolName(IdUtil.asPO(syncContextSO.getSyncConfigRef())));

    // Filter and constraint entries are added to the TO's existing lists rather than replacing
    // them.
    syncContextTO.getFilter().addAll(NameValueUtil.convert2TO(syncContextSO.getFilter()));
    syncContextTO.getConstraints().addAll(NameValueUtil.convert2TO(syncContextSO.getConstraints()));

    to.setSyncContext(syncContextTO);
  }
}
