package de.vw.exam.server.bcf.modelling.modul.session;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.modul.au.LDAPAccess;
import de.vw.exam.server.bcf.modelling.modul.mc.VersionControlTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.authorization.api.IAuthorizationAPI;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.schema.devel.SchemaParametersSOUtil;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.util.DateUtil;
import de.vw.exam.shared.common.util.JarManifestUtil;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.PackageBrowserTO;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.model.XmModelTO;
import de.vw.exam.shared.ws1.model.XmServerTO;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/**
 * Utility for Login and Session stuff.
 */
public class LoginSessionUtil {
  private static final ExamLogger LOGGER = ExamLogger.getLogger(LoginSessionUtil.class);
  
  /**
   * Gets the greeting message for the EXAM server, depending on whether versioning is active.
   * 
   * @return Greeting message.
   * @param schemaPO to find out whether versioning is active
   */
  public static String getExamGreeting(final XmSchemaPO schemaPO) {
    final SchemaParametersSO schemaSO = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final boolean versioningFlag = SchemaParametersSOUtil.getVersioningActiveFlag(schemaSO);
    if (versioningFlag) {
      return "Welcome to EXAM Version Control!";
    } else {
      return "Welcome to EXAM!";
    }
  }
  
  /**
   * @return EXAM server name to be shown.
   */
  public static String getExamServerName() {
    return "EXAM Server";
  }
  
  /**
   * Implementation-Version from the jar manifest.
   */
  private static final String IMPLEMENTATION_VERSION;
  static {
    final Class<LoginSessionUtil> myClass = LoginSessionUtil.class;
    final Attributes attr =
        JarManifestUtil.getManifest(myClass,
            new Attributes.Name[] {Attributes.Name.IMPLEMENTATION_VERSION});
    IMPLEMENTATION_VERSION =
        (String) Checks.requireNonNull(attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
  }
  
  /**
   * @return EXAM Software version
   */
  public static String getExamSoftwareVersion() {
    return IMPLEMENTATION_VERSION;
  }
  
  private final IAuthorizationAPI  authorizationAPI;
  private final IVersionConfigAPI  versionConfigAPI;
  private final HasModelAPI        hasModelAPI;
  
  /**
   * Constructor, dispatching essential APIs.
   * 
   * @param authorizationAPI AuthorizationAPI.
   * @param versionConfigAPI VersionConfigAPI.
   * @param hasModelAPI HasModelAPI.
   */
  public LoginSessionUtil(
      final IAuthorizationAPI authorizationAPI,
      final IVersionConfigAPI versionConfigAPI,
      final HasModelAPI hasModelAPI) {
    this.authorizationAPI = authorizationAPI;
    this.versionConfigAPI = versionConfigAPI;
    this.hasModelAPI = hasModelAPI;
  }
  
  /**
   * Creates a LoginSessionTO on base of the given session and user.
   * 
   * @param sessionPO XmSessionPO to get its data.
   * @param userPO XmAuthUserPO to get its data.
   * @return A prepared XmLoginSessionTO.
   */
  public static XmLoginSessionTO createLoginSessionTO(final XmSessionPO sessionPO,
      final XmAuthUserPO userPO) {
    final de.vw.exam.shared.ws1.model.XmLoginSessionTO sessionTO =
        ModelMeta.FACTORY.createXmLoginSessionTO();
    
    // A session expires 14 hours after its last refresh: 14 * 60 * 60 * 1000 = 50,400,000 ms. The
    // L suffix makes the final multiplication long arithmetic.
    sessionTO.setExpirationTime(sessionPO.getRefreshedTime().getTime() + (14 * 60 * 60 * 1000L));
    sessionTO.setLoginTime(sessionPO.getLoginTime().getTime());
    sessionTO.setLocale(sessionPO.getLocale());
    sessionTO.setSessionId(sessionPO.getSessionId());
    /*
     * Set User
     */
    final UserBrowserTO userTO = BrowserMeta.FACTORY.createUserBrowserTO();
    userTO.setDescription(userPO.getDescription());
    userTO.setFirstname(userPO.getForeName());
    userTO.setId(IdUtilAuth.asXML(userPO.getId()));
    userTO.setLastname(userPO.getLastName());
    userTO.setMail(userPO.getEmail());
    userTO.setUserId(userPO.getName());
    userTO.setDomain(userPO.getDomain());
    userTO.setDepartment(userPO.getDepartment());
    userTO.setCompany(userPO.getCompany());
    // A user is flagged as an emergency user only when the EMERGENCY_USER role is held directly.
    userTO.setEmergencyUser(userPO.getRoles().contains(AuthRole.EMERGENCY_USER));
    sessionTO.setUser(userTO);
    return sessionTO;
  }
  
  /**
   * Fill maintenance related values to server and model
   * 
   * @param serverTO to correct
   * @param modelTO to correct
   * @param loginTime when run in this Session.
   * @param schemaPO to read the maintenance data from
   */
  public static void fillMaintenance(final XmServerTO serverTO, final XmModelTO modelTO,
      final Date loginTime, final XmSchemaPO schemaPO) {
    
    final Date maintenanceSince = schemaPO.getMaintenanceSince();
    if (maintenanceSince != null) {
      modelTO.setInMaintenanceFrom(maintenanceSince.getTime());
      modelTO.setInMaintenanceMessage(schemaPO.getMaintenanceDescription());
    }
    final Date maintenanceEndExpected = schemaPO.getMaintenanceEndExpected();
    // An expected end that lies before the login time clears all three maintenance fields,
    // including the start and message set just above from maintenanceSince.
    if (maintenanceEndExpected != null) {
      if (loginTime.after(maintenanceEndExpected)) {
        modelTO.setInMaintenanceFrom(null);
        modelTO.setInMaintenanceUntil(null);
        modelTO.setInMaintenanceMessage(null);
      } else {
        modelTO.setInMaintenanceUntil(maintenanceEndExpected.getTime());
        modelTO.setInMaintenanceMessage(schemaPO.getMaintenanceDescription());
      }
    }
    // This runs on every call, whether or not either date is null, and decides separately from the
    // field handling above whether the server counts as in maintenance.
    final boolean isInMaintenance = DateUtil.between(loginTime, maintenanceSince,
        maintenanceEndExpected);
    if (isInMaintenance) {
      // Replaces any greeting set earlier. Callers must set the normal greeting before calling
      // this method, or that greeting wins.
      serverTO.setGreeting("Server is in maintenance by "
          + schemaPO.getMaintenanceBy()
          + ". Description: "
          + schemaPO.getMaintenanceDescription());
      // Overrides setOpen(true) from assembleSessionTO, so during maintenance the model is always
      // reported as closed.
      modelTO.setOpen(false);
    }
  }
  
  /**
   * Precondition: existence of content.
   * 
   * @param elementId to be tested
   * @param name is the name (or description) of the object which is tested. If it is missing,
   *          a technical exception is thrown.
   * @param elementKind Kind of the object.
   * @param userPO to test.
   */
  public static void testExistenceAndAccessibility(final Long elementId, final String name,
      final ElementKind elementKind, final XmAuthUserPO userPO) {
    final AuthModel authModel = AuthModelHolder.getAuthModel();
    // A null id means the object is missing from the database. This is thrown as an internal
    // error, not as an authorization failure.
    if (elementId == null) {
      throw new ServerInternalErrorException("Missing mandatory Object in Database: " + name,
          null, null);
    }
    // Users holding any LOGIN_EVEN_IF_INVISIBLE role skip the visibility check entirely.
    if (CollectionUtil.intersect(userPO.getRoles(), AuthRoleUtil.LOGIN_EVEN_IF_INVISIBLE)
        .isEmpty() && !authModel.isVisible(elementId)) {
      throw new DataAccessAuthorizationException(AuthRight.VISIBLE, name, elementKind);
    }
  }

  /**
   * Retrieve existing User or create a new one on base if an external Authentication system on
   * request.
   * @param userName to find.
   * @param userDomain to restrict by.
   * @return the found or created user.
   */
  public XmAuthUserPO findOrCreateUser(final String userName, final String userDomain) {
    final AuthModel authModel = AuthModelHolder.getAuthModel();
    final AuthAccess authAccess = authModel.getAuthAccess();
    // An existing user is returned unchanged. Roles and LDAP data are only set when a user is
    // created.
    XmAuthUserPO userPO = authAccess.findUserByName(userName, userDomain);
    if (userPO != null) {
      return userPO;
    }
    final LDAPAccess ldapAccess = new LDAPAccess();
    AdditionalUserProps userProps = null;
    // An LDAP error is logged and not rethrown. The user is then still created, with null props.
    if (ExamServerSharedConstants.USE_LDAP) {
      try {
        userProps = ldapAccess.lookupUser(userName);
      } catch (final NamingException e) {
        LOGGER.warn(LogCode.ERR_MODUL_LDAP_ACCESS, e,
            "Es ist ein Fehler beim Zugriff auf den LDAP Server aufgetreten.");
      }
    }
    // REGULAR_ROLES are kept only when every existing user is in the SYSTEM domain, and also when
    // no users exist at all.
    Set<AuthRole> roles = AuthRoleUtil.REGULAR_ROLES;
    List<XmAuthUserPO> allUsers = authAccess.findAllUsers();
    for (XmAuthUserPO user : allUsers) {
      if (!"SYSTEM".equals(user.getDomain())
          && !"SYSTEM".equals(user.getDomain())) {
        // a user outside the SYSTEM domain exists: use the default roles
        roles = IAuthChange.DEFAULT_ROLES;
        break;
      }
    }
    
    // The new user is created with the session id of the auth access, not the caller's session.
    userPO = authorizationAPI.createUser(authAccess.getSessionId(), userName, userDomain,
        userProps, "A guest user that has been added automatically.", roles);
    
    ExamLogger.syslogInfo(SyslogCode.MODIFY_USER, "CREATED %s with roles %s by system on login",
        new Object[] {
            UserUtil.getSyslog(userPO),
            StringUtil.concat(roles.stream().map(AuthRole::getName).collect(Collectors.toList()))
        });

    return userPO;
  }

  /**
   * Checks the root package for existence and accessibility and prepares the whole
   * Session-Content as a SessionTO.
   *
   * @param sessionPO to get the Content to check in
   * @param schemaPO to get basic model and server-parameters
   * @param userPO user to be tested for rights and to be prepared.
   * @return the assembled SessionTO.
   */
  public XmLoginSessionTO assembleSessionTO(
      final XmSessionPO sessionPO, final XmSchemaPO schemaPO, final XmAuthUserPO userPO) {

    final Long rootElementId = SpecialElementIdGetter.getRootPackageId(hasModelAPI.modelAPI());
    // Throws before anything is assembled if the root package id is missing or the user may not
    // see it.
    testExistenceAndAccessibility(rootElementId, "Root Package Id", ElementKind.PACKAGE, userPO);
    final XmLoginSessionTO sessionTO = LoginSessionUtil.createLoginSessionTO(sessionPO, userPO);

    // set the login time of the user's last session
    final AuthModel authModel = AuthModelHolder.getAuthModel();
    final List<XmSessionPO> allSessionPOs =
        authModel.getAuthAccess().findAllSessionsOfUser(userPO.getId());
    if (!allSessionPOs.isEmpty()) {
      // The first entry is taken as the last session. This depends on the order that
      // findAllSessionsOfUser returns.
      final XmSessionPO lastActiveSessionPO = allSessionPOs.get(0);
      sessionTO.setLastLoginTime(lastActiveSessionPO.getLoginTime().getTime());
    }

    // Set Server inside
    final XmServerTO serverTO = ModelMeta.FACTORY.createXmServerTO();
    // Set before fillMaintenance, which may overwrite this greeting with a maintenance notice.
    serverTO.setGreeting(LoginSessionUtil.getExamGreeting(schemaPO));
    serverTO.setServerName(LoginSessionUtil.getExamServerName());
    serverTO.setSoftwareVersion(LoginSessionUtil.getExamSoftwareVersion());
    sessionTO.setServer(serverTO);
    // Set Models inside
    final XmModelTO modelTO = ModelMeta.FACTORY.createXmModelTO();
    final String modelName = CallerContext.getCurrentModelName();
    modelTO.setModelName(modelName);
    // Opened here by default so that fillMaintenance can close the model during maintenance.
    modelTO.setOpen(true);
    final SchemaParametersSO schemaSO = SOGetterSetter.getSchemaParametersSO(schemaPO);
    final boolean versioningFlag = SchemaParametersSOUtil.getVersioningActiveFlag(schemaSO);
    modelTO.setVersioningActive(versioningFlag);
    // Maintenance is judged against the time this session is assembled, not the stored login time
    // of the session.
    final Date loginTime = new Date();
    LoginSessionUtil.fillMaintenance(serverTO, modelTO, loginTime, schemaPO);

    modelTO.setRootElement(assembleRootPackage(rootElementId));
    sessionTO.getModels().add(modelTO);

    sessionTO.setFunctionalRights(FunctionalRightsChecker.getFunctionalRights(userPO));
    sessionTO.setModelConfig(assembleConfigTO());
    return sessionTO;
  }
  
  private PackageBrowserTO assembleRootPackage(final Long rootElementId) {
    final String sessionId = CallerContext.getSessionIdWithModel();
    final IElement pkgPo = hasModelAPI.modelAPI().getElementById(rootElementId,
        ElementKind.PACKAGE, false);
    // A root package without a version is treated as missing and raises the same error as a
    // missing package.
    if (!pkgPo.hasVersion()) {
      throw new ServerInternalErrorException("Missing mandatory Object in Database: Root Package",
          null, null);
    }
    final BrowserElementTOAssembler browserElementTOAssembler = new BrowserElementTOAssembler(
        sessionId, hasModelAPI);
    // The cast relies on the assembler building a PackageBrowserTO for an element fetched as
    // ElementKind.PACKAGE.
    final PackageBrowserTO pbto = (PackageBrowserTO)
        browserElementTOAssembler.assembleBrowserElementTOFromElement(pkgPo);
    return pbto;
  }
  
  /**
   * Assembles the current model configuration, if there is one.
   * 
   * @return ConfigurationTO to be transferred to client, or null
   */
  private ConfigurationTO assembleConfigTO() {
    
    final Long configId = CallerContext.getCurrentModelConfigurationId();
    // Both a null id and an id that IdUtil counts as null mean there is no model configuration. In
    // that case the session carries null.
    if (configId != null && !IdUtil.isNull(configId)) {
      final XmVersionConfigPO config = versionConfigAPI.getVersionConfig(
          CallerContext.getSessionIdWithModel(), configId);
      final ModelConfigBrowserTO configTO = VersionControlTOAssembler.assembleConfigurationTOFrom(
          config, false, null);
      return configTO;
    }
    return null;
  }
  
  public XmSchemaPO findValidatedSchema() {
    final XmSchemaPO schemaPO = hasModelAPI.modelAPI().getSchema();
    if (schemaPO == null) {
      throw new ServerInternalErrorException(
          "Missing mandatory Object in Database: XmSchemaPO", null, null);
    }
    String schemaVersion = schemaPO.getSchemaVersion();
    // A schema with a null version is accepted without any check. A non-null version is trimmed
    // and must equal "5.0.k" exactly, so " 5.0.k " passes but "5.0.K" does not.
    if (schemaVersion != null) {
      schemaVersion = schemaVersion.trim();
      if (!schemaVersion.equals("5.0.k")) {
        throw new IncompatibleSchemaVersionException(schemaVersion, "5.0.k");
      }
    }
    return schemaPO;
  }
  
}
