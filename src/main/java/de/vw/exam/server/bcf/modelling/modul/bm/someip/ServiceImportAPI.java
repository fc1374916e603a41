/*
 * Stateless EJB entry point for service import. run first sets up AuthModelHolder with an
 * AuthAccess for the calling session. It then bundles the model, change and refactor APIs into one
 * holder and hands them, together with the version config API and logger, to a
 * ServiceImportAssembler. The assembler imports the services found at the local path given in the
 * infos, using settings built from those infos.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.ModelAPIParentHierarchy;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.ServiceImportInfos;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.RefactorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ServiceImportAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.shared.common.log.ExamLogger;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Api entrance point for service import.
 * 
 *
 */
@Stateless
@Local(ServiceImportAPILocal.class)
@EJB(name = "java:global/exam/ServiceImportAPILocal", beanInterface = ServiceImportAPILocal.class)
public class ServiceImportAPI implements ServiceImportAPILocal
{

  /**
   * All four API beans are injected by global JNDI lookup. They are shared by the authorization
   * setup and by the assembler created in run.
   */
  @EJB(lookup = "java:global/exam/ModelAPILocal")
  private ModelAPILocal modelApi;

  @EJB(lookup = "java:global/exam/ChangeModelAPILocal")
  private ChangeModelAPILocal changeModelApi;

  @EJB(lookup = "java:global/exam/RefactorModelAPILocal")
  private RefactorModelAPILocal refactorModelApi;

  @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
  private VersionConfigAPILocal versionConfigAPI;

  private static final ExamLogger LOGGER = ExamLogger.getLogger(ServiceImportAPI.class);


  @Override
  public void run(String sessionId, ServiceImportInfos infos)
  {
    LOGGER.info(LogCode.DBG, "ServiceImport triggered via ServiceImportAPI");
    // init AuthModelHolder with caller authorization data
    AuthAccess authAccess = new AuthAccess(sessionId, new ModelAPIParentHierarchy(modelApi), versionConfigAPI);
    // The holder is initialised before any import work. This puts the caller's authorization data
    // in place by the time the assembler touches the model.
    AuthModelHolder.init(modelApi, versionConfigAPI, authAccess);

    // handler keeps apis.
    HasRefactorModelAPI apihold = new HoldRefactorModelAPI(modelApi, changeModelApi, refactorModelApi);
    ServiceImportAssembler assembler = new ServiceImportAssembler(sessionId, apihold, versionConfigAPI, LOGGER);
    ServiceImportSettings settings = new ServiceImportSettings(infos);
    // Whatever the infos contain, this call path always turns the current-MC update off before
    // importing.
    settings.setUpdateCurrentMC(false);
    // The import reads from the local path carried in the infos. All model changes go through the
    // session-bound APIs passed to the assembler.
    assembler.importServices(infos.getLocalPath(), settings);
  }

}
