/*
 * Shared base for managers of version configurations. delete validates the XML id, loads the
 * configuration, reports progress and hands the record to the subclass's deleteTypeSpecific.
 * checkPreconditionsForCreate rejects a name that the lookup already finds. Subclasses use
 * createConfiguration, createPOForConfigline and addConfigRelations as building blocks for a new
 * configuration's records. The configuration takes the id of the element record created before it.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

/**
 * Manages versions of objects.
 * 
 */
public abstract class ConfigurationManager extends VersionControlObjectManager {

  /** Message used to signal failed creation */
  private static final String E_CONFIGNAME_ALREADY_USED = "A model configuration with name %s already exists";


  public ConfigurationManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
    super(sessionId, modelApi, versionConfigApi);
  }
  
  
  
  /**
   * Subclasses return the configuration with the given PO id as a transfer object.
   */
  public abstract MCVersionConfigurationCTO load(Long configId);



  @Override
  public void delete(String xmlId, IJobProgressMonitor monitor) {
    final Long  configId = IdUtil.asPO(xmlId);
    // A null id and an id with no stored configuration both end in the same nonexistent-element
    // error.
    if (IdUtil.isNull(configId)) {
      throw new NonExistentElementException(xmlId, ElementKind.VERSION_CONFIG);
    }
    
    final XmVersionConfigPO versionConfigPO = versionConfigApi.getVersionConfig(sessionId, configId);
    if (versionConfigPO == null) {
      throw new NonExistentElementException(xmlId, ElementKind.VERSION_CONFIG);
    }
    
    // The task label is built from the English text of the configuration kind followed by its
    // name.
    monitor.beginTask("Deleting "+EnumPresentationUtil.getEnglishText(versionConfigPO.getConfigKind())+" "+versionConfigPO.getName());
    deleteTypeSpecific(versionConfigPO);
    
  }
  
  
  /**
   * Deletes type specific objects and the config itself.
   * 
   * @param versionConfigPO the configuration object to be deleted
   */
  protected abstract void deleteTypeSpecific(XmVersionConfigPO versionConfigPO);



  @Override
  protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
    final String name = StringUtil.nonNull(this.processedObjectName);
    final Set<String> names = Collections.singleton(name);
    // Any id returned for this name rejects the creation. For example, an existing configuration
    // named X makes a new X fail with "A model configuration with name X already exists".
    final Map<String, Long> configIds = versionConfigApi.findVersionConfigIdsByNames(sessionId, names);
    if (!configIds.isEmpty()) {
      final String emsg = String.format(E_CONFIGNAME_ALREADY_USED, name);
      throw new IllegalParameterException(RejectedOperation.CREATE, emsg, name);
    }
  }
  
  protected XmVersionConfigPO createConfiguration(final CreateVCObjectTO createData, final VersionConfigKind configKind, final String testSuiteId) {
    // The element record must already be set in processedObjectPO. The configuration links to it
    // and reuses its id, so the element has to be created first.
    final XmElementPO configElement = Checks.requireNonNull((XmElementPO) this.processedObjectPO);

    final XmVersionConfigPO vc = new XmVersionConfigPO();
    vc.setName(createData.getName());
    vc.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(createData.getDescription()));
    vc.setConfigKind(configKind);
    vc.setTestSuiteId(IdUtil.asPONull(testSuiteId));
    vc.setElement(configElement);
    vc.setId(configElement.getId());
    // Creator and last writer get the same user name and the same transaction date, so a new
    // configuration starts with matching creation and write stamps.
    final String currentUserFullname = getCurrentUserFullname();
    vc.setCreationBy(currentUserFullname);
    vc.setCreationDate(this.transactionDate);
    vc.setLastWriteBy(currentUserFullname);
    vc.setLastWriteDate(this.transactionDate);
    return vc;
  }
  
  protected static XmVersionConfigLinePO createPOForConfigline (long configId, long pickerId, boolean writeableFlag) {
    final XmVersionConfigLinePO configLine = new XmVersionConfigLinePO();
    // The line id pairs the configuration id with a second component fixed at 0.
    final IdVersionConfigLine configLineId = new IdVersionConfigLine(configId, (short) 0);
    configLine.setId (configLineId);
    configLine.setPickerId(pickerId);
    configLine.setWritable(writeableFlag);
    return configLine;
  }
  
  protected static void addConfigRelations(final List<? super XmAuthRelUser2ElementPO> list, final long elementId, final int subjectId, final AuthRight ... rights) {
    // One user-to-element relation is added per right, so nothing is added when no rights are
    // given. The ? super bound lets callers pass lists of a wider element type.
    for (AuthRight right : rights) {
      list.add(AuthorizationPOFactory.createXmAuthRelUser2ElementPO(right, subjectId, elementId));
    }
  }
}
