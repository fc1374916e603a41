/*
 * Intercepts each business call and does set-up before letting it run. First it rejects the call
 * while the maintenance window read from the schema is ongoing. Next it builds authorization
 * access for the caller's session and, when an NT user name is available, requires it to match the
 * session's user. Only then does it register that access in AuthModelHolder and select the
 * session's model configuration. Every step uses the injected modelAPI and versionConfigAPI
 * fields, and the steps must stay in this order because each later step needs the access and
 * session from the earlier ones.
 */
package de.vw.exam.server.bcf.modelling.base;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.ModelAPIParentHierarchy;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.shared.common.NTUserUtil;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.MaintenanceOngoingException;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.util.DateUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;

import java.util.Date;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.eclipse.jdt.annotation.Checks;

/**
 * Sets up the following:
 * <ul>
 * <li>the maintenance period. We check whether the current time is within the
 * maintenance period. If current time is within the maintenance period we
 * throw a MaintenanceOngoingException.
 * <li>the user with granted read access<br>
 * (see {@link AuthModelHolder})
 * <li>the model configuration<br>
 * (see {@link CallerContextExtended#setCurrentModelConfigurationByID},
 * {@link VersionConfigAPILocal} )
 * </ul>
 */
public class SessionInterceptor {
  @SuppressWarnings("nls")
  @AroundInvoke
  public Object init(InvocationContext invocationContext) throws Exception {

    // One instant is taken up front so the maintenance check compares a single, fixed login time.
    Date loginTime = new Date();

    // Check maintenance period
    ModelAPILocal theModelAPI = Checks.requireNonNull(this.modelAPI);
    XmSchemaPO schemaPO = theModelAPI.getSchema();
    // When getSchema returns null, each maintenance value falls back: the start is the epoch, the
    // end is a fixed later instant, the description says the schema could not be read, and the
    // step is empty; DateUtil.between then decides using these values.
    Date endTime = schemaPO != null ? schemaPO.getMaintenanceEndExpected() : new Date(
        2000 * 1000 * 1000);
    Date startTime = schemaPO != null ? schemaPO.getMaintenanceSince() : new Date(
        0);
    String description = schemaPO != null ? schemaPO.getMaintenanceDescription()
        : ("Cannot access XmSchema");
    String step = schemaPO != null ? schemaPO.getMaintenanceStep() : "";
    if (DateUtil.between(loginTime, startTime, endTime)) {
      // The exception carries start, end, description and step so the caller can report the
      // window.
      throw new MaintenanceOngoingException(startTime, endTime, description,
          step);
    }

    // Set up persistent read access
    String sessionId = CallerContext.getCurrentSessionIdWithModel();
    // The session id includes the model; AuthAccess supplies both the session record and the user
    // full name used below.
    AuthAccess authAccess = new AuthAccess(sessionId,
        new ModelAPIParentHierarchy(theModelAPI), this.versionConfigAPI);

    // check NT user against the session user
    XmSessionPO session = authAccess.getCurrentSession();
    String ntUsername = NTUserUtil.getNTusername();
    // An empty NT user name skips the user comparison entirely.
    if (!ntUsername.isEmpty()) {
      // The name is combined with the NT domain so it has the same full-name form as the session
      // user.
      ntUsername = UserBaseUtil.getFullName(ntUsername, NTUserUtil.getNTDomain());

      String sessionUsername = authAccess.getCurrentUserFullName();
      // String.equals is an exact, case-sensitive comparison; any difference rejects the call
      // before authorization is registered.
      if (!sessionUsername.equals(ntUsername)) {
        throw new InvalidUserException(ntUsername, 'U');
      }
    }

    AuthModelHolder.init(theModelAPI, this.versionConfigAPI, authAccess);

    // Set up current model configuration
    Long modelConfigId = session.getConfigId();
    // A session without a configuration id falls back to the model's default configuration.
    if (IdUtil.isNull(modelConfigId)) {
      modelConfigId = SpecialElementIdGetter.getDefaultModelConfigId(theModelAPI);
    }
    CallerContextExtended.setCurrentModelConfigurationByID(modelConfigId,
        this.versionConfigAPI, theModelAPI);

    // The target method runs only after every check above has passed; any exception thrown earlier
    // stops the call.
    return invocationContext.proceed();
  }

  /**
   * Filled by injection; init checks it with requireNonNull before first use.
   */
  @SuppressWarnings("null")
  @Inject
  private ModelAPILocal modelAPI;

  @SuppressWarnings("null")
  @Inject
  private VersionConfigAPILocal versionConfigAPI;


}
