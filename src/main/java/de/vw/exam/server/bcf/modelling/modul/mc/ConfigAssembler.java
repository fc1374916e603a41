/*
 * Turns a list of configuration UUIDs into browser objects for the client. Release configurations
 * are built directly from their stored record plus their test suite's name and XML id. Model
 * configurations are collected first and then built from the configurations reached through the
 * current user's memberships. Release entries therefore come first in the result, and model
 * entries follow.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigAssembler {

  /** @see #ConfigAssembler(String, IModelAPI, IVersionConfigAPI) */
  protected final String sessionId;

  /** @see #ConfigAssembler(String, IModelAPI, IVersionConfigAPI) */
  protected final IModelAPI modelApi;

  /** @see #ConfigAssembler(String, IModelAPI, IVersionConfigAPI) */
  protected final IVersionConfigAPI vcAPI;
  
  
  /**
   * Constructs the object with the provided parameters.
   *
   * @param sessionId the session ID
   * @param modelApi the Model API for 'white-box'-access to model elements
   * @param vcAPI the Version Configuration API
   */
  public ConfigAssembler(String sessionId, IModelAPI modelApi, IVersionConfigAPI vcAPI) {
    this.sessionId = sessionId;
    this.modelApi = modelApi;
    this.vcAPI = vcAPI;
  }
  
  /**
   * Gets the given configurations
   *
   * @param uuids the configurations' UUIDs
   * @return the configurations found as browser objects
   */
  public List<ConfigurationBrowserTO> findConfigByUuid(final List<String> uuids) {
    final List<ConfigurationBrowserTO> result = new ArrayList<>(uuids.size());
    // The export right is required before any lookup runs.
    FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);

    final Collection<Long> configIds = modelApi.findElementIdByUUID(uuids);
    final Map<Long, XmVersionConfigPO> configPos = vcAPI.findVersionConfigs(sessionId, configIds);
    final Set<Long> testSuiteIds = new HashSet<>(configPos.size());
    // Test suite ids go into a set so each suite is fetched once. Null is removed because a
    // configuration without a test suite adds null here.
    configPos.values().forEach(configPo -> testSuiteIds.add(configPo.getTestSuiteId()));
    testSuiteIds.remove(null);
    final Set<ElementKind> kinds = ElementKind.TEST_SUITE.getSingleton();
    final Map<Long, IElement> testSuites = modelApi.findElementsById(testSuiteIds, kinds, false);
    final Set<Long> modelConfigIds = new HashSet<>(configIds.size());
    for (Long id : configIds) {
      final XmVersionConfigPO configPO = configPos.get(id);
      final IElement testSuite = testSuites.get(configPO.getTestSuiteId());
      // Configuration kinds other than the two handled below are skipped and do not appear in the
      // result.
      switch (configPO.getConfigKind()) {
        // Model configurations are only remembered here and are handled together in
        // addModelconfigBrowserTOs.
        case MODEL_CONFIG: modelConfigIds.add(id); break;
        case RELEASE_CONFIG:
          final String name = testSuite.getName();
          final String testSuiteId = IdUtilElement.asXML(testSuite);
          result.add(VersionControlTOAssembler.assembleReleaseConfigurationTO(configPO, name, testSuiteId));
          break;
        default: break;
      }
    }
    
    // The membership lookup is skipped when no model configuration was requested.
    if (!modelConfigIds.isEmpty()) {
      addModelconfigBrowserTOs(result, modelConfigIds);
    }
    
    return result;
  }

  private void addModelconfigBrowserTOs(final List<ConfigurationBrowserTO> result, final Set<Long> modelConfigIds) {
    final Set<Integer> currSubjectIds = AuthModelHolder.getAuthAccess().findMembershipOfCurrentUser(true);
    // Loads the configurations for the user's subject ids, then drops those not requested,
    // removing through the iterator to avoid a ConcurrentModificationException. For example,
    // asking for model configs A and C when the user's memberships reach only A leaves only A to
    // be assembled.
    final Map<XmVersionConfigPO, Boolean> configs = vcAPI.findVersionConfigs(sessionId, null, currSubjectIds);
    for (final Iterator<XmVersionConfigPO> it = configs.keySet().iterator(); it.hasNext();) {
      if (!modelConfigIds.contains(IdUtilPO.asPO(it.next()))) {
        it.remove();
      }
    }
    result.addAll(VersionControlTOAssembler.assembleModelConfigs(configs));
  }
}
