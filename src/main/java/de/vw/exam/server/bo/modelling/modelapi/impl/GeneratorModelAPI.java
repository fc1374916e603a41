/*
 * Serves generator clients on the server side. login and logout manage session rows, and the
 * counting methods run grouped native SQL over the generator tables and fold the rows into maps
 * keyed by processing state, sub generator or rebuild-all state. Every call resolves its entity
 * manager through em() from the id it is given, so the bean keeps nothing between calls. The
 * change log and mission counts share zeroCounts and count, so each state is present even when no
 * row has it.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.authorization.IAuthChange;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * The generator model API bean: sessions of server side clients and the counters of the
 * generator's work. Change log entries are in XMGENCHANGELOG, missions in XMGENMISSION, the
 * rebuild-all state of each sub generator per configuration or picker in XMGENSUBGENSTATE.
 */
@Stateless(name = "GeneratorModelAPI")
@Local(GeneratorModelAPILocal.class)
@EJB(name = "java:global/exam/GeneratorModelAPILocal", beanInterface = GeneratorModelAPILocal.class, beanName = "GeneratorModelAPI")
public class GeneratorModelAPI implements GeneratorModelAPILocal {

	/** Change log entries of a configuration: their versions are picked by its pickers. */
	private static final String CLE_OF_CONFIG = " where exists (select 1 from XMVERSIONRELPICKER2ELEMENT p" //$NON-NLS-1$
			+ " join XMVERSIONCONFIGLINE l on l.PICKERID=p.PICKERID where l.CONFIGID=:configId" //$NON-NLS-1$
			+ " and p.ELEMENTID=c.ELEMENTID and p.BRANCHID=c.BRANCHID and p.VERSIONID=c.VERSIONID)"; //$NON-NLS-1$

	/** Missions of a configuration: for it or one of its pickers. */
	private static final String MISSION_OF_CONFIG = " where (m.CONFIGORPICKERID=:configId or m.CONFIGORPICKERID in" //$NON-NLS-1$
			+ " (select l.PICKERID from XMVERSIONCONFIGLINE l where l.CONFIGID=:configId))"; //$NON-NLS-1$

	/**
	 * login passes the bare model id here, because its session does not exist yet. All other
	 * methods pass the combined session id that login returned.
	 */
	private static EntityManager em(String sessionId) {
		return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
	}

	// ---------------------------------------------------------------------------------------------
	// sessions

	@Override
	public String login(String modelId, String userName, String userDomain, String locale, String umId) {
		EntityManager em = em(modelId);
		AuthChange auth = new AuthChange(modelId);
		XmAuthUserPO user = auth.findUserByName(userName, userDomain);
		// An unknown name and domain pair creates a user with the default roles instead of
		// rejecting the login.
		if (user == null) {
			// a server user (e.g. SYSTEM\EXAMScheduledImport) is created at its first login
			user = auth.createUser(userName, userDomain, null, "A server user that has been added automatically.", //$NON-NLS-1$
					IAuthChange.DEFAULT_ROLES);
		}
		// The returned id combines a fresh random UUID with the model id. logout and the counting
		// methods are later handed this combined id.
		String sessionId = ModelAndSessionId.create(RandomIDGenerator.get().randomUUID(), modelId);
		XmSessionPO session = new XmSessionPO();
		session.setSessionId(sessionId);
		session.setUserId(user.getId());
		session.setClientProcessUuid(umId);
		session.setLocale(locale);
		Date now = new Date();
		session.setLoginTime(now);
		session.setRefreshedTime(now);
		em.persist(session);
		// Flushing here writes the session row before its id is handed out, so a persistence error
		// surfaces in this call rather than at commit.
		em.flush();
		return sessionId;
	}

	@Override
	public void logout(String sessionIdWithModel) {
		EntityManager em = em(sessionIdWithModel);
		// An unknown or already removed session is ignored, so calling logout twice does no harm.
		XmSessionPO session = em.find(XmSessionPO.class, sessionIdWithModel);
		if (session != null) {
			em.remove(session);
			em.flush();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// change log entries

	private static Map<XmProcessingState, Long> cleCounts(Query query) {
		// Each row is (status, count) from a GROUP BY, added into a map pre-filled with zeros.
		// Example: rows (NEW, 3) and (null, 2) give NEW 5 and 0 for every other state.
		Map<XmProcessingState, Long> result = zeroCounts();
		for (Object row : query.getResultList()) {
			Object[] r = (Object[]) row;
			count(result, r[0], (Number) r[1]);
		}
		return result;
	}

	/**
	 * @return a count of 0 for each state
	 */
	private static Map<XmProcessingState, Long> zeroCounts() {
		Map<XmProcessingState, Long> result = new EnumMap<>(XmProcessingState.class);
		for (XmProcessingState state : XmProcessingState.values()) {
			result.put(state, Long.valueOf(0));
		}
		return result;
	}

	/**
	 * Adds the number to the count of the state stored as the literal (no state: new).
	 */
	private static void count(Map<XmProcessingState, Long> counts, Object literal, Number number) {
		// A null status counts as NEW. Text is trimmed before lookup so padded values still match.
		// A value for which XmProcessingState.get returns null is left uncounted. merge sums
		// entries, so null and NEW rows add up.
		XmProcessingState state = literal == null ? XmProcessingState.NEW : XmProcessingState.get(literal.toString().trim());
		if (state != null) {
			counts.merge(state, Long.valueOf(number.longValue()), Long::sum);
		}
	}

	private static int unprocessed(Map<XmProcessingState, Long> counts) {
		// Sums the NEW and PROCESSING entries. Both keys are always present because every map
		// passed here starts from zeroCounts.
		return (int) (counts.get(XmProcessingState.NEW).longValue() + counts.get(XmProcessingState.PROCESSING).longValue());
	}

	@Override
	public Map<XmProcessingState, Long> getNumCLEsPerState(String sessionId) {
		return cleCounts(em(sessionId).createNativeQuery("select c.STATUS,count(*) from XMGENCHANGELOG c group by c.STATUS")); //$NON-NLS-1$
	}

	@Override
	public Map<XmProcessingState, Long> getNumCLEsPerStateForUser(String sessionId, XmAuthUserGroupOrCirclePO user) {
		// Entries are matched on CAUSINGUSER against the user's full name as UserUtil builds it.
		return cleCounts(em(sessionId).createNativeQuery("select c.STATUS,count(*) from XMGENCHANGELOG c" //$NON-NLS-1$
				+ " where c.CAUSINGUSER=:user group by c.STATUS").setParameter("user", UserUtil.getFullName(user))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Map<XmProcessingState, Long> getNumCLEsPerStateForVersionConfig(String sessionId, long versionConfigId) {
		// CLE_OF_CONFIG keeps only entries whose element version is picked by a picker on one of
		// the configuration's lines.
		return cleCounts(em(sessionId).createNativeQuery("select c.STATUS,count(*) from XMGENCHANGELOG c" + CLE_OF_CONFIG //$NON-NLS-1$
				+ " group by c.STATUS").setParameter("configId", Long.valueOf(versionConfigId))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int getNumUnprocessedCLEs(String sessionId) {
		// The unprocessed counts are derived from the per-state maps, so each shares the filter of
		// its per-state query.
		return unprocessed(getNumCLEsPerState(sessionId));
	}

	@Override
	public int getNumUnprocessedCLEsForUser(String sessionId, XmAuthUserGroupOrCirclePO user) {
		return unprocessed(getNumCLEsPerStateForUser(sessionId, user));
	}

	@Override
	public int getNumUnprocessedCLEsForVersionConfig(String sessionId, long versionConfigId) {
		return unprocessed(getNumCLEsPerStateForVersionConfig(sessionId, versionConfigId));
	}

	// ---------------------------------------------------------------------------------------------
	// missions

	private static Map<Short, Map<XmProcessingState, Long>> missionCounts(Query query) {
		Map<Short, Map<XmProcessingState, Long>> result = new LinkedHashMap<>();
		for (Object row : query.getResultList()) {
			Object[] r = (Object[]) row;
			// Rows are (sub generator, status, count). Each sub generator gets its own zero-filled
			// state map when first seen, so a sub generator appears only if at least one of its
			// missions matched.
			Short subGenerator = Short.valueOf(((Number) r[0]).shortValue());
			count(result.computeIfAbsent(subGenerator, k -> zeroCounts()), r[1], (Number) r[2]);
		}
		return result;
	}

	@Override
	public Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerState(String sessionId) {
		return missionCounts(em(sessionId).createNativeQuery("select m.SUBGENERATORID,m.STATUS,count(*)" //$NON-NLS-1$
				+ " from XMGENMISSION m group by m.SUBGENERATORID,m.STATUS")); //$NON-NLS-1$
	}

	@Override
	public Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerStateForUser(String sessionId,
			XmAuthUserGroupOrCirclePO user) {
		return missionCounts(em(sessionId).createNativeQuery("select m.SUBGENERATORID,m.STATUS,count(*)" //$NON-NLS-1$
				+ " from XMGENMISSION m where m.CAUSINGUSER=:user group by m.SUBGENERATORID,m.STATUS") //$NON-NLS-1$
				.setParameter("user", UserUtil.getFullName(user))); //$NON-NLS-1$
	}

	@Override
	public Map<Short, Map<XmProcessingState, Long>> getNumMissionsPerStateForVersionConfig(String sessionId,
			long versionConfigId) {
		// MISSION_OF_CONFIG accepts missions filed under the configuration id itself or under the
		// id of one of its pickers.
		return missionCounts(em(sessionId).createNativeQuery("select m.SUBGENERATORID,m.STATUS,count(*)" //$NON-NLS-1$
				+ " from XMGENMISSION m" + MISSION_OF_CONFIG + " group by m.SUBGENERATORID,m.STATUS") //$NON-NLS-1$ //$NON-NLS-2$
				.setParameter("configId", Long.valueOf(versionConfigId))); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------
	// sub generator states

	@Override
	public Map<Short, Map<RebuildAllState, Long>> getNumSubGeneratorStatePOsPerRebuildAllStateAndSubGenerator(
			String sessionId, Collection<RebuildAllState> states, boolean onlyVisibleConfigs) {
		Map<Short, Map<RebuildAllState, Long>> result = new LinkedHashMap<>();
		// When no states are asked for, no query runs and an empty map is returned, the same
		// result as when nothing matches. This also keeps an empty IN list out of the SQL.
		if (states == null || states.isEmpty()) {
			return result;
		}
		// With onlyVisibleConfigs, only rows whose owner id is a configuration id are counted, so
		// states kept for pickers are left out.
		String sql = "select s.SUBGENERATORID,s.REBUILDALLSTATE,count(*) from XMGENSUBGENSTATE s" //$NON-NLS-1$
				+ " where s.REBUILDALLSTATE in (:states)" //$NON-NLS-1$
				+ (onlyVisibleConfigs ? " and s.CONFIGORPICKERID in (select c.ID from XMVERSIONCONFIG c)" : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ " group by s.SUBGENERATORID,s.REBUILDALLSTATE"; //$NON-NLS-1$
		// The requested states are turned into their stored values by ModelElement.kindValues and
		// bound as the IN list.
		Query query = em(sessionId).createNativeQuery(sql).setParameter("states", ModelElement.kindValues(states)); //$NON-NLS-1$
		for (Object row : query.getResultList()) {
			Object[] r = (Object[]) row;
			Short subGenerator = Short.valueOf(((Number) r[0]).shortValue());
			// Unlike the processing-state maps, these inner maps are not zero-filled: a state with
			// no rows is absent rather than 0.
			RebuildAllState state = RebuildAllState.get(((Number) r[1]).intValue());
			Map<RebuildAllState, Long> counts = result.get(subGenerator);
			if (counts == null) {
				counts = new EnumMap<>(RebuildAllState.class);
				result.put(subGenerator, counts);
			}
			counts.put(state, Long.valueOf(((Number) r[2]).longValue()));
		}
		return result;
	}

	@Override
	public Map<Short, Boolean> existsVersionConfigWithMissingSubGeneratorStatePOs(String sessionId,
			Collection<Short> subGenerators) {
		Map<Short, Boolean> result = new HashMap<>();
		EntityManager em = em(sessionId);
		for (Short subGenerator : subGenerators) {
			// Runs one count query per sub generator. The entry is true where at least one
			// configuration has no state row for that sub generator.
			Number missing = (Number) em.createNativeQuery("select count(*) from XMVERSIONCONFIG c where not exists" //$NON-NLS-1$
					+ " (select 1 from XMGENSUBGENSTATE s where s.CONFIGORPICKERID=c.ID and s.SUBGENERATORID=:sg)") //$NON-NLS-1$
					.setParameter("sg", subGenerator).getSingleResult(); //$NON-NLS-1$
			result.put(subGenerator, Boolean.valueOf(missing.longValue() > 0));
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// model inconsistencies

	@Override
	public Map<Long, XmModelInconsistencyPO> findModelInconsistenciesById(String sessionId, List<Long> ids) {
		Map<Long, XmModelInconsistencyPO> result = new LinkedHashMap<>();
		EntityManager em = em(sessionId);
		// Ids without a row are left out, so there may be fewer entries than ids. Iteration
		// follows the order of the given ids.
		for (Long id : ids) {
			XmModelInconsistencyPO po = em.find(XmModelInconsistencyPO.class, id);
			if (po != null) {
				result.put(id, po);
			}
		}
		return result;
	}

	@Override
	public Map<Long, Long> getAllModelInconsistencyIDsIncludingElementId(String sessionId, int maxResults,
			String userName) {
		Map<Long, Long> result = new LinkedHashMap<>();
		// Rows are ordered by id and cut at maxResults, so the user's lowest-id inconsistencies
		// come back as a map from id to element id.
		List<Object[]> rows = em(sessionId).createQuery("select m.id, m.elementId from XmModelInconsistencyPO m" //$NON-NLS-1$
				+ " where m.causingUser = :user order by m.id", Object[].class).setParameter("user", userName) //$NON-NLS-1$ //$NON-NLS-2$
				.setMaxResults(maxResults).getResultList();
		for (Object[] row : rows) {
			result.put(Long.valueOf(((Number) row[0]).longValue()), Long.valueOf(((Number) row[1]).longValue()));
		}
		return result;
	}
}
