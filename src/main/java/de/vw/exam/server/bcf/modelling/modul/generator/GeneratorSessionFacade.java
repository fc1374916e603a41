/*
 * Answers generator-related client requests: it builds code-sync archives, lists and details
 * model-inconsistency problems, serves problem metadata, starts RebuildAll and reports generator
 * status. The request methods other than getGeneratorStatus check a functional right before doing
 * any work. They then turn persistence objects from the injected generator, model and
 * version-config APIs into GC transfer objects. Problem details flow from getProblemsByID through
 * xmModelInconsistencyToGCProblemTO into the owning-element, causing-element, argument and sub-id
 * helpers, which share one references set and one full-name assembler per partition. Status is
 * built for three scopes: user, model config and model. Each scope adds per-sub-generator counters
 * only when the generator configuration cache can be looked up.
 */
package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.api.view.GeneratorLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.exception.GeneratorNotAvailableException;
import de.vw.exam.server.common.util.LogJNDIExceptionOnce;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.generatordata.devel.CauseUtil;
import de.vw.exam.server.data.design.po.types.IdSubGenerator;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.data.design.so.gen.AbstractMessageArgumentSO;
import de.vw.exam.server.data.design.so.gen.MessageArgumentReferencesSO;
import de.vw.exam.server.data.design.so.gen.MessageArgumentTextSO;
import de.vw.exam.server.data.design.so.gen.ModelInconsistencySO;
import de.vw.exam.server.data.design.so.gen.ReferenceSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.StandardSubGeneratorId;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.common.problem.GeneratorMetadataUtil;
import de.vw.exam.server.shared.common.problem.IActionMetadata;
import de.vw.exam.server.shared.common.problem.IProblemMetadata;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RebuildAllStateUtil;
import de.vw.exam.shared.ws1.generator.GCAllProblemIDsCTO;
import de.vw.exam.shared.ws1.generator.GCArgumentTO;
import de.vw.exam.shared.ws1.generator.GCCauseTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.generator.GCElementTO;
import de.vw.exam.shared.ws1.generator.GCGeneratorStatusCTO;
import de.vw.exam.shared.ws1.generator.GCProblemMetadataTO;
import de.vw.exam.shared.ws1.generator.GCProblemTO;
import de.vw.exam.shared.ws1.generator.GCProblemsListCTO;
import de.vw.exam.shared.ws1.generator.GCRefSubIdTO;
import de.vw.exam.shared.ws1.generator.GCReferenceTO;
import de.vw.exam.shared.ws1.generator.GCReferencesTO;
import de.vw.exam.shared.ws1.generator.GCScopedGeneratorStatusTO;
import de.vw.exam.shared.ws1.generator.GCStringSubIdTO;
import de.vw.exam.shared.ws1.generator.GCSubGeneratorStatusTO;
import de.vw.exam.shared.ws1.generator.GCSubIdTO;
import de.vw.exam.shared.ws1.generator.GCTextTO;
import de.vw.exam.shared.ws1.generator.GeneratorMeta;
import de.vw.exam.shared.ws1.generator.devel.GeneratorStatusScope;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;

import org.eclipse.jdt.annotation.Checks;

/** 
 * <b>Component:</b> Generator<br> 
 * EJB that provides a facade to the generator.
 * 
 */
@Stateless
@Local ({GeneratorLocal.class})
@DeclareRoles ("AxisWS")
@RolesAllowed ("AxisWS")
@ExamInterceptors ({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class })
public class GeneratorSessionFacade extends BaseBCF implements GeneratorLocal
{
	/**
	 * The logger of this class
	 */
	private static final ExamLogger LOGGER = ExamLogger.getLogger (GeneratorSessionFacade.class);
	
	/** 
	 * Limit for the problems. Getting more problems will cause a 
	 * restriction of the result. 
	 */
	private static final int MAX_PROBLEMS_LIMIT = 5000;
	
	/**
	 * Fetcher for the {@link GeneratorConfigurationCacheLocal} that 
	 * provides access to information from the generator.<br>
	 * @see #getGeneratorConfigurationCache()
	 */
	private static final LogJNDIExceptionOnce<GeneratorConfigurationCacheLocal> GENERATOR_CONFIG_CACHE_FETCHER = 
			new LogJNDIExceptionOnce<> ("java:global/exam/GeneratorConfigurationCacheLocal", LOGGER, 
					LogCode.ERR_MODUL_GENERATOR_NOT_AVAILABLE, null);
	
	/**
	 * EJB facade to the Generator for retrieving status and problem information
	 */
	@EJB (lookup = "java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;
	/**
	 * EJB facade for accessing model data with streams (for retrieving code info)
	 */
	@EJB (lookup = "java:global/exam/ModelAPILocalStream")
	private ModelAPILocal streamingModelAPI;
	/**
	 * EJB facade for retrieving model version configurations
	 */
	@EJB (lookup = "java:global/exam/VersionConfigAPILocal")
	private IVersionConfigAPI versionConfigAPI;
	
	/**
	 * Returns the EJB facade to the Generator 
	 * for retrieving status and problem information
	 */
	private GeneratorModelAPILocal getGeneratorModelAPI ()
	{
		// Fails fast with an exception if container injection did not supply the generator API, so
		// callers never receive null.
		return Checks.requireNonNull (generatorModelAPI);
	}
	
	/**
	 * Returns the EJB facade for accessing model data with streams (for retrieving code info)
	 */
	protected ModelAPILocal getStreamingModelAPI ()
	{
		// Same non-null guard as the generator API accessor; FileTOAssembler relies on this
		// instance in getCodeTimeBased.
		return Checks.requireNonNull (streamingModelAPI);
	}

	/**
	 * Returns the EJB facade for retrieving model version configurations 
	 */
	protected IVersionConfigAPI getVersionConfigAPI ()
	{
		// Same non-null guard; getCodeTimeBased uses this both for assembling the archive and for
		// mapping each config UUID to its version config id.
		return Checks.requireNonNull (versionConfigAPI);
	}

	/** {@inheritDoc} */
	@Override
	public GCDifferentialCodeUpdateTO getCodeTimeBased (String sessionId, List<GCCodeConfigTO> rawConfigsOrPickers)
	{
		// A null list is treated as empty, so the archive is assembled for nothing, the loop is
		// skipped and rebuildAllRequired stays false.
		List<GCCodeConfigTO> configsOrPickers = Checks.nonNullElse (rawConfigsOrPickers, Collections.emptyList ());
		
		FunctionalRightsChecker.checkRights (FunctionalRight.SYNCHRONIZE_CODE);

		// One timestamp is taken before any work, so every config in this call is stamped with the
		// same value.
		Long now = Long.valueOf (System.currentTimeMillis ());
		
		GCDifferentialCodeUpdateTO codeUpdate = GeneratorMeta.FACTORY.createGCDifferentialCodeUpdateTO();
		
		// The archive is assembled once for all configs together, before the per-config status
		// loop, and is attached to the result only at the end.
		FileTOAssembler assembler = new FileTOAssembler (sessionId, getStreamingModelAPI (), getVersionConfigAPI ());
		FileTO fileTO = assembler.assemble (configsOrPickers);
		
		codeUpdate.setRebuildAllRequired (false); // we need this as attribute for the loop below
		for (GCCodeConfigTO cfg : configsOrPickers)
		{
			// The timestamp is set even on configs that are skipped below, so unresolvable UUIDs
			// are still returned stamped.
			cfg.setCodeSyncTimeStamp (now); 
			
			// The lookup is done one UUID at a time; a config whose UUID maps to no version config
			// id is skipped and does not affect the rebuild flag.
			Map<String, Long> versionConfigMap = 
					getVersionConfigAPI ().findVersionConfigIdsByUuids (sessionId, Collections.singletonList (cfg.getUuid ()));
			Long versionConfigId = versionConfigMap.get (cfg.getUuid ());
			if (versionConfigMap.isEmpty () || versionConfigId == null)
				continue;

			// Status is fetched for the config before the flag check, so once one config has
			// raised the flag, later configs still cost a status query but their sub generators
			// are no longer inspected.
			GCScopedGeneratorStatusTO generatorStatus = getGeneratorStatusForModelConfig (versionConfigId.longValue ());
			if (codeUpdate.isRebuildAllRequired ())
				continue;
			for (GCSubGeneratorStatusTO subGenStatus : generatorStatus.getSubGeneratorStatus ())
			{
				int subGenID = subGenStatus.getSubGeneratorID ();
				RebuildAllState raState = subGenStatus.getRebuildAllState ();
				// The flag is raised only by the two named sub generators, and only when their
				// RebuildAll state is REQUIRED or PROCESSING. For example, the auto composer in
				// PROCESSING sets it, while any other sub generator in REQUIRED does not.
				if ( (subGenID == StandardSubGeneratorId.PYTHON_CODE_GENERATOR.getShortValue () || 
						subGenID == StandardSubGeneratorId.AUTO_COMPOSER.getShortValue ()) && 
						(raState == RebuildAllState.REQUIRED || raState == RebuildAllState.PROCESSING) )
					codeUpdate.setRebuildAllRequired (true);

			}
		}
		// The same config objects passed in, now carrying the timestamp, are echoed back to the
		// caller.
		codeUpdate.getConfigsOrPickers ().addAll (configsOrPickers);
		codeUpdate.setCodeArchive (fileTO);
		
		return codeUpdate;
	}

	/** {@inheritDoc} */
	@Override
	public GCAllProblemIDsCTO getAllProblemIDs (String sessionId, int limit)
	{
		// The limit is clamped to 1..MAX_PROBLEMS_LIMIT: 200 stays 200, while 0, -1, 5000 and 6000
		// all become 5000.
		FunctionalRightsChecker.checkRights (FunctionalRight.SEE_PROBLEMS);
		
		// cap the number of problems to a max limit
		final int realLimit = (limit < MAX_PROBLEMS_LIMIT && limit > 0 ? limit : MAX_PROBLEMS_LIMIT);
		
		// The user's full name is passed to the generator query together with the clamped limit.
		// The result maps each problem id to the id of its owning element.
		XmAuthUserPO currentUser = AuthModelHolder.getAuthAccess ().getCurrentUser ();
		String userName = UserUtil.getFullName (currentUser);
		
		GCAllProblemIDsCTO allProblems = GeneratorMeta.FACTORY.createGCAllProblemIDsCTO ();
		Map<Long, Long> mdId2elementId = getGeneratorModelAPI ().getAllModelInconsistencyIDsIncludingElementId (sessionId, realLimit, userName);
		// The auth model is given all owning element ids, and the set it returns is used as the
		// ids to drop. A problem is kept only if its owning element is not in that set.
		Set<Long> invisibleIds = AuthModelHolder.getAuthModel ().isVisible (mdId2elementId.values ());
		for (Map.Entry<Long, Long> entry : mdId2elementId.entrySet ())
			if (!invisibleIds.contains (entry.getValue ()))
				allProblems.getProblemIds ().add (IdUtil.asXML (entry.getKey ()));
		
		// The current user is fetched again as the group-or-circle type that the unprocessed-entry
		// count expects.
		XmAuthUserGroupOrCirclePO user = AuthModelHolder.getAuthAccess ().getCurrentUser ();
		// Generation counts as still in progress while at least one change-log entry of this user
		// is unprocessed; zero means the listed ids are final.
		int numUnprocessedCLEsForUser = getGeneratorModelAPI ().getNumUnprocessedCLEsForUser (sessionId, user);
		allProblems.setProblemGenerationInProgress (numUnprocessedCLEsForUser > 0);
		
		return allProblems;
	}
	
	/**
	 * Retrieve a list of problems with details.
	 * 
	 * @param problemIDs the list of ids to receive problem information for. If this list is null or empty, 
	 * an empty list is returned.
	 * 
	 * @return a list of problems.
	 * 
	 */
	@Override
	public GCProblemsListCTO getProblemsByID (String sessionId, List<String> problemIDs)
	{
		// Null or empty ids short-circuit to an empty map, so no partition runs and an empty
		// problem list is returned.
		FunctionalRightsChecker.checkRights (FunctionalRight.SEE_PROBLEMS);

		// Fetch the problems from the generator model API
		Map<Long, XmModelInconsistencyPO> xmModelInconsistencyPOs;
		if (problemIDs == null || problemIDs.isEmpty ()) {
			xmModelInconsistencyPOs = new HashMap<> ();
		} else {
			// The XML ids are converted to numeric ids; ids without a stored problem simply
			// produce no map entry and no output.
			List<Long> modelInconsistencyIDs = IdUtil.xmlAsPOList0 (problemIDs);
			xmModelInconsistencyPOs = getGeneratorModelAPI ().findModelInconsistenciesById (sessionId, modelInconsistencyIDs);
		}
		
		GCProblemsListCTO result = GeneratorMeta.FACTORY.createGCProblemsListCTO ();
        
		// Problems are processed in chunks of at most 1000. For example, 2500 problems give chunks
		// of 1000, 1000 and 500, each with its own bulk element load, references set, full-name
		// assembler and entity-manager clear.
		for (List<XmModelInconsistencyPO> sublist : QueryUtil.partition (xmModelInconsistencyPOs.values (), 1000)) {
			// Get all elements from the result and create GCProblemTOs for them.
			// Use the fullname assembler to create the fullnames for all elements efficiently.
			
			Set<Long> ids = new HashSet<> (sublist.size () * 2);
			
			for (XmModelInconsistencyPO miPo : sublist) {
				// Owning, cause-linked and property-linked element ids are gathered so a single
				// findElementsById call can load them all for the chunk.
				ids.add (IdUtil.asPO (miPo.getElementId ()));
				// collect ids of elements referenced in the cause and the properties
				ids.addAll (TextWithLinksUtil.fetchReferences (miPo.getCause ()));
				ids.addAll (TextWithLinksUtil.fetchReferences (miPo.getPropertiesSerialized ()));
			}
			
			// Fetch everything with one call
			Map<Long, IElement> elementsMap = modelAPI ().findElementsById (ids, null, false);
			// The loaded elements are handed to the auth model with their ids before any transfer
			// object of the chunk is built.
			AuthModelHolder.getAuthModel ().collectVisibilities (elementsMap.keySet (), elementsMap);
			
			List<GCProblemTO> problemsList = result.getProblems();
			
			// Element TOs referenced anywhere in this chunk's problems are collected here by the
			// helpers and then published once into the result's contained-elements pool.
			Set<GCElementTO> references = new HashSet <> ();
			// One assembler per chunk is shared by every element TO of the chunk's problems when
			// computing full names.
			GCElementFullnameAssembler fass = new GCElementFullnameAssembler (modelAPI ());
			
			for (XmModelInconsistencyPO po : sublist) {
				// Problems are appended in the iteration order of the fetched map's values, not in
				// the order of the requested ids.
				GCProblemTO gcProblemTO = xmModelInconsistencyToGCProblemTO (sessionId, po, references, fass);
				problemsList.add (gcProblemTO);
			}
	
			// The pool is filled per chunk, so it receives each chunk's references after that
			// chunk's problems are added.
			result.getContainedElementsPool ().addAll (references);
			
			// Clear the current entity manager after each partition
			modelAPI ().clearCurrentEntityManager (sessionId);
		}
		
		return result;
	}
	
	// Returns problem metadata from the generator configuration cache: all entries when no ids are
	// given, otherwise only those whose metadata id is requested. It returns an empty list when
	// the cache cannot be looked up.
	@Override
	public List<GCProblemMetadataTO> getProblemMetadataByID (String sessionId, List<String> problemMetaIDs)
	{
		FunctionalRightsChecker.checkRights (FunctionalRight.SEE_PROBLEMS);
		
		// if no such data can be retrieved from the generator, no problem metadata is available
		List<GCProblemMetadataTO> result = new ArrayList<> ();
		// A missing cache is not an error here; the caller gets an empty list instead of an
		// exception.
		GeneratorConfigurationCacheLocal generatorConfigurationCache = GeneratorSessionFacade.getGeneratorConfigurationCache ();
		if (generatorConfigurationCache == null)
			return result;
		
		try
		{
			IProblemMetadata[] problemMetaDataArray = generatorConfigurationCache.getAllProblemMetadata ();
			// The list is sized for the full metadata array, which is the upper bound in both
			// branches.
			result = new ArrayList<> (problemMetaDataArray.length);
			if (problemMetaIDs == null || problemMetaIDs.isEmpty ())
			{
				for (IProblemMetadata problemMetadata : problemMetaDataArray)
				{
					GCProblemMetadataTO gcProblemMetadataTO = createGcProblemMetadataTO (problemMetadata);
					result.add (gcProblemMetadataTO);
				}
			}
			else
			{ // only a subset of all available problem metadata IDs have been requested
				// to avoid too many loops, we transform problemMetaIDs into a HashSet
				Set<String> problemMetaIDsSet = new HashSet<> (problemMetaIDs);
				
				for (IProblemMetadata problemMetadata : problemMetaDataArray)
				{
					if (problemMetaIDsSet.contains (problemMetadata.getProblemMetadataID ()))
					{
						GCProblemMetadataTO gcProblemMetadataTO = createGcProblemMetadataTO (problemMetadata);
						result.add (gcProblemMetadataTO);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error (LogCode.ERR_MODUL_GENERATOR, e, e.getMessage ());
			throw new ServerInternalErrorException (e.getMessage (), "getProblemMetadataByID", e);
		}
		
		return	result;
	}
	
	/**
	 * Starts RebuildAll for a given list of XMI model version configurations. 
	 * @param sessionId current session ID
	 * @param configIDs the list of XMI model version configuration IDs to run RebuildAll for.
	 */
	@Override
	public void startRebuildAll (String sessionId, List<String> configIDs)
	{
		// Starting RebuildAll requires the model-configuration edit right, not the problem-viewing
		// right.
		FunctionalRightsChecker.checkRights (FunctionalRight.EDIT_MODEL_CONFIGURATION);
		
		// Both the rebuild host and the configuration cache must be reachable; if either lookup
		// yields null, the call fails with GeneratorNotAvailableException before anything starts.
		RebuildAllHostLocal rebuildAllHostLocal = RebuildAllHostProvider.getRebuildAllHostLocal ();
		GeneratorConfigurationCacheLocal genConfigCacheLocal = GeneratorSessionFacade.getGeneratorConfigurationCache ();
		if (rebuildAllHostLocal == null || genConfigCacheLocal == null)
			throw new GeneratorNotAvailableException ();
		
		// the deployed sub generators are looked up via JNDI
		try
		{
			// RebuildAll is started for every deployed sub generator at once, in picker-avoiding
			// mode, with the current time as its start instant.
			rebuildAllHostLocal.startRebuildAllForModelConfigs
				(sessionId, IdUtil.xmlAsPOList0 (configIDs), genConfigCacheLocal.getDeployedSubGeneratorIDs (), 
						RebuildAllMode.AVOID_ALL_PICKERS, Calendar.getInstance ());
		}
		catch (NamingException e)
		{
			LOGGER.error (LogCode.ERR_MODUL_GENERATOR, e, "Error retrieving deployed SubGenerators from JNDI.");
			throw new ServerInternalErrorException (e.getMessage (), "startRebuildAll", e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public GCGeneratorStatusCTO getGeneratorStatus (String sessionId)
	{
		// The result always holds three scoped entries in a fixed order: user, then model config,
		// then model. No functional right is checked here.
		GCGeneratorStatusCTO generatorStatusCTO = GeneratorMeta.FACTORY.createGCGeneratorStatusCTO ();

		GCScopedGeneratorStatusTO scopedGeneratorStatusTO = getGeneratorStatusForUser ();
		generatorStatusCTO.getScopedGeneratorStatus ().add (scopedGeneratorStatusTO);

		scopedGeneratorStatusTO = getGeneratorStatusForModelConfig ();
		generatorStatusCTO.getScopedGeneratorStatus ().add (scopedGeneratorStatusTO);

		scopedGeneratorStatusTO = getGeneratorStatusForModel ();
		generatorStatusCTO.getScopedGeneratorStatus ().add (scopedGeneratorStatusTO);
		
		return generatorStatusCTO;
	}
	
	/**
	 * Private helper method for retrieving generator status with user-scope.
	 * @return Generator status for user scope.
	 */
	private GCScopedGeneratorStatusTO getGeneratorStatusForUser ()
	{
		final GCScopedGeneratorStatusTO scopedGeneratorStatusTO = GeneratorMeta.FACTORY.createGCScopedGeneratorStatusTO ();
		// The scope name is the USER literal, which lets the client tell this entry apart from the
		// model-config and model entries.
		scopedGeneratorStatusTO.setName (GeneratorStatusScope.USER.getLiteral ());
		
		// The current user is resolved from the caller context's session, not from a session id
		// parameter.
		AuthAccess authAccess = new AuthAccess (CallerContext.getCurrentSessionIdWithModel ());
		XmAuthUserGroupOrCirclePO user = authAccess.getCurrentUser ();
		
		Map<XmProcessingState, Long> user2failedCLEs = getGeneratorModelAPI ().getNumCLEsPerStateForUser (CallerContext.getCurrentSessionIdWithModel (), user);
		// Only the FAILED bucket of the per-state change-log counts is reported for this scope.
		Long numFailedChangeLogEntries = user2failedCLEs.get (XmProcessingState.FAILED);
		scopedGeneratorStatusTO.setNumFailedChangeLogEntries (numFailedChangeLogEntries.intValue ());
		
		// Unprocessed entries come from a separate count query rather than from the per-state map
		// read above.
		int numUnprocessedChangeLogEntriesForUser = getGeneratorModelAPI ().getNumUnprocessedCLEsForUser (CallerContext.getCurrentSessionIdWithModel (), user);
		scopedGeneratorStatusTO.setNumUnprocessedChangeLogEntries (numUnprocessedChangeLogEntriesForUser);
		
		GeneratorConfigurationCacheLocal generatorConfigurationCache = GeneratorSessionFacade.getGeneratorConfigurationCache ();
		// Without the cache, the scope carries only change-log counts and an empty sub-generator
		// list.
		if (generatorConfigurationCache == null)
			return scopedGeneratorStatusTO;
		
		try
		{
			Map<Short, Map<XmProcessingState, Long>> missionCounters = getGeneratorModelAPI ().getNumMissionsPerStateForUser (CallerContext.getCurrentSessionIdWithModel (), user);
			Collection<Short> deployedSubGeneratorIDs = generatorConfigurationCache.getDeployedSubGeneratorIDs ();
			
			// One sub-generator entry is added per deployed sub generator, in the cache's order,
			// even if that sub generator has no missions.
			for (Short currentSubGeneratorID : deployedSubGeneratorIDs)
				addScopedSubGenStatus (scopedGeneratorStatusTO, generatorConfigurationCache, missionCounters, currentSubGeneratorID);
		}
		catch (NamingException e)
		{
			LOGGER.error (LogCode.ERR_MODUL_GENERATOR, e, "Error retrieving deployed SubGenerators from JNDI.");
		}
		
		return scopedGeneratorStatusTO;
	}

	// Builds the user-scope entry for one sub generator: its id and deployed name plus mission
	// counters. Both RebuildAll fields are set to null because RebuildAll is not tracked per user.
	private static void addScopedSubGenStatus (final GCScopedGeneratorStatusTO scopedGeneratorStatusTO, 
			GeneratorConfigurationCacheLocal generatorConfigurationCache, Map<Short, Map<XmProcessingState, Long>> missionCounters, 
			Short currentSubGeneratorID) throws NamingException {
		GCSubGeneratorStatusTO subGeneratorStatusTO = GeneratorMeta.FACTORY.createGCSubGeneratorStatusTO ();
		subGeneratorStatusTO.setSubGeneratorID (currentSubGeneratorID.intValue ());
		subGeneratorStatusTO.setSubGeneratorName (generatorConfigurationCache.getDeployedSubGeneratorName (currentSubGeneratorID));

		setMissionCounters (missionCounters, currentSubGeneratorID, subGeneratorStatusTO);
		
		subGeneratorStatusTO.setNumPendingRebuildAllTasks (null);
		subGeneratorStatusTO.setRebuildAllState (null);
		
		scopedGeneratorStatusTO.getSubGeneratorStatus ().add (subGeneratorStatusTO);
	}

	// Reads one sub generator's mission counts. NEW and PROCESSING are summed as unprocessed and
	// FAILED is reported separately; for example, NEW 3, PROCESSING 2 and FAILED 1 give 5
	// unprocessed and 1 failed. A sub generator with no entry gets 0 for both.
	private static void setMissionCounters (
			Map<Short, Map<XmProcessingState, Long>> missionCounters, 
			Short currentSubGeneratorID, GCSubGeneratorStatusTO subGeneratorStatusTO)
	{
		Map<XmProcessingState, Long> counter = missionCounters.get (currentSubGeneratorID);
		long numNewMissions = getNumberOfMissions (XmProcessingState.NEW, counter);
		long numProcMissions = getNumberOfMissions (XmProcessingState.PROCESSING, counter);
		long numFailMissions = getNumberOfMissions (XmProcessingState.FAILED, counter);
		subGeneratorStatusTO.setNumUnprocessedMissions (numNewMissions + numProcMissions);
		subGeneratorStatusTO.setNumFailedMissions (numFailMissions);
	}

	/**
	 * Private helper method for retrieving generator status with model-config-scope.
	 * @return Generator status for model-config scope.
	 */
	private GCScopedGeneratorStatusTO getGeneratorStatusForModelConfig ()
	{
		// The model config comes from the caller context; the overload below does the work and is
		// also called by getCodeTimeBased for arbitrary configs.
		long versionConfigId = IdUtil.asVAL (CallerContext.getCurrentModelConfigurationId ());
		return getGeneratorStatusForModelConfig (versionConfigId);
	}

	/**
	 * Private helper method for retrieving generator status with model-config-scope.
	 * Can be used to generator status information for a different model config than that
	 * specified in the callers session.
	 * @param versionConfigId the ID of the model version configuration
	 * @return Generator status for model-config scope.
	 */
	private GCScopedGeneratorStatusTO getGeneratorStatusForModelConfig (long versionConfigId)
	{
		final GCScopedGeneratorStatusTO scopedGeneratorStatusTO = GeneratorMeta.FACTORY.createGCScopedGeneratorStatusTO ();
		scopedGeneratorStatusTO.setName (GeneratorStatusScope.MODEL_CONFIG.getLiteral ());
		
		// The session id is taken from the caller context even when versionConfigId belongs to a
		// different config than the caller's own.
		String sessionId = CallerContext.getCurrentSessionIdWithModel ();
		
		Map<XmProcessingState, Long> user2failedCLEs = getGeneratorModelAPI ().getNumCLEsPerStateForVersionConfig (sessionId, versionConfigId);
		Long numFailedChangeLogEntries = user2failedCLEs.get (XmProcessingState.FAILED);
		scopedGeneratorStatusTO.setNumFailedChangeLogEntries (numFailedChangeLogEntries.intValue ());
		
		int numUnprocessedChangeLogEntries = getGeneratorModelAPI ().getNumUnprocessedCLEsForVersionConfig (sessionId, versionConfigId);
		scopedGeneratorStatusTO.setNumUnprocessedChangeLogEntries (numUnprocessedChangeLogEntries);
		
		GeneratorConfigurationCacheLocal generatorConfigurationCache = GeneratorSessionFacade.getGeneratorConfigurationCache ();
		if (generatorConfigurationCache == null)
			return scopedGeneratorStatusTO;
		
		try
		{
			// Mission counts, deployed ids and expected RebuildAll task states are all read before
			// the loop, so each sub generator is built from one consistent snapshot of these maps.
			Map<Short, Map<XmProcessingState, Long>> missionCounters = getGeneratorModelAPI ().getNumMissionsPerStateForVersionConfig (sessionId, versionConfigId);
			Collection<Short> deployedSubGeneratorIDs = generatorConfigurationCache.getDeployedSubGeneratorIDs ();
			Map<IdSubGenerator, RebuildAllState> expectedRebuildAllTasksState = 
					generatorConfigurationCache.getRebuildAllTaskIdsAndRebuildAllStates (versionConfigId, deployedSubGeneratorIDs);
			
			// Each deployed sub generator gets an entry, in the cache's order; a JNDI failure
			// part-way leaves the entries added so far.
			for (Short currentSubGeneratorID : deployedSubGeneratorIDs)
				addSubGeneratorStatusForModelConfig (
						scopedGeneratorStatusTO, generatorConfigurationCache, missionCounters, expectedRebuildAllTasksState, currentSubGeneratorID);
		}
		catch (NamingException e)
		{
			LOGGER.error (LogCode.ERR_MODUL_GENERATOR, e, "Error retrieving deployed SubGenerators from JNDI.");
		}
		
		return scopedGeneratorStatusTO;
	}

	// Builds the model-config entry for one sub generator. It scans every expected task, counts
	// those in a scheduled or active state as pending, and folds the states of matching tasks into
	// one aggregated state.
	private static void addSubGeneratorStatusForModelConfig (
			GCScopedGeneratorStatusTO scopedGeneratorStatusTO, 
			GeneratorConfigurationCacheLocal generatorConfigurationCache, 
			Map<Short, Map<XmProcessingState, Long>> missionCounters, 
			Map<IdSubGenerator, RebuildAllState> expectedRebuildAllTasksState, 
			Short currentSubGeneratorID) throws NamingException
	{
		GCSubGeneratorStatusTO subGeneratorStatusTO = GeneratorMeta.FACTORY.createGCSubGeneratorStatusTO ();
		subGeneratorStatusTO.setSubGeneratorID (currentSubGeneratorID.intValue ());
		subGeneratorStatusTO.setSubGeneratorName (generatorConfigurationCache.getDeployedSubGeneratorName (currentSubGeneratorID));

		setMissionCounters (missionCounters, currentSubGeneratorID, subGeneratorStatusTO);
		
		// Starting from 0 and null means a sub generator with no matching task reports 0 pending
		// tasks and a null RebuildAll state.
		long pendingCounter = 0;
		RebuildAllState aggregatedState = null;
		// This is a linear scan over all tasks for each sub generator, so the cost grows with sub
		// generators times tasks.
		for (Map.Entry<IdSubGenerator, RebuildAllState> entry : expectedRebuildAllTasksState.entrySet ())
			if (entry.getKey ().getSubGeneratorID () == currentSubGeneratorID.shortValue ())
			{
				if (RebuildAllStateUtil.REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES.contains (entry.getValue ()))
					pendingCounter++;
				
				// The fold starts from null and combines one task state at a time through
				// RebuildAllStateUtil, so the result depends only on the matching states that were
				// seen.
				aggregatedState = RebuildAllStateUtil.aggregateRebuildAllStates (aggregatedState, entry.getValue ());
			}

		subGeneratorStatusTO.setNumPendingRebuildAllTasks (pendingCounter);
		subGeneratorStatusTO.setRebuildAllState (aggregatedState);
		
		scopedGeneratorStatusTO.getSubGeneratorStatus ().add (subGeneratorStatusTO);
	}

	/**
	 * Private helper method for retrieving generator status with model-scope.
	 * @return Generator status for model scope.
	 */
	private GCScopedGeneratorStatusTO getGeneratorStatusForModel ()
	{
		final GCScopedGeneratorStatusTO scopedGeneratorStatusTO = GeneratorMeta.FACTORY.createGCScopedGeneratorStatusTO ();
		scopedGeneratorStatusTO.setName (GeneratorStatusScope.MODEL.getLiteral ());
		
		String sessionId = CallerContext.getCurrentSessionIdWithModel ();
		
		// Counts here span the whole model, with no user or config filter; only FAILED is taken
		// from the per-state map.
		Map<XmProcessingState, Long> user2failedCLEs = getGeneratorModelAPI ().getNumCLEsPerState (sessionId);
		Long numFailedChangeLogEntries = user2failedCLEs.get (XmProcessingState.FAILED);
		scopedGeneratorStatusTO.setNumFailedChangeLogEntries (numFailedChangeLogEntries.intValue ());
		
		int numUnprocessedChangeLogEntries = getGeneratorModelAPI ().getNumUnprocessedCLEs (sessionId);
		scopedGeneratorStatusTO.setNumUnprocessedChangeLogEntries (numUnprocessedChangeLogEntries);
		
		GeneratorConfigurationCacheLocal generatorConfigurationCache = GeneratorSessionFacade.getGeneratorConfigurationCache ();
		if (generatorConfigurationCache == null)
			return scopedGeneratorStatusTO;
		
		try
		{
			Map<Short, Map<XmProcessingState, Long>> missionCounters = getGeneratorModelAPI ().getNumMissionsPerState (sessionId);
			Collection<Short> deployedSubGeneratorIDs = generatorConfigurationCache.getDeployedSubGeneratorIDs ();
			// Task counts are requested for every RebuildAll state and grouped per sub generator
			// and per state; the true flag is passed through to the generator API as given.
			Map<Short, Map<RebuildAllState, Long>> numRebuildAllTasksPerSubGeneratorAndRebuildAllState = 
					getGeneratorModelAPI ().getNumSubGeneratorStatePOsPerRebuildAllStateAndSubGenerator (sessionId, RebuildAllState.VALUES, true);
			// This holds, for each deployed sub generator, whether some version config lacks its
			// state record; setSubGeneratorStatusTO uses it to raise NOT_REQUIRED to REQUIRED.
			Map<Short, Boolean> subGensHaveMissingSubGeneratorStatePOs = 
					getGeneratorModelAPI ().existsVersionConfigWithMissingSubGeneratorStatePOs (sessionId, deployedSubGeneratorIDs);
			
			for (Short currentSubGeneratorID : deployedSubGeneratorIDs)
			{
				GCSubGeneratorStatusTO subGeneratorStatusTO = GeneratorMeta.FACTORY.createGCSubGeneratorStatusTO ();
				subGeneratorStatusTO.setSubGeneratorID (currentSubGeneratorID.intValue ());
				
				String subGeneratorName = generatorConfigurationCache.getDeployedSubGeneratorName (currentSubGeneratorID);
				subGeneratorStatusTO.setSubGeneratorName (subGeneratorName);
				
				// obtain scheduled mission counters
				setMissionCounters (missionCounters, currentSubGeneratorID, subGeneratorStatusTO);
				// Pending count and aggregated state are derived from the model-wide maps fetched
				// before the loop.
				setSubGeneratorStatusTO (
						numRebuildAllTasksPerSubGeneratorAndRebuildAllState, subGensHaveMissingSubGeneratorStatePOs, 
						currentSubGeneratorID, subGeneratorStatusTO);
				
				scopedGeneratorStatusTO.getSubGeneratorStatus ().add (subGeneratorStatusTO);
			}
		}
		catch (NamingException e)
		{
			LOGGER.error (LogCode.ERR_MODUL_GENERATOR, e, "Error retrieving deployed SubGenerators from JNDI.");
		}
		
		return scopedGeneratorStatusTO;
	}

	// Turns model-wide task counts into one sub generator's pending count and aggregated
	// RebuildAll state, visiting the states in RebuildAllState.VALUES order.
	private static void setSubGeneratorStatusTO (
			Map<Short, Map<RebuildAllState, Long>> numRebuildAllTasksPerSubGeneratorAndRebuildAllState, 
			Map<Short, Boolean> subGensHaveMissingSubGeneratorStatePOs, 
			Short currentSubGeneratorID, GCSubGeneratorStatusTO subGeneratorStatusTO)
	{
		long pendingCounter = 0L;
		RebuildAllState aggregatedRebuildAllState = null;
		Map<RebuildAllState, Long> numRebuildAllTasksForSubGenerator = 
				numRebuildAllTasksPerSubGeneratorAndRebuildAllState.get (currentSubGeneratorID);
		for (RebuildAllState rebuildAllState : RebuildAllState.VALUES)
		{
			// A missing sub generator or a missing state count is read as 0, so absent data adds
			// nothing to pending and takes no part in aggregation.
			Long numRebuildAllTasksForSubGeneratorAndRebuildAllState = (numRebuildAllTasksForSubGenerator == null ? null : numRebuildAllTasksForSubGenerator.get (rebuildAllState));
			numRebuildAllTasksForSubGeneratorAndRebuildAllState = (numRebuildAllTasksForSubGeneratorAndRebuildAllState == null ? Long.valueOf (0) : numRebuildAllTasksForSubGeneratorAndRebuildAllState);
			// Pending sums the task counts of scheduled or active states. For example, 2 tasks in
			// one such state and 3 in another give 5.
			if (RebuildAllStateUtil.REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES.contains (rebuildAllState))
				pendingCounter += numRebuildAllTasksForSubGeneratorAndRebuildAllState;
			// Only states that have at least one task enter the aggregation, so empty states
			// cannot change the result.
			if (numRebuildAllTasksForSubGeneratorAndRebuildAllState > 0)
				aggregatedRebuildAllState = RebuildAllStateUtil.aggregateRebuildAllStates (aggregatedRebuildAllState, rebuildAllState);
		}
		
		// A NOT_REQUIRED result becomes REQUIRED when some version config lacks this sub
		// generator's state record. The lookup expects an entry for every deployed sub generator
		// id.
		if (aggregatedRebuildAllState == RebuildAllState.NOT_REQUIRED)
			aggregatedRebuildAllState = 
					(subGensHaveMissingSubGeneratorStatePOs.get (currentSubGeneratorID).booleanValue () ? RebuildAllState.REQUIRED : aggregatedRebuildAllState);
		subGeneratorStatusTO.setNumPendingRebuildAllTasks (pendingCounter);
		subGeneratorStatusTO.setRebuildAllState (aggregatedRebuildAllState);
	}

	/**
	 * This method retrieves all problems and their corresponding elements and messages.
	 * It may happen that some objects referenced by the arguments (for instance
	 * message arguments that link to another element) don't exist anymore as the
	 * problem record was not updated.
	 */
	private GCProblemTO xmModelInconsistencyToGCProblemTO (String sessionId, XmModelInconsistencyPO modelInconsistencyPO, 
			Set<GCElementTO> references, GCElementFullnameAssembler fass) {
		
		// Every problem TO carries its id, creation date, causing user and a metadata id assembled
		// from sub generator, action and message ids. That metadata id matches what
		// getProblemMetadataByID serves.
		GCProblemTO gcProblemTO = GeneratorMeta.FACTORY.createGCProblemTO();
		gcProblemTO.setId(IdUtil.asXML(modelInconsistencyPO.getId()));
		gcProblemTO.setCreationDate(modelInconsistencyPO.getCreationDate());
		gcProblemTO.setAuthor(modelInconsistencyPO.getCausingUser());
		gcProblemTO.setProblemMetadataID(GeneratorMetadataUtil.assembleActionOrProblemMetadataID (
				modelInconsistencyPO.getSubGeneratorId (), modelInconsistencyPO.getActionId (), modelInconsistencyPO.getMessageId ()));
		
		// The owning element is always added to references, even when it no longer exists, because
		// getOwningElement still returns a TO for it.
		GCElementTO gcOwningElementTO = getOwningElement (sessionId, modelInconsistencyPO, fass);
		gcProblemTO.setOwningElement (gcOwningElementTO);
		references.add (gcOwningElementTO);
		
		GCCauseTO gcCause = GeneratorMeta.FACTORY.createGCCauseTO();
		String cause = modelInconsistencyPO.getCause ();
		// The raw cause string is kept as the cause id even when no causing element can be
		// resolved.
		gcCause.setCauseID(cause);
		if (cause != null) {
			// The causing element is attached only when the cause converts to a non-empty XML id
			// and that element can still be loaded; otherwise the cause has no element.
			String xmlId = CauseUtil.convertCauseToXML(cause);
			if (xmlId != null && !xmlId.isEmpty ()) {
				GCElementTO gcCausingObjectParentElementTO = getCausingObjectParentElement (sessionId, xmlId, fass);
				if (gcCausingObjectParentElementTO != null) {
					references.add (gcCausingObjectParentElementTO);
					gcCause.setCausingElement(gcCausingObjectParentElementTO);
				}
			}
		}
		gcProblemTO.setCause(gcCause);

		// Message arguments are converted in stored order, so argument positions line up with the
		// metadata's message template.
		ModelInconsistencySO inconsistencyProps = SOGetterSetter.getModelInconsistencyPropertiesSO (modelInconsistencyPO);
		for (AbstractMessageArgumentSO messageArg : inconsistencyProps.getMessageArgs ())
		{
			GCArgumentTO gcArgumentTO = addMsgArgument(sessionId, modelInconsistencyPO, references, messageArg, fass);
			gcProblemTO.getArguments().add(gcArgumentTO);
		}
		
		return gcProblemTO;
	}

	// Builds the owning element TO. Id and full name come from the stored element id, while name,
	// kind and icon come from a template that may hold nothing if the element is gone.
	private GCElementTO getOwningElement (String sessionId, XmModelInconsistencyPO modelInconsistencyPO, GCElementFullnameAssembler fass) {
		String owningElementId = IdUtil.asXML(modelInconsistencyPO.getElementId());
		BasicTOTemplate basicTOTemplate = new BasicTOTemplate (sessionId, modelAPI ());
		// we are ignoring the return value of BasicTOTemplate.init() here: if the element does not exist anymore,
		// we want to return something anyway - getting here the null values of the elementVersionPO of the
		// BasicTOTemplate
		basicTOTemplate.init(owningElementId);
		
		GCElementTO gcOwningElementTO = GeneratorMeta.FACTORY.createGCElementTO();
		gcOwningElementTO.setId(owningElementId);
		gcOwningElementTO.setName(basicTOTemplate.getNameTO());
		gcOwningElementTO.setFullname(fass.createFullname (owningElementId));
		gcOwningElementTO.setType(basicTOTemplate.getElementKind());
		gcOwningElementTO.setIconStereotypeId(basicTOTemplate.getIconStereotypeId());
		
		return gcOwningElementTO;
	}
	
	// Returns null when the causing element is not found by id or the template cannot be
	// initialized; the caller then leaves the cause without an element.
	private GCElementTO getCausingObjectParentElement (String sessionId, String causingObject, GCElementFullnameAssembler fass)
	{
		// The causing object id is reduced to its element id before lookup, so the TO refers to
		// that element rather than to the raw object id.
		String causingElement = IdUtil.convertXML2XMLElement (causingObject);
		Map<Long, IElement> elementPOMap = modelAPI ().findElementsById (IdUtil.asPOList0 (causingElement), null, false);
		if (elementPOMap.isEmpty ())
			return null;
		
		BasicTOTemplate basicTOTemplate = new BasicTOTemplate (sessionId, modelAPI ());
		if (!basicTOTemplate.init (causingElement))
			return null;
		
		GCElementTO gcCausingElementTO = GeneratorMeta.FACTORY.createGCElementTO();
		gcCausingElementTO.setId (causingElement);
		gcCausingElementTO.setName (basicTOTemplate.getNameTO ());
		gcCausingElementTO.setFullname (fass.createFullname (causingElement));
		gcCausingElementTO.setIconStereotypeId (basicTOTemplate.getIconStereotypeId ());
		
		// Element IDs may carry an artificial element kind, which takes precedence
		ElementKind artificialElementKind = IdUtil.getElementKind (causingElement);
		// A kind carried in the id wins; only ids without one fall back to the kind read from the
		// stored element.
		gcCausingElementTO.setType(artificialElementKind == null ? basicTOTemplate.getElementKind () : artificialElementKind);
		
		return gcCausingElementTO;
	}

	// Text arguments become text TOs. Reference arguments become references TOs, or a fixed notice
	// text when none of their targets remain. Any other argument type throws
	// IllegalArgumentException, which ends the whole getProblemsByID call.
	private GCArgumentTO addMsgArgument(String sessionId,
			XmModelInconsistencyPO xmModelInconsistencyPO, Set<GCElementTO> references, 
			AbstractMessageArgumentSO messageArgSO, GCElementFullnameAssembler fass) {
		if (messageArgSO instanceof MessageArgumentTextSO) {
			GCTextTO gcTextTO = GeneratorMeta.FACTORY.createGCTextTO();
			gcTextTO.setText(((MessageArgumentTextSO)messageArgSO).getText());
			return gcTextTO;
		} else if (messageArgSO instanceof MessageArgumentReferencesSO) {
			MessageArgumentReferencesSO messageArgRefSO = (MessageArgumentReferencesSO) messageArgSO;
			GCReferencesTO gcReferencesTO = GeneratorMeta.FACTORY.createGCReferencesTO();
			
			List<GCReferenceTO> toRefs = gcReferencesTO.getReferences();

			// Collect all ids from messageArgRefSO and fetch them in the underlying storage with a single call
			Set<Long> ids = new HashSet<> (messageArgRefSO.getRefs ().size ());
			for (ReferenceSO soRef : messageArgRefSO.getRefs ()) {
				ids.add (IdUtil.asPO (soRef.getElementId ()));
				for (String subId : soRef.getSubId ()) {
					if (IdUtil.getElementKind (subId) != null || !IdUtil.isNull (IdUtil.asVAL (subId)))
						ids.add (IdUtil.asPO (subId));
				}
			}
			
			Map<Long, IElement> map = modelAPI ().findElementsById (ids, null, false);
			
			// One template is reused for every reference and its sub ids; each use re-initializes
			// it before reading, so values never carry over.
			BasicTOTemplate toTemplate = new BasicTOTemplate (sessionId, modelAPI ());

			for (ReferenceSO soRef : messageArgRefSO.getRefs ()) {
				String elementId = soRef.getElementId ();
				
				// References whose element no longer loads are dropped entirely, sub ids included.
				IElement elementVersionPO = map.get (IdUtil.asPO (elementId));
				if (elementVersionPO == null)
					continue ; // TODO: what happens if the element is not there anymore....
				
				toTemplate.init(elementId, elementVersionPO);
				GCElementTO gcElementTO = createFilledGCElementTO (toTemplate, elementId, fass);

				references.add (gcElementTO);
				
				GCReferenceTO gcReferenceTO = GeneratorMeta.FACTORY.createGCReferenceTO();
				gcReferenceTO.setReferencedElement (gcElementTO);

				toRefs.add (gcReferenceTO);
				
				// Sub ids are handled after the reference is added, with the template still
				// reused; the next reference re-initializes it at the top of the loop.
				addSubId (references, fass, toTemplate, soRef, gcReferenceTO);
			}

			// If every reference was dropped, a fixed notice text replaces the argument so the
			// argument count stays unchanged.
			if (gcReferencesTO.getReferences ().isEmpty ()) {
				GCTextTO gcTextTO = GeneratorMeta.FACTORY.createGCTextTO();
				gcTextTO.setText("Ziel der Referenz nicht mehr vorhanden!");
				return gcTextTO;
			} else
				return gcReferencesTO;
		} else {
			// The message names the argument's class and the problem id so the failing record can
			// be located.
			throw new IllegalArgumentException (String.format (
					"Unknown message argument type '%s' in ModelInconsistency with ID=%s", 
					messageArgSO.getClass ().getSimpleName (),
					IdUtil.asXML (xmModelInconsistencyPO.getId ())));
		}
	}

	// Adds one sub-id TO per stored sub id, in order. Sub ids that look like element ids and can
	// be loaded become element references, and all others become plain string sub ids.
	private static void addSubId (Set<GCElementTO> references, GCElementFullnameAssembler fass, 
			BasicTOTemplate toTemplate, ReferenceSO soRef, GCReferenceTO gcReferenceTO) {
		List<GCSubIdTO> subIDs = gcReferenceTO.getSubID ();
		for (String subId : soRef.getSubId ()) {
			GCSubIdTO subIdTO = null;
			if (IdUtil.getElementKind (subId) != null || !IdUtil.isNull (subId)) {
				try {
					// NonExistentElementException from init is caught below; the sub id then falls
					// back to a string sub id, and no element TO is added to references.
					toTemplate.init(subId);
					GCElementTO gcElementTO = createFilledGCElementTO (toTemplate, subId, fass);
					references.add (gcElementTO);
					GCRefSubIdTO refSubId = GeneratorMeta.FACTORY.createGCRefSubIdTO();
					refSubId.setReferencedElement (gcElementTO);
					subIdTO = refSubId;
				} catch (NonExistentElementException e) {
					LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "Could not find Element with ID " + subId);
				}
			}
			
			// Sub ids that were not resolvable, or whose element has gone, keep their raw value as
			// a string so no sub id is lost.
			if (subIdTO == null) {
				GCStringSubIdTO stringSubId = GeneratorMeta.FACTORY.createGCStringSubIdTO();
				stringSubId.setStringID (subId);
				subIdTO = stringSubId;
			}
			
			subIDs.add(subIdTO);
		}
	}



	// Returns 0 for a null map or a missing state, so sub generators without recorded missions
	// show zero counts rather than failing.
	private static long getNumberOfMissions (XmProcessingState state, Map<XmProcessingState, Long> map)
	{
		if (map == null) return 0;
		
		Long value = map.get (state);
		return (value == null ? 0 : value.longValue ());
	}
	
	// Copies id, name, kind, icon and full name into a new element TO. The template must already
	// be initialized for elementId, since name, kind and icon are read from its current state.
	private static GCElementTO createFilledGCElementTO (BasicTOTemplate toTemplate, String elementId, GCElementFullnameAssembler fass) {
		GCElementTO gcElementTO = GeneratorMeta.FACTORY.createGCElementTO();
		gcElementTO.setId(elementId);
		gcElementTO.setName(toTemplate.getNameTO());
		gcElementTO.setType(toTemplate.getElementKind());
		gcElementTO.setIconStereotypeId(toTemplate.getIconStereotypeId());
		gcElementTO.setFullname(fass.createFullname (elementId));
		return gcElementTO;
	}

	/**
	 * Gets the generator configuration cache EJB that holds information from the Generator.
	 */
	public static GeneratorConfigurationCacheLocal getGeneratorConfigurationCache () {
		// The shared static fetcher performs the JNDI lookup; callers treat a null result as the
		// generator being unavailable and degrade or fail as they choose.
		GeneratorConfigurationCacheLocal generatorConfigurationCache = GENERATOR_CONFIG_CACHE_FETCHER.lookup (false);
		return generatorConfigurationCache;
	}
	
	/** 
	 * Returns a transfer object with information about the provided problem metadata.
	 */
	private static GCProblemMetadataTO createGcProblemMetadataTO(IProblemMetadata problemMetadata)
	{
		// Heading and the where-solvable value come from the action metadata, while argument
		// count, message template, id and severity come from the problem metadata itself.
		IActionMetadata actionMetadata = problemMetadata.getActionMetadata ();
		GCProblemMetadataTO gcProblemMetadataTO = GeneratorMeta.FACTORY.createGCProblemMetadataTO ();
		gcProblemMetadataTO.setHeading (actionMetadata.getHeading ());
		gcProblemMetadataTO.setCanBeSolvedAt (actionMetadata.getCanBeSolvedAt ());
		gcProblemMetadataTO.setArgumentCount (problemMetadata.getArgumentCount ());
		gcProblemMetadataTO.setMessageTemplate (problemMetadata.getMessageTemplate ());
		gcProblemMetadataTO.setProblemMetadataID (problemMetadata.getProblemMetadataID ());
		gcProblemMetadataTO.setSeverity (problemMetadata.getSeverity ());
		return gcProblemMetadataTO;
	}
}
