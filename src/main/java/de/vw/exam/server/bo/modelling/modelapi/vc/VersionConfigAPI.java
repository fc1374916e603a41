/*
 * Implements the local version configuration service as a stateless bean. Most methods get the
 * session's entity manager through VcSupport and then read or write configurations, configuration
 * lines, base relations and rights, version pickers and their picks, branches, element versions
 * and model domains. Configurations form a graph through base relations. Loading one merges its
 * own lines with the mappings inherited from its bases, and several checks and lookups walk that
 * graph recursively or breadth first. Work on single versions, picks and element rows goes through
 * the ElementVersions helper, and saving model domains goes to ModelDomainWriter. Several write
 * methods flush at fixed points so that the JPQL queries that follow see the changes still pending
 * in the transaction.
 */
package de.vw.exam.server.bo.modelling.modelapi.vc;

import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.PickedElementComparison;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.ManageableDomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.generatordata.XmModelInconsistencyPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdObjRelation;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.po.types.IdVersionRelation;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.local.GeneratorConfigurationCacheLocal;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.CheckFailedException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.ModelConfigNotCreatedException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

/**
 * The version configuration API bean: version configurations, version pickers and the elements
 * they pick, branches, element versions and model domains of the current model, through the
 * current entity manager of the session.
 */
@Stateless(name = "VersionConfigAPI")
@Local(VersionConfigAPILocal.class)
@EJB(name = "java:global/exam/VersionConfigAPILocal", beanInterface = VersionConfigAPILocal.class, beanName = "VersionConfigAPI")
public class VersionConfigAPI implements VersionConfigAPILocal {

	/**
	 * Used only by triggerRebuildAll, for the info and warning messages logged when a rebuild
	 * cannot be started.
	 */
	private static final ExamLogger LOGGER = ExamLogger.getLogger(VersionConfigAPI.class);

	/**
	 * JNDI name of the rebuild host. It is looked up again on every triggerRebuildAll call, and a
	 * failed lookup ends that call without an exception.
	 */
	private static final String REBUILD_ALL_HOST = "java:global/exam/RebuildAllHostLocal"; //$NON-NLS-1$

	/**
	 * JNDI name of the generator configuration cache. Its deployed sub generator ids are passed on
	 * to the rebuild host.
	 */
	private static final String GENERATOR_CONFIGURATION_CACHE = "java:global/exam/GeneratorConfigurationCacheLocal"; //$NON-NLS-1$

	/**
	 * Bound to the configKind parameter in the JPQL of findReleaseConfigs and
	 * findTestSuitesWithReleaseConfigs. Other methods recognise release configurations by
	 * comparing getConfigKind() with VersionConfigKind.RELEASE_CONFIG, so the two must stay in
	 * step.
	 */
	private static final Character RELEASE_CONFIG = Character.valueOf('R');

	/**
	 * Resolved on every call from the session id and never kept in a field, so each call works
	 * with the entity manager of the session it is given.
	 */
	private static EntityManager em(final String sessionId) {
		return VcSupport.em(sessionId);
	}

	/**
	 * Picker kinds are stored as a single character, so JPQL parameters compare pickerKindImpl
	 * against the first character of the enum literal.
	 */
	private static Character kindValue(final VersionPickerKind kind) {
		return Character.valueOf(kind.getLiteral().charAt(0));
	}

	/**
	 * Keeps the order of the given kinds. Duplicates stay in the list, which an IN list tolerates.
	 */
	private static List<Character> kindValues(final Collection<VersionPickerKind> kinds) {
		final List<Character> result = new ArrayList<>();
		for (final VersionPickerKind k : kinds) {
			result.add(kindValue(k));
		}
		return result;
	}

	/**
	 * A null or empty kind filter accepts every kind; only a non-empty collection narrows the
	 * result.
	 */
	private static boolean kindAccepted(final ElementKind kind, final Collection<ElementKind> kinds) {
		return kinds == null || kinds.isEmpty() || kinds.contains(kind);
	}

	// =============================================================================================
	// Version configurations

	@Override
	public XmVersionConfigPO getVersionConfig(final String sessionId, final Long configId) {
		// Goes through the finder, so a null id and an unknown id both end in the same
		// NonExistentElementException.
		final XmVersionConfigPO config = findVersionConfig(sessionId, configId);
		if (config == null) {
			throw new NonExistentElementException(configId, ElementKind.VERSION_CONFIG);
		}
		return config;
	}

	@Override
	public XmVersionConfigPO findVersionConfig(final String sessionId, final Long configId) {
		// A null id returns null without querying, since find does not take a null primary key.
		return configId == null ? null : em(sessionId).find(XmVersionConfigPO.class, configId);
	}

	@Override
	public List<XmVersionConfigPO> getVersionConfigs(final String sessionId, final Collection<Long> configIds) {
		// The lookup map is filled first; the loop below then decides the order of the result.
		final Map<Long, XmVersionConfigPO> found = findVersionConfigs(sessionId, configIds);
		final List<XmVersionConfigPO> result = new ArrayList<>(found.size());
		// The result follows the order of the requested ids, not the query order. The
		// LinkedHashSet drops repeated ids, and ids with no stored configuration are skipped, so
		// ids [3, 1, 3, 9] with 9 unknown give configurations 3 and 1.
		for (final Long id : new LinkedHashSet<>(VcSupport.nonNull(configIds))) {
			final XmVersionConfigPO c = found.get(id);
			if (c != null) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	public Map<Long, XmVersionConfigPO> findVersionConfigs(final String sessionId, final Collection<Long> configIds) {
		final EntityManager em = em(sessionId);
		final Map<Long, XmVersionConfigPO> result = new LinkedHashMap<>();
		// The ids are passed to VcSupport.inParts, whose lambda runs the IN query on each part it
		// is given. The configurations are keyed by id in the order the rows arrive.
		for (final XmVersionConfigPO c : VcSupport.inParts(configIds, part -> em
				.createQuery("SELECT C FROM XmVersionConfigPO C WHERE C.id IN :ids", XmVersionConfigPO.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			result.put(Long.valueOf(c.getId()), c);
		}
		return result;
	}

	@Override
	public Map<XmVersionConfigPO, Boolean> findVersionConfigs(final String sessionId, final Set<Integer> parentSubjectIds,
			final Set<Integer> subjectIds) {
		final EntityManager em = em(sessionId);
		// Every configuration is read once, ordered by name, and then filtered in memory, so the
		// returned map keeps that name order.
		final List<XmVersionConfigPO> all = em
				.createQuery("SELECT C FROM XmVersionConfigPO C ORDER BY C.name", XmVersionConfigPO.class).getResultList(); //$NON-NLS-1$
		Set<Long> withParent = null;
		// A null parent subject set means no filter. Otherwise a configuration stays only if some
		// right row links it to one of those subjects, whatever the right is.
		if (parentSubjectIds != null) {
			withParent = new HashSet<>(VcSupport.inParts(parentSubjectIds, part -> em.createQuery(
					"SELECT DISTINCT R.id.elementId FROM XmAuthRelUser2ElementPO R, XmVersionConfigPO C" //$NON-NLS-1$
							+ " WHERE C.id = R.id.elementId AND R.id.subjectId IN :s", //$NON-NLS-1$
					Long.class).setParameter("s", part).getResultList())); //$NON-NLS-1$
		}
		Set<Long> visible = null;
		Set<Long> manageable = null;
		AuthAccess access = null;
		// Rights are evaluated only when subjects are given. Then visible and manageable hold the
		// ids of configurations reachable through a VISIBLE or an ADMIN right row, and access is
		// created for release configurations.
		if (subjectIds != null) {
			visible = configsWithRight(em, subjectIds, AuthRight.VISIBLE);
			manageable = configsWithRight(em, subjectIds, AuthRight.ADMIN);
			access = new AuthAccess(sessionId);
		}
		final Map<XmVersionConfigPO, Boolean> result = new LinkedHashMap<>();
		for (final XmVersionConfigPO c : all) {
			final Long id = Long.valueOf(c.getId());
			if (withParent != null && !withParent.contains(id)) {
				continue;
			}
			// Without subjects each configuration maps to null, so the value does not tell whether
			// the configuration is manageable.
			if (subjectIds == null) {
				result.put(c, null);
			} else if (c.getConfigKind() == VersionConfigKind.RELEASE_CONFIG && c.getTestSuiteId() != null) {
				// A release configuration tied to a test suite takes its rights from the suite,
				// not from itself. It is listed only if the subjects may see the suite, and its
				// value says whether they also administer it.
				if (access.hasRight(AuthRight.VISIBLE, c.getTestSuiteId(), subjectIds)) {
					result.put(c, Boolean.valueOf(access.hasRight(AuthRight.ADMIN, c.getTestSuiteId(), subjectIds)));
				}
			} else if (visible.contains(id)) {
				// Any other configuration is decided by the precomputed sets: it is listed if
				// visible, with true when an ADMIN row exists as well. A configuration that has
				// only an ADMIN row and no VISIBLE row is not listed.
				result.put(c, Boolean.valueOf(manageable.contains(id)));
			}
		}
		return result;
	}

	/**
	 * Returns the ids of configurations on which any of the subjects holds exactly this right. The
	 * join with XmVersionConfigPO limits the rows to configuration elements, and the right is
	 * compared as a short against rightImpl.
	 */
	private static Set<Long> configsWithRight(final EntityManager em, final Collection<Integer> subjectIds,
			final AuthRight right) {
		return new HashSet<>(VcSupport.inParts(subjectIds, part -> em.createQuery(
				"SELECT DISTINCT R.id.elementId FROM XmAuthRelUser2ElementPO R, XmVersionConfigPO C" //$NON-NLS-1$
						+ " WHERE C.id = R.id.elementId AND R.id.subjectId IN :s AND R.id.rightImpl = :r", //$NON-NLS-1$
				Long.class).setParameter("s", part).setParameter("r", Short.valueOf((short) right.getValue())) //$NON-NLS-1$ //$NON-NLS-2$
				.getResultList()));
	}

	@Override
	public List<Long> getVersionConfigIDs(final String sessionId, final Collection<VersionConfigKind> configKinds) {
		// Each kind is reduced to its one-character column value.
		final List<Character> kinds = new ArrayList<>();
		for (final VersionConfigKind k : VcSupport.nonNull(configKinds)) {
			kinds.add(Character.valueOf(k.getLiteral().charAt(0)));
		}
		// A null or empty kind collection returns an empty list before any query is built, so no
		// query runs with an empty IN list.
		if (kinds.isEmpty()) {
			return new ArrayList<>(0);
		}
		return new ArrayList<>(em(sessionId).createQuery(
				"SELECT C.id FROM XmVersionConfigPO C WHERE C.configKind IN :k ORDER BY C.id", Long.class) //$NON-NLS-1$
				.setParameter("k", kinds).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Map<String, Long> findVersionConfigIdsByNames(final String sessionId, final Collection<String> names) {
		final EntityManager em = em(sessionId);
		final Map<String, Long> result = new LinkedHashMap<>();
		// Rows are name and id pairs. Names without a configuration are simply absent from the
		// returned map.
		for (final Object[] row : VcSupport.inParts(names, part -> em.createQuery(
				"SELECT C.name, C.id FROM XmVersionConfigPO C WHERE C.name IN :n", Object[].class) //$NON-NLS-1$
				.setParameter("n", part).getResultList())) { //$NON-NLS-1$
			result.put((String) row[0], (Long) row[1]);
		}
		return result;
	}

	@Override
	public Map<String, Long> findVersionConfigIdsByUuids(final String sessionId, final Collection<String> uuids) {
		final EntityManager em = em(sessionId);
		final Map<String, Long> result = new LinkedHashMap<>();
		// A configuration shares its primary key with its XmElementPO row, so the uuid is read
		// from the element and joined by E.id = C.id.
		for (final Object[] row : VcSupport.inParts(uuids, part -> em.createQuery(
				"SELECT E.uuid, C.id FROM XmVersionConfigPO C, XmElementPO E WHERE E.id = C.id AND E.uuid IN :u", //$NON-NLS-1$
				Object[].class).setParameter("u", part).getResultList())) { //$NON-NLS-1$
			result.put((String) row[0], (Long) row[1]);
		}
		return result;
	}

	@Override
	public Collection<Long> getVersionConfigByLastWriteBy(final String sessionId, final String userFullName) {
		// Matches the stored lastWriteBy text exactly; the ids come back in ascending order.
		return new ArrayList<>(em(sessionId).createQuery(
				"SELECT C.id FROM XmVersionConfigPO C WHERE C.lastWriteBy = :u ORDER BY C.id", Long.class) //$NON-NLS-1$
				.setParameter("u", userFullName).getResultList()); //$NON-NLS-1$
	}

	@Override
	public List<XmVersionConfigPO> findReleaseConfigs(final String sessionId, final String testSuiteXmlId) {
		// The test suite id arrives in XML form and is converted to the persistent id. A null
		// result returns an empty list without querying.
		final Long testSuiteId = IdUtil.asPO(testSuiteXmlId);
		if (IdUtil.isNull(testSuiteId)) {
			return new ArrayList<>(0);
		}
		// Newest first by creation date; configurations created at the same time are ordered by
		// name.
		return new ArrayList<>(em(sessionId).createQuery("SELECT C FROM XmVersionConfigPO C" //$NON-NLS-1$
				+ " WHERE C.configKind = :k AND C.testSuiteId = :t ORDER BY C.creationDate DESC, C.name", //$NON-NLS-1$
				XmVersionConfigPO.class).setParameter("k", RELEASE_CONFIG).setParameter("t", testSuiteId) //$NON-NLS-1$ //$NON-NLS-2$
				.getResultList());
	}

	@Override
	public Collection<IElement> findTestSuitesWithReleaseConfigs(final String sessionId, final Long domainId,
			final boolean includeDeleted) {
		final EntityManager em = em(sessionId);
		// Collects the suites of the domain that have at least one release configuration. DISTINCT
		// keeps one row per suite even when a suite has several release configurations.
		final List<Long> suiteIds = em.createQuery("SELECT DISTINCT C.testSuiteId FROM XmVersionConfigPO C, XmElementPO E" //$NON-NLS-1$
				+ " WHERE C.configKind = :k AND E.id = C.testSuiteId AND E.domainId = :d", Long.class) //$NON-NLS-1$
				.setParameter("k", RELEASE_CONFIG).setParameter("d", domainId).getResultList(); //$NON-NLS-1$ //$NON-NLS-2$
		// current holds, per suite, the version the caller currently sees, as returned by
		// ElementVersions.currentVersions.
		final Map<Long, XmElementVersionPO> current = ElementVersions.currentVersions(em, suiteIds, false);
		final Set<Long> deleted = new HashSet<>();
		// Unless deleted suites are asked for, suites whose pick under the caller's picker for the
		// domain is marked deleted are collected, so they are kept out of the newest-version
		// fallback as well. Without current pickers, or without a picker for the domain, nothing
		// is collected.
		if (!includeDeleted) {
			final VersionPicker picker = ElementVersions.hasCurrentPickers() ? CallerContext.getVersionPickerForDomain(domainId)
					: null;
			if (picker != null) {
				for (final XmVersionPickedElementPO p : ElementVersions.picks(em, picker.getId(), suiteIds, true).values()) {
					if (p.isDeleted()) {
						deleted.add(Long.valueOf(p.getId().getElementId()));
					}
				}
			}
		}
		// Only suites with no current version that are not deleted fall back to their newest
		// version. For example, suites {1, 2, 3} with a current version for 1 and a deleted pick
		// for 2 leave only 3 for the newest lookup.
		final Set<Long> notShown = new HashSet<>(suiteIds);
		notShown.removeAll(current.keySet());
		notShown.removeAll(deleted);
		final Map<Long, XmElementVersionPO> newest = ElementVersions.newest(em, notShown);
		final List<IElement> result = new ArrayList<>();
		for (final Long id : suiteIds) {
			XmElementVersionPO v = current.get(id);
			if (v == null) {
				v = newest.get(id);
			}
			// A suite whose chosen version is missing or is not a test suite is skipped. The
			// result keeps the query order of suiteIds.
			if (v != null && v.getElementKind() == ElementKind.TEST_SUITE) {
				result.add(ElementVersions.element(em, v, false));
			}
		}
		return result;
	}

	@Override
	public boolean isVisibleConfig(final String sessionId, final Long configId, final boolean writeAccess) {
		// A null or unknown id gives false instead of an exception.
		final XmVersionConfigPO config = findVersionConfig(sessionId, configId);
		if (config == null) {
			return false;
		}
		final AuthAccess access = new AuthAccess(sessionId);
		// As in findVersionConfigs, a release configuration tied to a suite takes visibility and
		// manage right from the suite. writeAccess chooses the manage check over the visibility
		// check.
		if (config.getConfigKind() == VersionConfigKind.RELEASE_CONFIG && config.getTestSuiteId() != null) {
			return writeAccess ? access.hasManageRight(config.getTestSuiteId()) : access.isVisible(config.getTestSuiteId());
		}
		return writeAccess ? access.hasManageRight(configId) : access.isVisible(configId);
	}

	// ---------------------------------------------------------------------------------------------
	// Loading configurations with their mappings

	@Override
	public VersionConfigData loadVersionConfiguration(final String sessionId, final Long configId) {
		final EntityManager em = em(sessionId);
		// getVersionConfig throws for an unknown id, so the data object is only built for an
		// existing configuration.
		final XmVersionConfigPO config = getVersionConfig(sessionId, configId);
		final VersionConfigData data = new VersionConfigData(config);
		// Own lines are read leniently here, so a line whose picker no longer exists is dropped.
		// loadFullVersionConfiguration runs the strict variant first when that case must fail.
		for (final ManageableDomainPickerMapping m : directMappings(em, config, false)) {
			data.addDirectMapping(m);
		}
		final List<Long> bases = findBaseVersionConfigIds(sessionId, configId);
		data.setBaseConfigIds(bases);
		// Caches the merged mappings of each ancestor for this call only. A configuration reached
		// over several base paths is evaluated and registered as an ancestor only once.
		final Map<Long, Map<Long, DomainPickerMapping>> effectiveByConfig = new HashMap<>();
		// path holds the configurations on the current recursion chain. Seeding it with the loaded
		// id means a base relation that leads back to this configuration contributes nothing
		// instead of recursing without end.
		final Set<Long> path = new HashSet<>();
		path.add(configId);
		// Bases are visited in ascending id order, as findBaseVersionConfigIds returns them, and
		// every mapping of each base's merged result is added as inherited. A domain mapped by two
		// bases is therefore passed once per base.
		for (final Long baseId : bases) {
			for (final DomainPickerMapping m : effectiveMappings(sessionId, em, baseId, data, effectiveByConfig, path)
					.values()) {
				data.addInheritedMapping(m);
			}
		}
		return data;
	}

	/**
	 * @return the lines of the configuration as mappings (lines of the non-versioned picker, which
	 *         every configuration uses implicitly, are left out)
	 */
	private List<ManageableDomainPickerMapping> directMappings(final EntityManager em, final XmVersionConfigPO config,
			final boolean strict) {
		// The picker ids are gathered first, so all pickers of the configuration are fetched in
		// one findPickers call instead of one lookup per line.
		final List<XmVersionConfigLinePO> lines = linesOf(em, config.getId());
		final List<Long> pickerIds = new ArrayList<>(lines.size());
		for (final XmVersionConfigLinePO l : lines) {
			pickerIds.add(Long.valueOf(l.getPickerId()));
		}
		final Map<Long, XmVersionPickerPO> pickers = findPickers(em, pickerIds);
		final List<ManageableDomainPickerMapping> result = new ArrayList<>(lines.size());
		for (final XmVersionConfigLinePO l : lines) {
			final XmVersionPickerPO p = pickers.get(Long.valueOf(l.getPickerId()));
			// For a line whose picker is gone, strict mode throws ModelConfigNotCreatedException
			// naming the picker's XML id; otherwise the line is skipped without notice.
			if (p == null) {
				if (strict) {
					throw new ModelConfigNotCreatedException(config.getName(),
							"The configuration uses the missing baseline " + IdUtil.asXML(l.getPickerId())); //$NON-NLS-1$
				}
				continue;
			}
			// The test is a null domain id on the picker; only pickers bound to a domain become
			// mappings.
			if (p.getDomainId() != null) {
				result.add(new ManageableDomainPickerMapping(l, p));
			}
		}
		return result;
	}

	/**
	 * @return domain id to the mapping the configuration works with (own lines first, then the
	 *         first mapping found along its bases); records the configuration as ancestor
	 */
	private Map<Long, DomainPickerMapping> effectiveMappings(final String sessionId, final EntityManager em,
			final Long configId, final VersionConfigData data, final Map<Long, Map<Long, DomainPickerMapping>> known,
			final Set<Long> path) {
		// A cached map is returned as it is, so the same map object is shared by every caller
		// within one load.
		final Map<Long, DomainPickerMapping> cached = known.get(configId);
		if (cached != null) {
			return cached;
		}
		final Map<Long, DomainPickerMapping> result = new LinkedHashMap<>();
		final XmVersionConfigPO config = findVersionConfig(sessionId, configId);
		// A missing configuration, or one already on the recursion path, yields a fresh empty map
		// that is not cached. A cycle therefore contributes nothing at that point, but the
		// configuration is still evaluated fully when reached through another path.
		if (config == null || !path.add(configId)) {
			return result;
		}
		final List<Long> bases = findBaseVersionConfigIds(sessionId, configId);
		// The configuration is registered with its base ids before its bases are walked. Later
		// visits come from the cache, so this happens only once per configuration.
		data.addAncestor(config, bases);
		// Own lines go in first and keep their line order. Each one is reduced to its
		// configuration id, picker and writable flag, keyed by domain id.
		for (final ManageableDomainPickerMapping m : directMappings(em, config, false)) {
			result.put(m.getDomainPOId(), new DomainPickerMapping(m.getConfigPOId(), m.getPicker(), m.isPickerWritable()));
		}
		// putIfAbsent lets the first mapping for a domain win: own lines beat bases, and lower
		// base ids beat higher ones. Example: own domain 5 → picker 10, base 20 with 5 → 11 and 6
		// → 12, base 30 with 6 → 13 give 5 → 10 and 6 → 12.
		for (final Long baseId : bases) {
			for (final Map.Entry<Long, DomainPickerMapping> e : effectiveMappings(sessionId, em, baseId, data, known, path)
					.entrySet()) {
				result.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		// Taking the id off the path again allows diamond-shaped inheritance, where two bases
		// share an ancestor; only real cycles are cut.
		path.remove(configId);
		known.put(configId, result);
		return result;
	}

	@Override
	public VersionConfigData loadFullVersionConfiguration(final String sessionId, final Long configId) {
		final EntityManager em = em(sessionId);
		final XmVersionConfigPO config = getVersionConfig(sessionId, configId);
		// This call is made only for its exception. It fails on a line whose picker no longer
		// exists, before the lenient load below would drop that line.
		directMappings(em, config, true);
		final VersionConfigData data = loadVersionConfiguration(sessionId, configId);
		// Pickers are keyed by id, so a picker mapped for several domains or by several
		// configurations is handled once. Null entries in the client relevant lists are skipped.
		final Map<Long, XmVersionPickerPO> pickers = new LinkedHashMap<>();
		for (final List<DomainPickerMapping> list : data.getClientRelevantMappings().values()) {
			for (final DomainPickerMapping m : list) {
				if (m != null) {
					pickers.put(m.getPickerPOId(), m.getPicker());
				}
			}
		}
		final Set<Integer> branchIds = new HashSet<>();
		for (final XmVersionPickerPO p : pickers.values()) {
			branchIds.add(Integer.valueOf(p.getTargetBranchId()));
			// The domain element is taken in the version the picker itself picks, ignoring picks
			// marked deleted. If the picker does not pick its own domain, the newest version of
			// the domain is used.
			XmElementVersionPO domainVersion = ElementVersions
					.pickedVersions(em, p.getId(), Collections.singleton(p.getDomainId()), false).get(p.getDomainId());
			if (domainVersion == null) {
				domainVersion = ElementVersions.newest(em, Collections.singleton(p.getDomainId())).get(p.getDomainId());
			}
			if (domainVersion != null) {
				data.addDomainForPicker(Long.valueOf(p.getId()), ElementVersions.element(em, domainVersion, false));
			} else {
				// A domain with no version at all makes the whole full load fail, and the message
				// names the baseline.
				throw new ModelConfigNotCreatedException(config.getName(),
						"The model domain " + IdUtil.asXML(p.getDomainId()) + " of baseline " + p.getName() + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		// Branches for all target branch ids are read in one lookup; ids without a stored branch
		// are simply not added.
		for (final XmVersionBranchPO b : findBranches(sessionId, branchIds).values()) {
			data.addBranch(b);
		}
		return data;
	}

	@Override
	public Set<Long> findReferencedModelDomainIds(final String sessionId, final Map<Long, Long> domainToPicker) {
		final EntityManager em = em(sessionId);
		// Breadth-first walk over model domain relations, starting from the non-null keys of
		// domainToPicker. result also serves as the visited set, so each domain is queried once
		// and cycles end.
		final Set<Long> result = new LinkedHashSet<>();
		final List<Long> todo = new ArrayList<>();
		for (final Long d : domainToPicker.keySet()) {
			if (d != null && result.add(d)) {
				todo.add(d);
			}
		}
		while (!todo.isEmpty()) {
			final Long domainId = todo.remove(0);
			final List<XmModelDomainRelationPO> rels = em.createQuery(
					"SELECT R FROM XmModelDomainRelationPO R WHERE R.id.fromElementId = :d", XmModelDomainRelationPO.class) //$NON-NLS-1$
					.setParameter("d", domainId).getResultList(); //$NON-NLS-1$
			// The relations of each domain are narrowed to those of the picker mapped to it. A
			// domain reached only through a relation has no entry, so its null picker keeps all
			// its relations. Example: starting from {1 → p7}, where domain 1 has a relation to 2
			// for p7 and to 3 for p8, only 2 is added, and all relations of 2 are followed.
			for (final XmModelDomainRelationPO r : relationsForPicker(em, rels, domainToPicker.get(domainId))) {
				final Long to = Long.valueOf(r.getId().getToElementId());
				if (result.add(to)) {
					todo.add(to);
				}
			}
		}
		return result;
	}

	/**
	 * @return the domain relations the picker defines: those stored for it, else those of the
	 *         latest picker of its branch, else all of the domain
	 */
	public static List<XmModelDomainRelationPO> relationsForPicker(final EntityManager em,
			final List<XmModelDomainRelationPO> rels, final Long pickerId) {
		// With no relations or no picker there is nothing to choose from, so the list is returned
		// unchanged.
		if (rels.isEmpty() || pickerId == null) {
			return rels;
		}
		final List<XmModelDomainRelationPO> own = new ArrayList<>();
		for (final XmModelDomainRelationPO r : rels) {
			if (r.getId().getPickerId() == pickerId.longValue()) {
				own.add(r);
			}
		}
		if (!own.isEmpty()) {
			return own;
		}
		// Fallback: relations stored for any LATEST picker on the same target branch. If the
		// picker itself is unknown, this step is skipped.
		final XmVersionPickerPO picker = em.find(XmVersionPickerPO.class, pickerId);
		if (picker != null) {
			final List<Long> latest = em.createQuery("SELECT P.id FROM XmVersionPickerPO P" //$NON-NLS-1$
					+ " WHERE P.targetBranchId = :b AND P.pickerKindImpl = :k", Long.class) //$NON-NLS-1$
					.setParameter("b", Integer.valueOf(picker.getTargetBranchId())) //$NON-NLS-1$
					.setParameter("k", kindValue(VersionPickerKind.LATEST)).getResultList(); //$NON-NLS-1$
			for (final XmModelDomainRelationPO r : rels) {
				if (latest.contains(Long.valueOf(r.getId().getPickerId()))) {
					own.add(r);
				}
			}
		}
		// If neither step matched, the full list is returned, the same as for a null picker.
		return own.isEmpty() ? rels : own;
	}

	@Override
	public Set<XmVersionPickerPO> getEffectiveVersionPickersForConfig(final String sessionId, final Long configId) {
		return getEffectiveVersionPickersForConfigs(sessionId, Collections.singleton(configId));
	}

	@Override
	public Set<XmVersionPickerPO> getEffectiveVersionPickersForConfigs(final String sessionId,
			final Collection<Long> configIds) {
		// seen removes duplicates by picker id, so a picker shared by several configurations
		// appears once, in first-seen order.
		final Set<Long> seen = new HashSet<>();
		final Set<XmVersionPickerPO> result = new LinkedHashSet<>();
		for (final Long configId : VcSupport.nonNull(configIds)) {
			// Null and unknown ids are skipped here, where loadVersionConfiguration would throw
			// for them.
			if (configId == null || findVersionConfig(sessionId, configId) == null) {
				continue;
			}
			// Each configuration is loaded in full with its inherited mappings, so the cost is one
			// full load per configuration.
			for (final DomainPickerMapping m : loadVersionConfiguration(sessionId, configId).getEffectiveMappings()
					.values()) {
				if (seen.add(m.getPickerPOId())) {
					result.add(m.getPicker());
				}
			}
		}
		// Non-versioned pickers are added last whenever any configuration id was requested, even
		// one that does not exist. Only a null or empty request gives an empty set.
		if (!result.isEmpty() || configIds != null && !configIds.isEmpty()) {
			for (final XmVersionPickerPO p : nonVersionedPickers(em(sessionId))) {
				if (seen.add(Long.valueOf(p.getId()))) {
					result.add(p);
				}
			}
		}
		return result;
	}

	/**
	 * Ordered by id, so the appended non-versioned pickers come in a fixed order.
	 */
	private static List<XmVersionPickerPO> nonVersionedPickers(final EntityManager em) {
		return em.createQuery("SELECT P FROM XmVersionPickerPO P WHERE P.pickerKindImpl = :k ORDER BY P.id", //$NON-NLS-1$
				XmVersionPickerPO.class).setParameter("k", kindValue(VersionPickerKind.NON_VERSIONED)).getResultList(); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------
	// Lines

	private static List<XmVersionConfigLinePO> linesOf(final EntityManager em, final long configId) {
		// Lines come back ordered by localId, which sets the order seen by directMappings and
		// getReleaseElementPickerId.
		return new ArrayList<>(em.createQuery(
				"SELECT L FROM XmVersionConfigLinePO L WHERE L.id.configId = :c ORDER BY L.id.localId", //$NON-NLS-1$
				XmVersionConfigLinePO.class).setParameter("c", Long.valueOf(configId)).getResultList()); //$NON-NLS-1$
	}

	@Override
	public List<XmVersionConfigLinePO> getConfigLinesForConfig(final String sessionId, final long configId) {
		return linesOf(em(sessionId), configId);
	}

	@Override
	public void createConfigLines(final String sessionId, final List<XmVersionConfigLinePO> configLines) {
		final EntityManager em = em(sessionId);
		// Holds, for each configuration, the local id the next new line gets within this call.
		final Map<Long, Integer> nextLocalId = new HashMap<>();
		for (final XmVersionConfigLinePO line : configLines) {
			final Long configId = Long.valueOf(line.getId().getConfigId());
			Integer next = nextLocalId.get(configId);
			// The database maximum is read only for the first new line of each configuration. The
			// flush before it makes lines persisted earlier in the transaction count. Example:
			// configuration 7 holding local ids 0, 1 and 2 gives 3 and 4 to two new lines; a
			// configuration without lines starts at 0.
			if (next == null) {
				em.flush();
				final Short max = em.createQuery(
						"SELECT MAX(L.id.localId) FROM XmVersionConfigLinePO L WHERE L.id.configId = :c", Short.class) //$NON-NLS-1$
						.setParameter("c", configId).getSingleResult(); //$NON-NLS-1$
				next = Integer.valueOf(max == null ? 0 : max.intValue() + 1);
			}
			// Only the configuration id of the incoming id is kept; its local part is always
			// replaced.
			line.setId(new IdVersionConfigLine(configId.longValue(), next.shortValue()));
			em.persist(line);
			nextLocalId.put(configId, Integer.valueOf(next.intValue() + 1));
		}
	}

	@Override
	public void deleteConfigLines(final String sessionId, final Long configId, final List<Long> pickerIds) {
		final EntityManager em = em(sessionId);
		// The configuration id must not be null. Lines are matched by picker id, so every line of
		// the configuration that uses one of the pickers is removed.
		for (final XmVersionConfigLinePO line : linesOf(em, configId.longValue())) {
			if (pickerIds.contains(Long.valueOf(line.getPickerId()))) {
				em.remove(line);
			}
		}
	}

	@Override
	public void deleteModelConfiguration(final String sessionId, final XmVersionConfigPO config) {
		final EntityManager em = em(sessionId);
		final Long configId = Long.valueOf(config.getId());
		final List<XmVersionConfigLinePO> lines = linesOf(em, config.getId());
		final List<Long> pickerIds = new ArrayList<>();
		for (final XmVersionConfigLinePO l : lines) {
			pickerIds.add(Long.valueOf(l.getPickerId()));
			em.remove(l);
		}
		// Flushed so that the removed lines no longer count when
		// getVersionConfigContainingPickerId checks whether some other configuration still uses a
		// picker.
		em.flush();
		// Only for release configurations: release baseline pickers that no remaining
		// configuration uses are removed together with their picks, relations, problems and
		// rights. Pickers of other kinds stay.
		if (config.getConfigKind() == VersionConfigKind.RELEASE_CONFIG) {
			for (final XmVersionPickerPO p : findPickers(em, pickerIds).values()) {
				if (p.getPickerKind() == VersionPickerKind.RELEASE_BASELINE
						&& getVersionConfigContainingPickerId(sessionId, p.getId()).isEmpty()) {
					removePicker(em, p);
				}
			}
		}
		// Bulk statements that go straight to the database: base relations in both directions,
		// rights on the configuration and its problems are deleted, and sessions pointing at it
		// are cleared.
		em.createQuery("DELETE FROM XmVersionConfigRelationPO R WHERE R.id.fromId = :c OR R.id.toId = :c") //$NON-NLS-1$
				.setParameter("c", configId).executeUpdate(); //$NON-NLS-1$
		em.createQuery("DELETE FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId = :c").setParameter("c", configId) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createQuery("DELETE FROM XmModelInconsistencyPO M WHERE M.configOrPickerId = :c").setParameter("c", configId) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createQuery("UPDATE XmSessionPO S SET S.configId = NULL WHERE S.configId = :c").setParameter("c", configId) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		// The configuration shares its id with an XmElementPO row, which is removed after the
		// configuration when it exists.
		final XmElementPO element = em.find(XmElementPO.class, configId);
		em.remove(config);
		if (element != null) {
			em.remove(element);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Base configurations

	@Override
	public List<Long> findBaseVersionConfigIds(final String sessionId, final Long configId) {
		// The ascending toId order is what gives lower base ids precedence in effectiveMappings.
		return new ArrayList<>(em(sessionId).createQuery(
				"SELECT R.id.toId FROM XmVersionConfigRelationPO R WHERE R.id.fromId = :c ORDER BY R.id.toId", Long.class) //$NON-NLS-1$
				.setParameter("c", configId).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Collection<Long> findDerivedVersionConfigIds(final String sessionId, final Long configId) {
		return new ArrayList<>(em(sessionId).createQuery(
				"SELECT R.id.fromId FROM XmVersionConfigRelationPO R WHERE R.id.toId = :c ORDER BY R.id.fromId", Long.class) //$NON-NLS-1$
				.setParameter("c", configId).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Set<Long> findDescendantVersionConfigIds(final String sessionId, final Long configId) {
		// Breadth first over derived relations. result serves as the visited set, and the start id
		// is never included, even when a cycle leads back to it.
		final Set<Long> result = new LinkedHashSet<>();
		final List<Long> todo = new ArrayList<>(findDerivedVersionConfigIds(sessionId, configId));
		while (!todo.isEmpty()) {
			final Long id = todo.remove(0);
			if (!id.equals(configId) && result.add(id)) {
				todo.addAll(findDerivedVersionConfigIds(sessionId, id));
			}
		}
		return result;
	}

	@Override
	public void checkVersionConfigRelations(final String sessionId, final Long configId, final Set<Long> baseConfigIds) {
		final XmVersionConfigPO config = getVersionConfig(sessionId, configId);
		final Map<Long, XmVersionConfigPO> bases = findVersionConfigs(sessionId, baseConfigIds);
		final Set<Long> descendants = findDescendantVersionConfigIds(sessionId, configId);
		// The requested bases are checked in the given order, and the first failure throws: the
		// base is missing, is not a MODEL_CONFIG, or would create a cycle.
		for (final Long baseId : baseConfigIds) {
			final XmVersionConfigPO base = bases.get(baseId);
			if (base == null) {
				throw new NonExistentElementException(baseId, ElementKind.VERSION_CONFIG);
			}
			if (base.getConfigKind() != VersionConfigKind.MODEL_CONFIG) {
				throw new IllegalParameterException(RejectedOperation.SAVE,
						"Only model configurations can be base configurations", base.getName()); //$NON-NLS-1$
			}
			// A base that is the configuration itself or one of its descendants would close a
			// cycle. If B is derived from A, A cannot take B as a base.
			if (baseId.equals(configId) || descendants.contains(baseId)) {
				throw new CheckFailedException(config.getName(), String.format(
						"The configuration cannot be based on %s, since %s is based on it.", base.getName(), base.getName())); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void checkBaseConfigForLatestPickers(final String sessionId, final String configName,
			final Collection<Long> baseConfigIds) {
		final EntityManager em = em(sessionId);
		final Set<Long> seen = new HashSet<>();
		// Walks the requested bases and their own bases transitively. seen stops cycles and
		// repeated visits, and null or unknown ids are skipped.
		final List<Long> todo = new ArrayList<>(VcSupport.nonNull(baseConfigIds));
		while (!todo.isEmpty()) {
			final Long id = todo.remove(0);
			if (id == null || !seen.add(id)) {
				continue;
			}
			final XmVersionConfigPO base = findVersionConfig(sessionId, id);
			if (base == null) {
				continue;
			}
			// Only the own lines of each base are checked here, but since every ancestor is
			// visited, a writable LATEST picker anywhere up the chain fails the check.
			for (final ManageableDomainPickerMapping m : directMappings(em, base, false)) {
				if (m.isPickerWritable() && m.getPicker().getPickerKind() == VersionPickerKind.LATEST) {
					throw new CheckFailedException(configName, String.format(
							"The base configuration %s uses Latest baselines; it cannot be inherited from.", base.getName())); //$NON-NLS-1$
				}
			}
			todo.addAll(findBaseVersionConfigIds(sessionId, id));
		}
	}

	@Override
	public void saveVersionControlBases(final String sessionId, final Long configId, final Set<Long> basesToDelete,
			final Set<Long> basesToCreate) {
		final EntityManager em = em(sessionId);
		// Deletions run before creations, so a base named in both sets ends up present. Both steps
		// look the row up first, so deleting a missing relation or creating an existing one does
		// nothing.
		for (final Long baseId : VcSupport.nonNull(basesToDelete)) {
			final XmVersionConfigRelationPO rel = em.find(XmVersionConfigRelationPO.class,
					new IdObjRelation(configId.longValue(), baseId.longValue()));
			if (rel != null) {
				em.remove(rel);
			}
		}
		for (final Long baseId : VcSupport.nonNull(basesToCreate)) {
			final IdObjRelation id = new IdObjRelation(configId.longValue(), baseId.longValue());
			if (em.find(XmVersionConfigRelationPO.class, id) == null) {
				final XmVersionConfigRelationPO rel = new XmVersionConfigRelationPO();
				rel.setId(id);
				em.persist(rel);
			}
		}
		em.flush();
	}

	// ---------------------------------------------------------------------------------------------
	// Rights on configurations

	@Override
	public Map<Integer, Boolean> findVersionConfigSubjectIds(final String sessionId, final Long configId,
			final ElementKind subjectKind, final boolean memberOnly) {
		final EntityManager em = em(sessionId);
		final Map<Integer, Boolean> rights = new LinkedHashMap<>();
		// Each row is one subject and right pair. A subject with several rows maps to true if any
		// of them is ADMIN: subject 4 with VISIBLE and ADMIN rows gives true, subject 5 with only
		// VISIBLE gives false.
		for (final Object[] row : em.createQuery("SELECT R.id.subjectId, R.id.rightImpl FROM XmAuthRelUser2ElementPO R" //$NON-NLS-1$
				+ " WHERE R.id.elementId = :c ORDER BY R.id.subjectId", Object[].class).setParameter("c", configId) //$NON-NLS-1$ //$NON-NLS-2$
				.getResultList()) {
			final Integer subject = (Integer) row[0];
			final boolean admin = ((Number) row[1]).intValue() == AuthRight.ADMIN.getValue();
			final Boolean known = rights.get(subject);
			rights.put(subject, Boolean.valueOf(admin || known != null && known.booleanValue()));
		}
		// Keeps only the subjects among the current user's memberships, as returned by
		// findMembershipOfCurrentUser(true).
		if (memberOnly) {
			rights.keySet().retainAll(new AuthAccess(sessionId).findMembershipOfCurrentUser(true));
		}
		// Then filters by subject kind. A subject that getAuthorized does not return is removed,
		// and so is every subject when the kind is not user, group or circle.
		if (subjectKind != null && !rights.isEmpty()) {
			final Map<Integer, XmAuthUserGroupOrCirclePO> subjects = new AuthAccess(sessionId).getAuthorized(rights.keySet());
			rights.keySet().removeIf(id -> !isOfKind(subjects.get(id), subjectKind));
		}
		return rights;
	}

	/**
	 * Maps the requested ElementKind to the matching subject flag; a null subject or any other
	 * kind gives false.
	 */
	private static boolean isOfKind(final XmAuthUserGroupOrCirclePO subject, final ElementKind kind) {
		if (subject == null) {
			return false;
		}
		switch (kind) {
		case USER:
			return subject.isUser();
		case USER_GROUP:
			return subject.isUserGroup();
		case USER_CIRCLE:
			return subject.isUserCircle();
		default:
			return false;
		}
	}

	@Override
	public void updateModelConfigurationRights(final String sessionId, final List<XmAuthRelUser2ElementPO> toCreate,
			final List<IdUserElementRelation> toRemove) {
		final EntityManager em = em(sessionId);
		// Removals are done and flushed before creations, so a right removed and added again in
		// one call is inserted anew instead of being found as the old row.
		for (final IdUserElementRelation id : VcSupport.nonNull(toRemove)) {
			final XmAuthRelUser2ElementPO po = em.find(XmAuthRelUser2ElementPO.class, id);
			if (po != null) {
				em.remove(po);
			}
		}
		em.flush();
		// Rights that are already stored are not persisted a second time.
		for (final XmAuthRelUser2ElementPO po : VcSupport.nonNull(toCreate)) {
			if (em.find(XmAuthRelUser2ElementPO.class, po.getId()) == null) {
				em.persist(po);
			}
		}
		em.flush();
	}

	// ---------------------------------------------------------------------------------------------
	// Generator

	@Override
	public void triggerRebuildAll(final String sessionId, final Long configId) {
		// Both beans are looked up on every call. If either lookup fails, no rebuild starts, only
		// an info message is logged, and the method returns normally.
		final RebuildAllHostLocal host;
		final GeneratorConfigurationCacheLocal cache;
		try {
			final InitialContext ctx = new InitialContext();
			host = (RebuildAllHostLocal) ctx.lookup(REBUILD_ALL_HOST);
			cache = (GeneratorConfigurationCacheLocal) ctx.lookup(GENERATOR_CONFIGURATION_CACHE);
		} catch (final NamingException e) {
			LOGGER.info(LogCode.INFO_MODELAPI, "No host generator deployed, no RebuildAll for configuration %s", //$NON-NLS-1$
					configId);
			return;
		}
		try {
			// The rebuild starts with AVOID_ALL_PICKERS and the current time. A NamingException
			// from reading the deployed sub generator ids is logged as a warning and not passed
			// on.
			host.startRebuildAllForModelConfig(sessionId, configId, cache.getDeployedSubGeneratorIDs(),
					RebuildAllMode.AVOID_ALL_PICKERS, Calendar.getInstance());
		} catch (final NamingException e) {
			LOGGER.warn(LogCode.WARN_MODELAPI, e, "Cannot read the deployed sub generators, no RebuildAll for configuration %s", //$NON-NLS-1$
					configId);
		}
	}

	@Override
	public void cloneCurrentProblems(final String sessionId, final Long configId, final Set<Long> elementIds) {
		// The sources are the caller's current model configuration id and the ids of all the
		// caller's version pickers, matching configOrPickerId, which holds either kind of id.
		final Set<Long> sources = new LinkedHashSet<>();
		final Long current = CallerContext.getCurrentModelConfigurationId();
		if (current != null) {
			sources.add(current);
		}
		for (final VersionPicker p : CallerContext.getVersionPickers()) {
			sources.add(Long.valueOf(p.getId()));
		}
		// With no source, or no element, there is nothing to copy.
		if (sources.isEmpty() || elementIds == null || elementIds.isEmpty()) {
			return;
		}
		final EntityManager em = em(sessionId);
		final List<Long> sourceList = new ArrayList<>(sources);
		// Each matching problem is copied field by field, gets a fresh id from the id generator
		// and is moved to configId. A problem stored under several sources is copied once per
		// stored row.
		for (final XmModelInconsistencyPO problem : VcSupport.inParts(elementIds, part -> em.createQuery(
				"SELECT M FROM XmModelInconsistencyPO M WHERE M.elementId IN :e AND M.configOrPickerId IN :s", //$NON-NLS-1$
				XmModelInconsistencyPO.class).setParameter("e", part).setParameter("s", sourceList).getResultList())) { //$NON-NLS-1$ //$NON-NLS-2$
			final XmModelInconsistencyPO copy = new XmModelInconsistencyPO();
			ElementVersions.copyPersistentFields(problem, copy);
			copy.setId(IdGeneratorSharedUtil.generateNextId(sessionId, XmModelInconsistencyPO.class, em).longValue());
			copy.setConfigOrPickerId(configId);
			em.persist(copy);
		}
	}

	// =============================================================================================
	// Configurations using pickers

	@Override
	public Collection<Long> getVersionConfigContainingPickerId(final String sessionId, final long pickerId) {
		return new ArrayList<>(getVersionConfigContainingPickerIds(sessionId, Collections.singleton(Long.valueOf(pickerId))));
	}

	@Override
	public Set<Long> getVersionConfigContainingPickerIds(final String sessionId, final Set<Long> pickerIds) {
		return getVersionConfigsContainingPickerIds(sessionId, pickerIds, null, false);
	}

	@Override
	public Set<Long> getVersionConfigsContainingPickerIds(final String sessionId, final Collection<Long> pickerIds,
			final Boolean writable, final boolean inherited) {
		final EntityManager em = em(sessionId);
		// The writable condition is added only when a flag is given; a null flag matches lines
		// whatever their writable value.
		final String writableCond = writable == null ? "" : " AND L.writable = :w"; //$NON-NLS-1$ //$NON-NLS-2$
		final Set<Long> result = new LinkedHashSet<>(VcSupport.inParts(pickerIds, part -> {
			final javax.persistence.TypedQuery<Long> q = em.createQuery(
					"SELECT DISTINCT L.id.configId FROM XmVersionConfigLinePO L WHERE L.pickerId IN :p" + writableCond, //$NON-NLS-1$
					Long.class).setParameter("p", part); //$NON-NLS-1$
			if (writable != null) {
				q.setParameter("w", writable); //$NON-NLS-1$
			}
			return q.getResultList();
		}));
		// With inherited, configurations that use a picker only through their bases are added too.
		// The candidates are the descendants of configurations holding the picker directly, so a
		// picker that appears in no line finds nothing.
		if (inherited && !result.isEmpty()) {
			final Set<Long> pickers = new HashSet<>(VcSupport.nonNull(pickerIds));
			final Set<Long> candidates = new LinkedHashSet<>();
			for (final Long c : result) {
				candidates.addAll(findDescendantVersionConfigIds(sessionId, c));
			}
			candidates.removeAll(result);
			for (final Long c : candidates) {
				// Each candidate is loaded and accepted at its first effective mapping that uses
				// one of the pickers with the required writable flag. A base mapping overridden by
				// the candidate's own line does not count, since it is not effective.
				for (final DomainPickerMapping m : loadVersionConfiguration(sessionId, c).getEffectiveMappings().values()) {
					if (pickers.contains(m.getPickerPOId())
							&& (writable == null || writable.booleanValue() == m.isPickerWritable())) {
						result.add(c);
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<XmVersionConfigPO> getVersionConfigUsingWritablePicker(final String sessionId, final long pickerId) {
		// Only configurations whose own lines use the picker as writable are returned; inheritance
		// is not considered.
		return new ArrayList<>(em(sessionId).createQuery("SELECT C FROM XmVersionConfigPO C, XmVersionConfigLinePO L" //$NON-NLS-1$
				+ " WHERE L.id.configId = C.id AND L.pickerId = :p AND L.writable = true ORDER BY C.id", //$NON-NLS-1$
				XmVersionConfigPO.class).setParameter("p", Long.valueOf(pickerId)).getResultList()); //$NON-NLS-1$
	}

	@Override
	public List<Long> findVersionConfigIdsUsingBranch(final String sessionId, final Integer branchId,
			final boolean inherited) {
		// Every picker targeting the branch counts, whatever its kind or visibility.
		final List<Long> pickerIds = em(sessionId).createQuery(
				"SELECT P.id FROM XmVersionPickerPO P WHERE P.targetBranchId = :b", Long.class) //$NON-NLS-1$
				.setParameter("b", branchId).getResultList(); //$NON-NLS-1$
		return new ArrayList<>(getVersionConfigsContainingPickerIds(sessionId, pickerIds, null, inherited));
	}

	// =============================================================================================
	// Version pickers

	private static Map<Long, XmVersionPickerPO> findPickers(final EntityManager em, final Collection<Long> pickerIds) {
		final Map<Long, XmVersionPickerPO> result = new LinkedHashMap<>();
		// the element row is read in the same statement, so a picker deleted meanwhile (a domain
		// deleted by a job) is either read whole or not at all
		for (final XmVersionPickerPO p : VcSupport.inParts(pickerIds, part -> em
				.createQuery("SELECT P FROM XmVersionPickerPO P JOIN FETCH P.element WHERE P.id IN :ids", XmVersionPickerPO.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			result.put(Long.valueOf(p.getId()), p);
		}
		return result;
	}

	/**
	 * Returns the lowest-id picker of the kind on the branch, or null. Several matches are not an
	 * error.
	 */
	private static XmVersionPickerPO systemPicker(final EntityManager em, final int branchId, final VersionPickerKind kind) {
		final List<XmVersionPickerPO> found = em.createQuery("SELECT P FROM XmVersionPickerPO P" //$NON-NLS-1$
				+ " WHERE P.targetBranchId = :b AND P.pickerKindImpl = :k ORDER BY P.id", XmVersionPickerPO.class) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(branchId)).setParameter("k", kindValue(kind)).getResultList(); //$NON-NLS-1$ //$NON-NLS-2$
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public XmVersionPickerPO getVersionPicker(final String sessionId, final int branchId, final VersionPickerKind pickerKind) {
		final EntityManager em = em(sessionId);
		XmVersionPickerPO picker = systemPicker(em, branchId, pickerKind);
		// Only LATEST_READONLY falls back, to the LATEST picker of the branch; every other kind
		// fails at once.
		if (picker == null && pickerKind == VersionPickerKind.LATEST_READONLY) {
			// a latest picker used read only
			picker = systemPicker(em, branchId, VersionPickerKind.LATEST);
		}
		if (picker == null) {
			throw new NonExistentObjectException(IdUtilBranch.asXML(branchId), EnumPresentationUtil.getEnglishText(pickerKind));
		}
		return picker;
	}

	@Override
	public XmVersionPickerPO getVersionPicker(final String sessionId, final Long pickerId) {
		// A null id skips the lookup and ends in the same exception as an unknown id.
		final XmVersionPickerPO picker = pickerId == null ? null : em(sessionId).find(XmVersionPickerPO.class, pickerId);
		if (picker == null) {
			throw new NonExistentElementException(pickerId, ElementKind.VERSION_PICKER);
		}
		return picker;
	}

	@Override
	public Map<Long, XmVersionPickerPO> findVersionPickers(final String sessionId, final Collection<Long> pickerIds) {
		return findPickers(em(sessionId), pickerIds);
	}

	@Override
	public List<XmVersionPickerPO> findVersionPicker(final String sessionIdOrModelId, final String branchName,
			final VersionPickerKind pickerKind) {
		// The branch name must match exactly; all matching pickers are returned in id order.
		return new ArrayList<>(em(sessionIdOrModelId).createQuery("SELECT P FROM XmVersionPickerPO P, XmVersionBranchPO B" //$NON-NLS-1$
				+ " WHERE B.id = P.targetBranchId AND B.name = :n AND P.pickerKindImpl = :k ORDER BY P.id", //$NON-NLS-1$
				XmVersionPickerPO.class).setParameter("n", branchName).setParameter("k", kindValue(pickerKind)) //$NON-NLS-1$ //$NON-NLS-2$
				.getResultList());
	}

	@Override
	public Map<String, Long> findVersionPickerIdsByUuids(final String sessionId, final Collection<String> uuids) {
		final EntityManager em = em(sessionId);
		final Map<String, Long> result = new LinkedHashMap<>();
		for (final Object[] row : VcSupport.inParts(uuids, part -> em.createQuery(
				"SELECT E.uuid, P.id FROM XmVersionPickerPO P, XmElementPO E WHERE E.id = P.id AND E.uuid IN :u", //$NON-NLS-1$
				Object[].class).setParameter("u", part).getResultList())) { //$NON-NLS-1$
			result.put((String) row[0], (Long) row[1]);
		}
		return result;
	}

	@Override
	public List<XmVersionPickerPO> getVersionPickers(final String sessionId, final Long domainId,
			final Collection<VersionPickerKind> pickerKinds, final boolean visibleOnly) {
		return getVersionPickers(sessionId, Collections.singleton(domainId), pickerKinds, visibleOnly);
	}

	@Override
	public List<XmVersionPickerPO> getVersionPickers(final String sessionId, final Collection<Long> domainIds,
			final Collection<VersionPickerKind> pickerKinds, final boolean visibleOnly) {
		final EntityManager em = em(sessionId);
		// The query text is built once and reused for every part.
		final StringBuilder jpql = new StringBuilder("SELECT P FROM XmVersionPickerPO P WHERE P.domainId IN :d"); //$NON-NLS-1$
		if (pickerKinds != null) {
			// A null kind collection means any kind, while an empty one returns no pickers without
			// querying.
			if (pickerKinds.isEmpty()) {
				return new ArrayList<>(0);
			}
			jpql.append(" AND P.pickerKindImpl IN :k"); //$NON-NLS-1$
		}
		if (visibleOnly) {
			jpql.append(" AND P.visible = true"); //$NON-NLS-1$
		}
		jpql.append(" ORDER BY P.lastWriteDate, P.id"); //$NON-NLS-1$
		// The ordering by lastWriteDate and id applies within each part's query.
		final List<XmVersionPickerPO> result = VcSupport.inParts(domainIds, part -> {
			final javax.persistence.TypedQuery<XmVersionPickerPO> q = em.createQuery(jpql.toString(),
					XmVersionPickerPO.class).setParameter("d", part); //$NON-NLS-1$
			if (pickerKinds != null) {
				q.setParameter("k", kindValues(pickerKinds)); //$NON-NLS-1$
			}
			return q.getResultList();
		});
		return new ArrayList<>(result);
	}

	@Override
	public List<XmVersionPickerPO> getVersionPickers(final String sessionId, final Integer branchId,
			final Collection<VersionPickerKind> pickerKinds, final Boolean visible) {
		// Kinds follow the same rules as in the domain variant.
		final StringBuilder jpql = new StringBuilder("SELECT P FROM XmVersionPickerPO P WHERE P.targetBranchId = :b"); //$NON-NLS-1$
		if (pickerKinds != null) {
			if (pickerKinds.isEmpty()) {
				return new ArrayList<>(0);
			}
			jpql.append(" AND P.pickerKindImpl IN :k"); //$NON-NLS-1$
		}
		// A null visible flag leaves out the condition, so both visible and hidden pickers are
		// returned.
		if (visible != null) {
			jpql.append(" AND P.visible = :v"); //$NON-NLS-1$
		}
		jpql.append(" ORDER BY P.lastWriteDate, P.id"); //$NON-NLS-1$
		final javax.persistence.TypedQuery<XmVersionPickerPO> q = em(sessionId)
				.createQuery(jpql.toString(), XmVersionPickerPO.class).setParameter("b", branchId); //$NON-NLS-1$
		if (pickerKinds != null) {
			q.setParameter("k", kindValues(pickerKinds)); //$NON-NLS-1$
		}
		if (visible != null) {
			q.setParameter("v", visible); //$NON-NLS-1$
		}
		return new ArrayList<>(q.getResultList());
	}

	@Override
	public List<Long> getVersionPickersByElementVersionId(final String sessionId, final IdObjBranchVersion versionId) {
		// Lists the pickers that pick exactly this element version and whose pick is not marked
		// deleted, ascending by picker id.
		return new ArrayList<>(em(sessionId).createQuery("SELECT P.id.pickerId FROM XmVersionPickedElementPO P" //$NON-NLS-1$
				+ " WHERE P.id.elementId = :e AND P.branchId = :b AND P.versionId = :v AND P.deleted IS NULL" //$NON-NLS-1$
				+ " ORDER BY P.id.pickerId", Long.class) //$NON-NLS-1$
				.setParameter("e", Long.valueOf(versionId.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(versionId.getBranchId())) //$NON-NLS-1$
				.setParameter("v", Integer.valueOf(versionId.getVersionId())).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Long getReleaseElementPickerId(final String sessionId, final Long elementId, final Long releaseConfigId) {
		final EntityManager em = em(sessionId);
		// Lines are tried in localId order, and the first picker whose picks include the element,
		// deleted picks included, wins. null if none does.
		for (final XmVersionConfigLinePO line : linesOf(em, releaseConfigId.longValue())) {
			if (!ElementVersions.picks(em, line.getPickerId(), Collections.singleton(elementId), true).isEmpty()) {
				return Long.valueOf(line.getPickerId());
			}
		}
		return null;
	}

	@Override
	public void deleteBaseline(final String sessionId, final XmVersionPickerPO baseline) {
		final EntityManager em = em(sessionId);
		// Refused while any configuration's own lines use the baseline; the message lists those
		// configuration names.
		final Collection<Long> configs = getVersionConfigContainingPickerId(sessionId, baseline.getId());
		if (!configs.isEmpty()) {
			final List<String> names = new ArrayList<>();
			for (final XmVersionConfigPO c : getVersionConfigs(sessionId, configs)) {
				names.add(c.getName());
			}
			throw new OperationNotPossibleException(RejectedOperation.DELETE, baseline.getName(),
					"The baseline is used by the configuration(s) " + String.join(", ", names)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Also refused while the baseline is the root baseline of any branch.
		final List<String> branches = em.createQuery("SELECT B.name FROM XmVersionBranchPO B WHERE B.rootBaselineId = :p", //$NON-NLS-1$
				String.class).setParameter("p", Long.valueOf(baseline.getId())).getResultList(); //$NON-NLS-1$
		if (!branches.isEmpty()) {
			throw new OperationNotPossibleException(RejectedOperation.DELETE, baseline.getName(),
					"The baseline is the root of the branch(es) " + String.join(", ", branches)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		removePicker(em, baseline);
	}

	/**
	 * Removes a picker with its pickings, picker specific domain relations and problems.
	 */
	private static void removePicker(final EntityManager em, final XmVersionPickerPO picker) {
		// The dependent rows go first through bulk JPQL deletes, which bypass the persistence
		// context. The picker and its element row are then removed through the entity manager and
		// flushed.
		final Long id = Long.valueOf(picker.getId());
		em.createQuery("DELETE FROM XmVersionPickedElementPO P WHERE P.id.pickerId = :p").setParameter("p", id) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createQuery("DELETE FROM XmModelDomainRelationPO R WHERE R.id.pickerId = :p").setParameter("p", id) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createQuery("DELETE FROM XmModelInconsistencyPO M WHERE M.configOrPickerId = :p").setParameter("p", id) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createQuery("DELETE FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId = :p").setParameter("p", id) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		final XmElementPO element = em.find(XmElementPO.class, id);
		em.remove(picker);
		if (element != null) {
			em.remove(element);
		}
		em.flush();
	}

	@Override
	public void copyPickedElementVersions(final String sessionId, final long sourcePickerId, final long targetPickerId,
			final Collection<Long> elementIds) {
		final EntityManager em = em(sessionId);
		// Flushed first so the pick queries see changes still pending in this transaction.
		em.flush();
		// Both sides include deleted picks, so a deleted pick in the source yields a deleted pick
		// in the target.
		final Map<Long, XmVersionPickedElementPO> source = ElementVersions.picks(em, sourcePickerId, elementIds, true);
		final Map<Long, XmVersionPickedElementPO> target = ElementVersions.picks(em, targetPickerId, elementIds, true);
		for (final Map.Entry<Long, XmVersionPickedElementPO> e : source.entrySet()) {
			final XmVersionPickedElementPO s = e.getValue();
			// Removing matched entries from target leaves exactly the target picks that have no
			// source counterpart, which the last loop deletes.
			XmVersionPickedElementPO t = target.remove(e.getKey());
			if (t == null) {
				t = new XmVersionPickedElementPO();
				// A new pick gets the target picker and the element id, together with the source's
				// branch, version and deleted flag.
				t.setId(new IdPickerElementRelation(targetPickerId, e.getKey().longValue()));
				t.setBranchId(s.getBranchId());
				t.setVersionId(s.getVersionId());
				t.setDeleted(s.isDeleted());
				em.persist(t);
			} else {
				t.setBranchId(s.getBranchId());
				t.setVersionId(s.getVersionId());
				t.setDeleted(s.isDeleted());
			}
		}
		// elements the source does not pick are not picked by the target either
		for (final XmVersionPickedElementPO t : target.values()) {
			em.remove(t);
		}
		em.flush();
	}

	@Override
	public PickedElementComparison comparePickedElementVersions(final String sessionId, final long firstPickerId,
			final long secondPickerId, final Collection<Long> elementIds) {
		final EntityManager em = em(sessionId);
		// Deleted picks are left out on both sides, so an element deleted in one picker counts as
		// picked only by the other.
		final Map<Long, XmVersionPickedElementPO> first = ElementVersions.picks(em, firstPickerId, elementIds, false);
		final Map<Long, XmVersionPickedElementPO> second = ElementVersions.picks(em, secondPickerId, elementIds, false);
		final List<Long> firstOnly = new ArrayList<>();
		final List<Long> different = new ArrayList<>();
		for (final Map.Entry<Long, XmVersionPickedElementPO> e : first.entrySet()) {
			final XmVersionPickedElementPO other = second.get(e.getKey());
			if (other == null) {
				firstOnly.add(e.getKey());
			} else if (!other.getVersion().equals(e.getValue().getVersion())) {
				different.add(e.getKey());
			}
		}
		final List<Long> secondOnly = new ArrayList<>(second.keySet());
		secondOnly.removeAll(first.keySet());
		return new PickedElementComparison(firstOnly, secondOnly, different);
	}

	@Override
	public Collection<Long> compareLatest(final String sessionId,
			final Collection<? extends IElementVersionPO> elementVersions) {
		final EntityManager em = em(sessionId);
		// Elements are grouped by the branch of the given version, since each branch has its own
		// LATEST and LATEST_PUBLISHED pickers. The given version numbers themselves are not
		// compared.
		final Map<Integer, List<Long>> byBranch = new LinkedHashMap<>();
		for (final IElementVersionPO v : VcSupport.nonNull(elementVersions)) {
			byBranch.computeIfAbsent(Integer.valueOf(v.getId().getBranchId()), k -> new ArrayList<>())
					.add(Long.valueOf(v.getId().getElementId()));
		}
		final Set<Long> changed = new LinkedHashSet<>();
		for (final Map.Entry<Integer, List<Long>> e : byBranch.entrySet()) {
			final XmVersionPickerPO latest = systemPicker(em, e.getKey().intValue(), VersionPickerKind.LATEST);
			final XmVersionPickerPO published = systemPicker(em, e.getKey().intValue(), VersionPickerKind.LATEST_PUBLISHED);
			// A branch lacking either system picker contributes nothing.
			if (latest == null || published == null) {
				continue;
			}
			final Map<Long, XmVersionPickedElementPO> w = ElementVersions.picks(em, latest.getId(), e.getValue(), true);
			final Map<Long, XmVersionPickedElementPO> p = ElementVersions.picks(em, published.getId(), e.getValue(), true);
			for (final Long id : e.getValue()) {
				final XmVersionPickedElementPO wp = w.get(id);
				final XmVersionPickedElementPO pp = p.get(id);
				// An element that neither picker picks is not reported. An element that only one
				// of them picks, or whose deleted flags or versions differ, is reported. Example:
				// LATEST picking (5, 1, 4) and LATEST_PUBLISHED picking (5, 1, 3) marks 5 as
				// changed.
				if (wp == null && pp == null) {
					continue;
				}
				if (wp == null || pp == null || wp.isDeleted() != pp.isDeleted()
						|| !wp.getVersion().equals(pp.getVersion())) {
					changed.add(id);
				}
			}
		}
		return changed;
	}

	@Override
	public XmVersionPickedElementPO findVersionPickedElement(final String sessionId, final Long elementId,
			final Long pickerId, final boolean includeDeleted) {
		// Null ids return null without a query.
		if (elementId == null || pickerId == null) {
			return null;
		}
		return ElementVersions.picks(em(sessionId), pickerId.longValue(), Collections.singleton(elementId), includeDeleted)
				.get(elementId);
	}

	@Override
	public Map<Long, XmVersionPickedElementPO> findVersionPickedElementsMap(final String sessionId,
			final Collection<Long> elementIds, final Long pickerId, final boolean includeDeleted) {
		if (elementIds == null || elementIds.isEmpty() || pickerId == null) {
			return new LinkedHashMap<>();
		}
		return ElementVersions.picks(em(sessionId), pickerId.longValue(), elementIds, includeDeleted);
	}

	@Override
	public List<XmVersionPickedElementPO> findVersionPickedElements(final String sessionId, final Long elementId,
			final boolean includeDeleted) {
		return new ArrayList<>(picksOfElements(em(sessionId), Collections.singleton(elementId), includeDeleted));
	}

	private static List<XmVersionPickedElementPO> picksOfElements(final EntityManager em,
			final Collection<Long> elementIds, final boolean includeDeleted) {
		// The deleted filter is added only when deleted picks are not wanted. Rows are ordered by
		// element and then picker.
		final String deleted = includeDeleted ? "" : " AND P.deleted IS NULL"; //$NON-NLS-1$ //$NON-NLS-2$
		return VcSupport.inParts(elementIds, part -> em.createQuery(
				"SELECT P FROM XmVersionPickedElementPO P WHERE P.id.elementId IN :ids" + deleted //$NON-NLS-1$
						+ " ORDER BY P.id.elementId, P.id.pickerId", //$NON-NLS-1$
				XmVersionPickedElementPO.class).setParameter("ids", part).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> findVersionPickedElements(final String sessionId,
			final List<IdObjBranchVersion> versionIds, final boolean includeDeleted) {
		final Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> result = new LinkedHashMap<>();
		// wanted removes duplicate version ids and allows set lookups. All picks of the named
		// elements are read and kept only where the picked version is one of the wanted ones, so a
		// version no picker picks has no entry.
		final Set<IdObjBranchVersion> wanted = new HashSet<>(VcSupport.nonNull(versionIds));
		final Set<Long> elementIds = new LinkedHashSet<>();
		for (final IdObjBranchVersion v : wanted) {
			elementIds.add(Long.valueOf(v.getElementId()));
		}
		for (final XmVersionPickedElementPO p : picksOfElements(em(sessionId), elementIds, includeDeleted)) {
			final IdObjBranchVersion v = p.getVersion();
			if (wanted.contains(v)) {
				result.computeIfAbsent(v, k -> new ArrayList<>()).add(p);
			}
		}
		return result;
	}

	@Override
	public XmModelDomainRelationPO createPickerSpecificDomRelation(final String sessionId, final long pickerId,
			final XmModelDomainRelationPO relation) {
		// The id combines the picker with the from and to elements of the given relation.
		final IdVersionRelation id = new IdVersionRelation(pickerId, relation.getId().getFromElementId(),
				relation.getId().getToElementId());
		final XmModelDomainRelationPO existing = em(sessionId).find(XmModelDomainRelationPO.class, id);
		if (existing != null) {
			// A relation already stored for the picker is returned as it is. Otherwise a new
			// object carrying the given relation's picker dates and max branch id is returned; it
			// is not passed to persist here.
			return existing;
		}
		final XmModelDomainRelationPO copy = new XmModelDomainRelationPO();
		copy.setId(id);
		copy.setMinPickerDate(relation.getMinPickerDate());
		copy.setMaxPickerDate(relation.getMaxPickerDate());
		copy.setMaxBranchId(relation.getMaxBranchId());
		return copy;
	}

	// =============================================================================================
	// Branches

	@Override
	public XmVersionBranchPO findBranch(final String sessionId, final int branchId) {
		return em(sessionId).find(XmVersionBranchPO.class, Integer.valueOf(branchId));
	}

	@Override
	public XmVersionBranchPO getBranch(final String sessionId, final int branchId) {
		final XmVersionBranchPO branch = findBranch(sessionId, branchId);
		if (branch == null) {
			throw new NonExistentObjectException(IdUtilBranch.asXML(branchId), "Branch"); //$NON-NLS-1$
		}
		return branch;
	}

	@Override
	public Map<Integer, XmVersionBranchPO> findBranches(final String sessionId, final Collection<Integer> branchIds) {
		final EntityManager em = em(sessionId);
		final Map<Integer, XmVersionBranchPO> result = new LinkedHashMap<>();
		for (final XmVersionBranchPO b : VcSupport.inParts(branchIds, part -> em
				.createQuery("SELECT B FROM XmVersionBranchPO B WHERE B.id IN :ids", XmVersionBranchPO.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			result.put(Integer.valueOf(b.getId()), b);
		}
		return result;
	}

	@Override
	public List<XmVersionBranchPO> getDomainBranches(final String sessionId, final Long domainId) {
		return new ArrayList<>(em(sessionId).createQuery(
				"SELECT B FROM XmVersionBranchPO B WHERE B.domainId = :d ORDER BY B.name, B.id", XmVersionBranchPO.class) //$NON-NLS-1$
				.setParameter("d", domainId).getResultList()); //$NON-NLS-1$
	}

	@Override
	public Map<Long, List<Integer>> getDomainBranchIds(final String sessionId, final Collection<Long> domainIds) {
		final EntityManager em = em(sessionId);
		// Only domains with an element row are queried, and a domain without branches has no entry
		// in the map.
		final Set<Long> existing = ElementVersions.elements(em, domainIds).keySet();
		final Map<Long, List<Integer>> result = new LinkedHashMap<>();
		for (final Object[] row : VcSupport.inParts(existing, part -> em.createQuery(
				"SELECT B.domainId, B.id FROM XmVersionBranchPO B WHERE B.domainId IN :d ORDER BY B.id", Object[].class) //$NON-NLS-1$
				.setParameter("d", part).getResultList())) { //$NON-NLS-1$
			result.computeIfAbsent((Long) row[0], k -> new ArrayList<>()).add((Integer) row[1]);
		}
		return result;
	}

	@Override
	public void deleteBranch(final String sessionId, final int branchId) {
		final EntityManager em = em(sessionId);
		final XmVersionBranchPO branch = getBranch(sessionId, branchId);
		// The Main branch is refused by its name.
		if (XmVersionBranchPO.MAIN.equals(branch.getName())) {
			throw new OperationNotPossibleException(RejectedOperation.DELETE, branch.getName(),
					"The Main branch of a model domain cannot be deleted."); //$NON-NLS-1$
		}
		// When the branch belongs to a domain, the manage right on that domain is checked through
		// AuthAccess before anything is removed.
		if (branch.getDomainId() != null) {
			new AuthAccess(sessionId).checkManagable(branch.getDomainId());
		}
		// Every picker targeting the branch, of any kind, visible or not.
		final List<XmVersionPickerPO> pickers = getVersionPickers(sessionId, Integer.valueOf(branchId), null, null);
		final List<Long> pickerIds = new ArrayList<>();
		for (final XmVersionPickerPO p : pickers) {
			pickerIds.add(Long.valueOf(p.getId()));
		}
		// Refused while any configuration's own lines use one of these pickers; the message lists
		// the configuration names.
		final Set<Long> configs = getVersionConfigsContainingPickerIds(sessionId, pickerIds, null, false);
		if (!configs.isEmpty()) {
			final List<String> names = new ArrayList<>();
			for (final XmVersionConfigPO c : getVersionConfigs(sessionId, configs)) {
				names.add(c.getName());
			}
			throw new OperationNotPossibleException(RejectedOperation.DELETE, branch.getName(),
					"The branch is used by the configuration(s) " + String.join(", ", names)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Also refused while one of the pickers is the root baseline of another branch.
		if (!pickerIds.isEmpty()) {
			final List<String> children = VcSupport.inParts(pickerIds, part -> em.createQuery(
					"SELECT B.name FROM XmVersionBranchPO B WHERE B.rootBaselineId IN :p", String.class) //$NON-NLS-1$
					.setParameter("p", part).getResultList()); //$NON-NLS-1$
			if (!children.isEmpty()) {
				throw new OperationNotPossibleException(RejectedOperation.DELETE, branch.getName(),
						"The branch holds the root baselines of the branch(es) " + String.join(", ", children)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Removing the pickers first also deletes their picks, so the pick query below sees only
		// picks of pickers that target other branches.
		for (final XmVersionPickerPO p : pickers) {
			removePicker(em, p);
		}
		// versions on the branch no remaining picker picks
		final List<XmElementVersionPO> versions = em.createQuery(
				"SELECT V FROM XmElementVersionPO V WHERE V.id.branchId = :b", XmElementVersionPO.class) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(branchId)).getResultList(); //$NON-NLS-1$
		// Picks of the remaining pickers can still point at versions of this branch. Those
		// versions are kept, and every other version on the branch is deleted through
		// ElementVersions.delete.
		final Set<IdObjBranchVersion> stillPicked = new HashSet<>();
		for (final Object[] row : em.createQuery("SELECT P.id.elementId, P.versionId FROM XmVersionPickedElementPO P" //$NON-NLS-1$
				+ " WHERE P.branchId = :b", Object[].class).setParameter("b", Integer.valueOf(branchId)).getResultList()) { //$NON-NLS-1$ //$NON-NLS-2$
			stillPicked.add(new IdObjBranchVersion(((Long) row[0]).longValue(), branchId, ((Integer) row[1]).intValue()));
		}
		for (final XmElementVersionPO v : versions) {
			if (!stillPicked.contains(v.getId())) {
				ElementVersions.delete(em, v.getId(), v.getElementKind());
			}
		}
		// Soft locks on the branch are removed in bulk before the branch row itself.
		em.createQuery("DELETE FROM XmSoftLockPO L WHERE L.id.branchId = :b").setParameter("b", Integer.valueOf(branchId)) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.remove(branch);
		em.flush();
	}

	// =============================================================================================
	// Element versions

	@Override
	public XmElementVersionPO getNewestElementVersion(final String sessionId, final Long elementId) {
		final XmElementVersionPO v = findNewestElementVersion(sessionId, elementId);
		if (v == null) {
			throw new NonExistentElementException(elementId);
		}
		return v;
	}

	@Override
	public XmElementVersionPO findNewestElementVersion(final String sessionId, final Long elementId) {
		// A null id returns null without a query.
		return elementId == null ? null
				: ElementVersions.newest(em(sessionId), Collections.singleton(elementId)).get(elementId);
	}

	@Override
	public List<XmElementVersionPO> findNewestElementVersion(final String sessionId, final Collection<Long> elementIds) {
		return new ArrayList<>(ElementVersions.newest(em(sessionId), elementIds).values());
	}

	@Override
	public List<XmElementVersionPO> getVersions(final String sessionId, final Long elementId) {
		// Sorted by branch and then version number, for example (1, 2), (1, 5), (3, 1).
		final List<XmElementVersionPO> result = new ArrayList<>(
				ElementVersions.allVersions(em(sessionId), Collections.singleton(elementId)));
		result.sort(Comparator.comparingInt((XmElementVersionPO v) -> v.getId().getBranchId())
				.thenComparingInt(v -> v.getId().getVersionId()));
		return result;
	}

	@Override
	public List<IdObjBranchVersion> findAllIdsByKind(final String sessionId, final Collection<ElementKind> elementKinds) {
		final EntityManager em = em(sessionId);
		final List<Long> ids;
		// Without kinds every element id is read; otherwise element rows are filtered by the short
		// value of each kind.
		if (elementKinds == null || elementKinds.isEmpty()) {
			ids = em.createQuery("SELECT E.id FROM XmElementPO E ORDER BY E.id", Long.class).getResultList(); //$NON-NLS-1$
		} else {
			final List<Short> kinds = new ArrayList<>();
			for (final ElementKind k : elementKinds) {
				kinds.add(Short.valueOf((short) k.getValue()));
			}
			ids = em.createQuery("SELECT E.id FROM XmElementPO E WHERE E.elementKindImpl IN :k ORDER BY E.id", Long.class) //$NON-NLS-1$
					.setParameter("k", kinds).getResultList(); //$NON-NLS-1$
		}
		final List<IdObjBranchVersion> result = new ArrayList<>(ids.size());
		// Only the newest version of each element is returned, and it is checked again against the
		// kinds, this time by the version's own kind.
		for (final XmElementVersionPO v : ElementVersions.newest(em, ids).values()) {
			if (kindAccepted(v.getElementKind(), elementKinds)) {
				result.add(v.getId());
			}
		}
		return result;
	}

	@Override
	public XmElementVersionPO findElementVersionPOByVersionPicker(final String sessionId, final Long elementId,
			final Long pickerId, final Collection<ElementKind> elementKinds, final boolean includeDeleted) {
		if (elementId == null || pickerId == null) {
			return null;
		}
		// Deleted picks count only with includeDeleted. A version of the wrong kind gives null,
		// not an exception.
		final XmElementVersionPO v = ElementVersions
				.pickedVersions(em(sessionId), pickerId.longValue(), Collections.singleton(elementId), includeDeleted)
				.get(elementId);
		return v != null && kindAccepted(v.getElementKind(), elementKinds) ? v : null;
	}

	@Override
	public XmElementVersionPO findElementVersionPOByIdVersion(final String sessionId, final IdObjBranchVersion versionId,
			final Collection<ElementKind> elementKinds) {
		if (versionId == null) {
			return null;
		}
		final XmElementVersionPO v = em(sessionId).find(XmElementVersionPO.class, versionId);
		return v != null && kindAccepted(v.getElementKind(), elementKinds) ? v : null;
	}

	@Override
	public Map<IdObjBranchVersion, XmElementVersionPO> findElementVersionPOByIdVersions(final String sessionId,
			final Collection<IdObjBranchVersion> versionIds, final Collection<ElementKind> elementKinds) {
		// Versions of other kinds are removed from the returned map itself.
		final Map<IdObjBranchVersion, XmElementVersionPO> result = ElementVersions.versions(em(sessionId), versionIds);
		result.values().removeIf(v -> !kindAccepted(v.getElementKind(), elementKinds));
		return result;
	}

	@Override
	public IElement getElementByIdVersion(final String sessionId, final IdObjBranchVersion versionId,
			final Collection<ElementKind> elementKinds, final boolean loadDetail) {
		final EntityManager em = em(sessionId);
		final XmElementVersionPO v = versionId == null ? null : em.find(XmElementVersionPO.class, versionId);
		if (v == null) {
			// A null or unknown version id ends in NonExistentVersionException.
			throw new NonExistentVersionException(versionId);
		}
		// kindAccepted fails only for a non-empty kind list, so iterator().next() always has an
		// element; the message names the first requested kind.
		if (!kindAccepted(v.getElementKind(), elementKinds)) {
			throw new ElementKindMismatchException(IdUtil.asXML(versionId.getElementId()),
					elementKinds.iterator().next(), v.getElementKind());
		}
		return ElementVersions.element(em, v, loadDetail);
	}

	@Override
	public Map<Long, IElement> getElementsByIdVersions(final String sessionId,
			final Collection<IdObjBranchVersion> versionIds, final Collection<ElementKind> elementKinds,
			final boolean loadDetail) {
		final Map<Long, IElement> result = new LinkedHashMap<>();
		// Keyed by element id, so when two versions of one element are requested, the later entry
		// overwrites the earlier one.
		for (final Map.Entry<IdObjBranchVersion, IElement> e : findElementsByIdVersions(sessionId, versionIds,
				elementKinds, loadDetail).entrySet()) {
			result.put(Long.valueOf(e.getKey().getElementId()), e.getValue());
		}
		return result;
	}

	@Override
	public Map<IdObjBranchVersion, IElement> findElementsByIdVersions(final String sessionId,
			final Collection<IdObjBranchVersion> versionIds, final Collection<ElementKind> elementKinds,
			final boolean loadDetail) {
		final EntityManager em = em(sessionId);
		final Map<IdObjBranchVersion, IElement> result = new LinkedHashMap<>();
		for (final Map.Entry<IdObjBranchVersion, XmElementVersionPO> e : ElementVersions.versions(em, versionIds)
				.entrySet()) {
			if (kindAccepted(e.getValue().getElementKind(), elementKinds)) {
				result.put(e.getKey(), ElementVersions.element(em, e.getValue(), loadDetail));
			}
		}
		return result;
	}

	@Override
	public List<IdObjBranchVersion> getContainedPOs(final String sessionId, final Collection<Long> startIds,
			final Collection<ElementKind> elementKinds, final boolean includeStartElements,
			final Collection<Long> pickerIds) {
		final EntityManager em = em(sessionId);
		final List<IdObjBranchVersion> result = new ArrayList<>();
		// With no start ids or no pickers the result is empty.
		if (startIds == null || startIds.isEmpty() || pickerIds == null || pickerIds.isEmpty()) {
			return result;
		}
		final List<Long> pickers = new ArrayList<>(pickerIds);
		final Set<Long> seen = new HashSet<>();
		// Start elements are added in the version each picker picks, deleted picks excluded. The
		// first picker that picks an element decides which version is listed.
		if (includeStartElements) {
			for (final Long picker : pickers) {
				for (final XmElementVersionPO v : ElementVersions.pickedVersions(em, picker.longValue(), startIds, false)
						.values()) {
					if (seen.add(Long.valueOf(v.getId().getElementId())) && kindAccepted(v.getElementKind(), elementKinds)) {
						result.add(v.getId());
					}
				}
			}
		}
		// All start ids are marked seen, so a start element met again as a child is neither listed
		// twice nor walked again.
		seen.addAll(startIds);
		Collection<Long> parents = new HashSet<>(startIds);
		while (!parents.isEmpty()) {
			// Each round fetches, for all pickers at once, the non-deleted picked versions whose
			// parentId is one of the current parents.
			final List<XmElementVersionPO> children = VcSupport.inParts(parents, part -> em.createQuery(
					"SELECT V FROM XmElementVersionPO V, XmVersionPickedElementPO P" //$NON-NLS-1$
							+ " WHERE P.id.pickerId IN :p AND P.deleted IS NULL AND V.id.elementId = P.id.elementId" //$NON-NLS-1$
							+ " AND V.id.branchId = P.branchId AND V.id.versionId = P.versionId AND V.parentId IN :ids", //$NON-NLS-1$
					XmElementVersionPO.class).setParameter("p", pickers).setParameter("ids", part).getResultList()); //$NON-NLS-1$ //$NON-NLS-2$
			final Set<Long> next = new HashSet<>();
			for (final XmElementVersionPO v : children) {
				final Long id = Long.valueOf(v.getId().getElementId());
				// The kind filter affects only the result, not the descent. From start 1 through
				// child 2 of an unaccepted kind to child 3 of an accepted kind, only 3 is
				// returned, reached through 2. If two pickers pick different versions of one
				// child, the first row seen wins.
				if (seen.add(id)) {
					next.add(id);
					if (kindAccepted(v.getElementKind(), elementKinds)) {
						result.add(v.getId());
					}
				}
			}
			parents = next;
		}
		return result;
	}

	@Override
	public Collection<IdObjBranch> getIdObjBranch(final String sessionId, final Collection<Long> elementIds) {
		final EntityManager em = em(sessionId);
		final List<IdObjBranch> result = new ArrayList<>();
		final Set<Long> withoutPicker = new LinkedHashSet<>();
		final boolean pickers = ElementVersions.hasCurrentPickers();
		final Map<Long, XmElementPO> elements = ElementVersions.elements(em, elementIds);
		for (final Long id : new LinkedHashSet<>(VcSupport.nonNull(elementIds))) {
			final XmElementPO e = elements.get(id);
			// An element whose domain has a caller picker reports that picker's target branch. Any
			// other element falls back to the branch of its newest version, and ids without an
			// element row are skipped.
			final VersionPicker picker = e == null || !pickers ? null : CallerContext.getVersionPickerForDomain(e.getDomainId());
			if (picker != null) {
				result.add(new IdObjBranch(id.longValue(), picker.getTargetBranchId()));
			} else if (e != null) {
				withoutPicker.add(id);
			}
		}
		// The fallback entries are appended after those resolved through pickers.
		for (final XmElementVersionPO v : ElementVersions.newest(em, withoutPicker).values()) {
			result.add(new IdObjBranch(v.getId().getElementId(), v.getId().getBranchId()));
		}
		return result;
	}

	@Override
	public List<XmElementRelationPO> findRelationsFrom(final String sessionId, final IdObjBranchVersion versionId,
			final Collection<RelationKind> relationKinds) {
		return ElementVersions.relationsFrom(em(sessionId), versionId, relationKinds);
	}

	@Override
	public XmElementVersionPO duplicateElementVersionWithRelations(final String sessionId,
			final IdObjBranchVersion sourceVersionId, final ElementKind elementKind, final int newVersionId,
			final int targetBranchId) {
		final EntityManager em = em(sessionId);
		// The copy records the session user's full name as writer; a null copy means the source
		// version does not exist.
		final XmElementVersionPO copy = ElementVersions.duplicate(em, sourceVersionId, elementKind, newVersionId,
				targetBranchId, writerName(sessionId));
		if (copy == null) {
			throw new NonExistentVersionException(sourceVersionId);
		}
		em.flush();
		return copy;
	}

	@Override
	public void deleteElementVersionWithRelations(final String sessionId, final IdObjBranchVersion versionId,
			final ElementKind elementKind) {
		final EntityManager em = em(sessionId);
		ElementVersions.delete(em, versionId, elementKind);
		em.flush();
	}

	/**
	 * @return full name of the user of the session, <code>null</code> if there is no session
	 */
	private static String writerName(final String sessionId) {
		// Any runtime exception from AuthAccess, for example when there is no session, gives null,
		// so the copy is written without a writer name.
		try {
			return new AuthAccess(sessionId).getCurrentUserFullName();
		} catch (final RuntimeException e) {
			return null;
		}
	}

	@Override
	public void prepareElementRelationChange(final String sessionId, final IElement element,
			final List<XmElementRelationPO> relations, final List<XmElementRelationPO> relationsToAdd) {
		final EntityManager em = em(sessionId);
		// The caller's picker for the element's domain must exist and be writable; otherwise the
		// change is refused with the element's XML id.
		final VersionPicker picker = CallerContext.getVersionPickerForDomain(element.getDomainId());
		if (picker == null || !picker.isWritable()) {
			throw new DataAccessAuthorizationException(AuthRight.WRITABLE, IdUtil.asXML(element.getId()));
		}
		final IElementVersionPO current = element.getIElementVersionPO();
		if (current == null) {
			throw new NonExistentVersionException(element.getId());
		}
		IdObjBranchVersion versionId = current.getId();
		// The other pickers that pick this very version; the caller's own picker is taken out of
		// the list.
		final List<Long> sharing = getVersionPickersByElementVersionId(sessionId, versionId);
		sharing.remove(Long.valueOf(picker.getId()));
		// A new version is made when another picker also picks the current version, or when it
		// lies on a different branch than the picker's target, so the change goes to a version
		// only this picker picks.
		if (!sharing.isEmpty() || versionId.getBranchId() != picker.getTargetBranchId()) {
			// the version is shared (published or baselined): change a new version of the picker
			final Integer max = em.createQuery("SELECT MAX(V.id.versionId) FROM XmElementVersionPO V" //$NON-NLS-1$
					+ " WHERE V.id.elementId = :e AND V.id.branchId = :b", Integer.class) //$NON-NLS-1$
					.setParameter("e", Long.valueOf(versionId.getElementId())) //$NON-NLS-1$
					.setParameter("b", Integer.valueOf(picker.getTargetBranchId())).getSingleResult(); //$NON-NLS-1$
			// max is the highest version of the element on the target branch. A version (9, 2, 3)
			// shared with another picker, on branch 2 holding versions up to 3, is copied to (9,
			// 2, 4); with no version on the branch yet the copy gets 1.
			final int newVersion = max == null ? 1 : max.intValue() + 1;
			final XmElementVersionPO copy = ElementVersions.duplicate(em, versionId, element.getElementKind(), newVersion,
					picker.getTargetBranchId(), writerName(sessionId));
			// The picker's pick is moved to the new version and cleared of its deleted mark.
			final XmVersionPickedElementPO pick = ElementVersions
					.picks(em, picker.getId(), Collections.singleton(element.getId()), true).get(element.getId());
			if (pick != null) {
				pick.setBranchId(picker.getTargetBranchId());
				pick.setVersionId(newVersion);
				pick.setDeleted(false);
			}
			// Flushed before the relation lookups below, so the copied version's relation rows can
			// be found.
			em.flush();
			final IdObjBranchVersion oldId = versionId;
			versionId = copy.getId();
			// Entries of the caller's list that belonged to the old version are replaced in place
			// by the new version's row with the same target element and type. Since this is
			// em.find, an entry becomes null when no such row exists.
			if (relations != null) {
				for (int i = 0; i < relations.size(); i++) {
					final XmElementRelationPO r = relations.get(i);
					if (r.getId().getFromVersion().equals(oldId)) {
						relations.set(i, em.find(XmElementRelationPO.class,
								new IdRelation(versionId.getElementId(),
										versionId.getBranchId(), versionId.getVersionId(), r.getId().getToElementId(),
										r.getId().getRelationType())));
					}
				}
			}
		}
		// New relations are added to the current or newly copied version, and ones that already
		// exist are skipped.
		for (final XmElementRelationPO r : VcSupport.nonNull(relationsToAdd)) {
			final IdRelation id = new IdRelation(
					versionId.getElementId(), versionId.getBranchId(), versionId.getVersionId(),
					r.getId().getToElementId(), r.getId().getRelationType());
			if (em.find(XmElementRelationPO.class, id) == null) {
				em.persist(new XmElementRelationPO(id));
			}
		}
		em.flush();
	}

	@Override
	public void setTestCaseState(final String sessionId, final List<IElementVersionPO> testCaseVersions,
			final TestCaseState state) {
		final EntityManager em = em(sessionId);
		// The state is stored as its English text.
		final String text = EnumPresentationUtil.getEnglishText(state);
		for (final IElementVersionPO v : VcSupport.nonNull(testCaseVersions)) {
			// A detail object is used as given; any other version is resolved to its detail
			// through ElementVersions.
			XmElementDetailPO detail = v instanceof XmElementDetailPO ? (XmElementDetailPO) v : null;
			if (detail == null) {
				final XmElementVersionPO version = em.find(XmElementVersionPO.class, v.getId());
				detail = version == null ? null : ElementVersions.detail(em, version);
			}
			if (!(detail instanceof XmAbstractTestCasePO)) {
				throw new ElementKindMismatchException(IdUtil.asXML(v.getId().getElementId()), ElementKind.TEST_CASE,
						v.getElementKind());
			}
			// The state and lockv2 are set on the managed instance returned by merge, not on the
			// object passed in.
			final XmAbstractTestCasePO testCase = (XmAbstractTestCasePO) em.merge(detail);
			testCase.setTestCaseState(text);
			testCase.setLockv2((short) (testCase.getLockv2() + 1));
		}
		em.flush();
	}

	// =============================================================================================
	// Model domains and saving

	@Override
	public List<IElement> saveModelDomains(final String sessionId, final List<ModelDomainData> domains,
			final ParentHierarchy parentHierarchy) {
		// The same writer is used for interactive saves and imports; only the third argument to
		// save differs, true here and false for import.
		return new ModelDomainWriter(sessionId, this).save(domains, parentHierarchy, true);
	}

	@Override
	public List<IElement> saveModelDomainsOnImport(final String sessionId, final List<ModelDomainData> domains,
			final ParentHierarchy parentHierarchy) {
		return new ModelDomainWriter(sessionId, this).save(domains, parentHierarchy, false);
	}

	@Override
	public IElement convertToModelDomain(final String sessionId, final List<IdObjBranchVersion> versions,
			final ElementKind domainKind) {
		return new ModelDomainWriter(sessionId, this).convert(versions, domainKind);
	}

	@Override
	public void deleteModelDomains(final String sessionId, final List<Long> domainIds) {
		new ModelDomainWriter(sessionId, this).delete(domainIds);
	}

	@Override
	public void saveVersionControlObjects(final String sessionId, final Object... objects) {
		// A null varargs array is treated as an empty collection.
		saveVersionControlObjects(sessionId, objects == null ? Collections.emptyList() : java.util.Arrays.asList(objects));
	}

	@Override
	public void saveVersionControlObjects(final String sessionId, final Collection<?> objects) {
		final EntityManager em = em(sessionId);
		final List<XmVersionConfigLinePO> newLines = new ArrayList<>();
		for (final Object o : VcSupport.nonNull(objects)) {
			if (o == null) {
				continue;
			}
			if (o instanceof XmVersionConfigLinePO) {
				final XmVersionConfigLinePO line = (XmVersionConfigLinePO) o;
				// Configuration lines are handled apart because a new line must get its local id
				// from createConfigLines. A managed line only has its lockv raised; a detached
				// line that matches a stored one is raised and merged.
				if (em.contains(line)) {
					line.setLockv((short) (line.getLockv() + 1));
				} else if (em.find(XmVersionConfigLinePO.class, line.getId()) != null
						&& isSameLine(em.find(XmVersionConfigLinePO.class, line.getId()), line)) {
					line.setLockv((short) (line.getLockv() + 1));
					em.merge(line);
				} else {
					// Everything else is collected and given fresh local ids after the loop, which
					// replace whatever local id the line carried.
					newLines.add(line);
				}
				continue;
			}
			// The identifier is read through PersistenceUnitUtil, so any entity type can be
			// checked for an existing row.
			final Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(o);
			if (em.contains(o)) {
				countUp(o);
			} else if (id != null && em.find(o.getClass(), id) != null) {
				// The lock value is raised before merge, so the managed copy takes over the new
				// value.
				countUp(o);
				em.merge(o);
			} else {
				em.persist(o);
			}
		}
		// Flushed so the MAX query in createConfigLines sees the merged and persisted changes.
		if (!newLines.isEmpty()) {
			em.flush();
			createConfigLines(sessionId, newLines);
		}
		em.flush();
	}

	/**
	 * @return whether the line is the stored one changed (same configuration line), not a new line
	 *         with a local id still to assign
	 */
	private static boolean isSameLine(final XmVersionConfigLinePO stored, final XmVersionConfigLinePO line) {
		// Example: a stored line with picker 12 and an incoming line with picker 15 and local id 0
		// gives false, so the incoming line is created anew; the same picker, or any local id
		// above 0, gives true.
		return stored.getPickerId() == line.getPickerId() || line.getId().getLocalId() > 0;
	}

	/**
	 * Counts up the lock version of a changed version control object.
	 */
	private static void countUp(final Object o) {
		// Only configurations, pickers, branches and element rows are counted up; objects of any
		// other type are merged or persisted with their lock value unchanged.
		if (o instanceof XmVersionConfigPO) {
			final XmVersionConfigPO c = (XmVersionConfigPO) o;
			c.setLockv((short) (c.getLockv() + 1));
		} else if (o instanceof XmVersionPickerPO) {
			final XmVersionPickerPO p = (XmVersionPickerPO) o;
			p.setLockv((short) (p.getLockv() + 1));
		} else if (o instanceof XmVersionBranchPO) {
			final XmVersionBranchPO b = (XmVersionBranchPO) o;
			b.setLockv((short) (b.getLockv() + 1));
		} else if (o instanceof XmElementPO) {
			final XmElementPO e = (XmElementPO) o;
			e.setLockv((short) (e.getLockv() + 1));
		}
	}
}
