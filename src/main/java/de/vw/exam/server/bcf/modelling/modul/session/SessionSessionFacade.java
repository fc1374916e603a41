/*
 * Session facade for the login lifecycle: login creates a random session id and resolves the user
 * and domain, then doLogin picks the model configuration, creates the user session and returns a
 * login transfer object. refreshSession and logout work on an existing session id through
 * AuthChange. setConfiguration switches the configuration of the current session after a
 * visibility check. Every path that returns a session TO builds it the same way: a new
 * LoginSessionUtil finds the validated schema, then assembleSessionTO combines session, schema and
 * user. doLogin fills CallerContext and AuthModelHolder, and setConfiguration later reads the auth
 * model back from that holder.
 */
package de.vw.exam.server.bcf.modelling.modul.session;

import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bo.authorization.ModelAPIParentHierarchy;
import de.vw.exam.server.bo.authorization.api.IAuthorizationAPI;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.NTUserUtil;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * SessionSession.
 * 
 * Session facade handling login, logout, session refresh and the selection
 * of the current model configuration.
 */
@Stateless
@Local(SessionLocal.class)
@DeclareRoles({ "AxisWS" })
@RolesAllowed({ "AxisWS" })
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,
		SessionInterceptor.class, LogActivityInterceptor.class })
public class SessionSessionFacade extends BaseBCF implements SessionLocal {

	/**
	 * Injected {@link IAuthorizationAPI}.
	 */
	@EJB(lookup = "java:global/exam/AuthorizationAPILocal")
	private AuthorizationAPILocal authorizationAPI;

	/**
	 * Injected {@link IVersionConfigAPI}.
	 */
	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal versionConfigAPI;

	/** Returns the injected authorization API, never null. */
	private IAuthorizationAPI authAPI() {
		// Checks.requireNonNull fails fast if injection left the field null, so callers never get
		// a null API.
		return Checks.requireNonNull(authorizationAPI);
	}

	/** Returns the injected version config API, never null. */
	private IVersionConfigAPI vcAPI() {
		return Checks.requireNonNull(versionConfigAPI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XmLoginSessionTO refreshSession(final String sessionId) {
		// The caller needs NAVIGATE_IN_BROWSER before the session is touched; without it nothing
		// is refreshed.
		FunctionalRightsChecker
				.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		AuthChange userManagement = new AuthChange(sessionId);
		// The refreshed session supplies the user id, so the user is looked up only after the
		// refresh succeeds.
		XmSessionPO sessionPO = userManagement.refreshCurrentSession();
		XmAuthUserPO userPO = userManagement.getUser(sessionPO.getUserId());
		// A fresh LoginSessionUtil is built on each call from the two injected APIs and the model
		// API holder; it keeps no state between requests.
		LoginSessionUtil loginSessionUtil = new LoginSessionUtil(authAPI(),
				vcAPI(), getHasModelAPI());
		XmSchemaPO schemaPO = loginSessionUtil.findValidatedSchema();
		return loginSessionUtil.assembleSessionTO(sessionPO, schemaPO, userPO);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout(final String sessionId) {
		FunctionalRightsChecker
				.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
		// AuthChange is bound to the given session id, so getCurrentUser and logoutCurrentSession
		// act on that session only.
		AuthChange userManagement = new AuthChange(sessionId);
		// The user is read before the logout so the syslog entry below can still name them once
		// the session has ended.
		XmAuthUserPO userPO = userManagement.getCurrentUser();
		userManagement.logoutCurrentSession();
		ExamLogger.syslogInfo(SyslogCode.LOGIN, "User-Logout %s",
				UserUtil.getSyslog(userPO));
	}

	/**
	 * {@inheritDoc}
	 */
	@ExamExcludeClassInterceptors
	@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
	@Override
	public XmLoginSessionTO login(
			final String modelName,
			final String userName,
			final String userDomain,
			final String locale,
			final String clientUuid,
			final String configUUID) {
		// The start time is passed into doLogin, which writes the activity log entry with it, so
		// the logged duration covers the whole login.
		final long startTime = System.currentTimeMillis();
		// login runs without the class interceptors, keeping only entity manager creation, because
		// no session exists yet; the new session id and model name are put into CallerContext
		// here, before anything reads them.
		String randomSessionID = AuthChange.createSessionId();
		CallerContext.setCurrentSessionIdAndModelName(randomSessionID,
				modelName);

		// Names are normalised as lower case user and upper case domain; a null userName or
		// userDomain throws here.
		String realUser = userName.toLowerCase();
		String realDomain = userDomain.toUpperCase();

		// an authenticated NT user overrides the given user and domain
		String ntUsername = NTUserUtil.getNTusername();
		// An empty NT user name means no NT authentication, so the normalised parameters are kept.
		if (!ntUsername.isEmpty()) {
			realUser = ntUsername;
			realDomain = NTUserUtil.getNTDomain();
		}

		// From here on only the resolved user and domain are used; the model name travels through
		// CallerContext instead of being passed along.
		return doLogin(realUser, realDomain, locale, clientUuid, configUUID,
				startTime);
	}

	public XmLoginSessionTO doLogin(
			String userName,
			String userDomain,
			final String locale,
			final String clientUuid,
			final String configUUID,
			final long startTime) {

		LoginSessionUtil loginSessionUtil = new LoginSessionUtil(authAPI(),
				vcAPI(), getHasModelAPI());
		XmSchemaPO schemaPO = loginSessionUtil.findValidatedSchema();

		// The model name set by login in CallerContext replaces the schema name on the returned
		// schema object.
		final String modelId = CallerContext.getCurrentModelName();
		schemaPO.setName(modelId);

		Long modelConfigId = modelAPI().findElementIdByUUID(configUUID);
		// An unknown or missing configUUID does not fail the login: it falls back to the model's
		// default configuration id.
		if (IdUtil.isNull(modelConfigId)) {
			modelConfigId = SpecialElementIdGetter
					.getDefaultModelConfigId(modelAPI());
		}
		// This makes the chosen configuration current in CallerContext and returns the id used for
		// the access check further down.
		final Long authId = CallerContextExtended
				.setCurrentModelConfigurationByID(modelConfigId, vcAPI(),
						modelAPI());
		// The session id is read back from the context together with the model, so AuthChange gets
		// the combined form rather than the bare random id.
		final String sessionId = CallerContext.getCurrentSessionIdWithModel();
		AuthChange userManagement = new AuthChange(sessionId,
				new ModelAPIParentHierarchy(modelAPI()), vcAPI());
		// AuthModelHolder must be initialised before the user lookup and session creation, and
		// setConfiguration later reads the auth model from it.
		AuthModelHolder.init(modelAPI(), vcAPI(), userManagement);

		XmAuthUserPO userPO = loginSessionUtil.findOrCreateUser(userName,
				userDomain);
		// A null or empty locale falls back to the JVM default, e.g. "en_US".
		final String realLocale = StringUtil.isEmpty(locale) ? Locale
				.getDefault().toString() : locale;
		XmSessionPO sessionPO = userManagement.createSession(realLocale,
				clientUuid, userPO.getId());
		// The configuration id is stored on the new session so a later refresh knows the selected
		// configuration.
		if (modelConfigId != null) {
			sessionPO.setConfigId(modelConfigId);
		}
		// The session already exists at this point; if the configuration is missing or not
		// accessible to the user, this check fails the login before any TO is returned.
		LoginSessionUtil.testExistenceAndAccessibility(authId, "ModelConfig",
				ElementKind.VERSION_CONFIG, userPO);
		XmLoginSessionTO assembleSessionTO = loginSessionUtil
				.assembleSessionTO(sessionPO, schemaPO, userPO);
		ExamLogger.threadActivityLog(this.getClass().getSimpleName(),
				"doLogin", startTime);
		ExamLogger.syslogInfo(SyslogCode.LOGIN, "User-Login %s",
				UserUtil.getSyslog(userPO));
		return assembleSessionTO;

	}

	@Override
	public XmLoginSessionTO setConfiguration(final String sessionId,
			final String configUUID) {
		// The auth model is taken from AuthModelHolder, the holder that doLogin initialises.
		AuthModel authModel = AuthModelHolder.getAuthModel();

		final Long modelConfigId = modelAPI().findElementIdByUUID(
				configUUID);
		// check exist
		if (IdUtil.isNull(modelConfigId)) {
			// An unknown UUID is reported with the UUID itself; the visibility failures below
			// report the resolved id instead.
			throw new NonExistentConfigurationException(
					Collections.singleton(configUUID));
		}
		// release configs are checked via their test suite, others directly
		XmVersionConfigPO modelConfig = vcAPI().getVersionConfig(sessionId,
				modelConfigId);
		// A release configuration is made current first and then checked through the visibility of
		// its test suite; any other configuration is checked itself before it becomes current.
		if (VersionConfigKind.RELEASE_CONFIG.equals(modelConfig
				.getConfigKind())) {
			CallerContextExtended.setCurrentModelConfigurationByID(
					modelConfigId, vcAPI(), modelAPI());
			if (!authModel.isVisible(modelConfig.getTestSuiteId())) {
				// A configuration the user may not see is reported as nonexistent, the same way as
				// a missing one.
				throw new NonExistentConfigurationException(
						(Collection) Collections.singleton(modelConfigId));
			}
		} else if (!authModel.isVisible(modelConfigId)) {
			throw new NonExistentConfigurationException(
					(Collection) Collections.singleton(modelConfigId));
		} else {
			CallerContextExtended.setCurrentModelConfigurationByID(
					modelConfigId, vcAPI(), modelAPI());
		}
		AuthAccess authAccess = authModel.getAuthAccess();
		XmSessionPO sessionPO = authAccess.getCurrentSession();
		// Only after the checks pass is the new configuration stored on the current session.
		sessionPO.setConfigId(modelConfigId);

		LoginSessionUtil loginSessionUtil = new LoginSessionUtil(authAPI(),
				vcAPI(), getHasModelAPI());
		XmSchemaPO schemaPO = loginSessionUtil.findValidatedSchema();
		// The user comes from the auth access of the current session rather than from a separate
		// lookup.
		return loginSessionUtil.assembleSessionTO(sessionPO, schemaPO,
				authAccess.getCurrentUser());
	}

	@Override
	protected boolean isModelElementSessionFacade() {
		// This facade answers false to BaseBCF's isModelElementSessionFacade question.
		return false;
	}

}
