/*
 * Creates, converts and removes model domains with one EntityManager from VcSupport.em for the
 * session. save and convert both give a domain a new branch Main from createBranch and a LATEST
 * and a LATEST_PUBLISHED picker from createPicker. Both pickers pick the domain's versions through
 * pick, and the LATEST picker then goes into the caller's model configuration through
 * addToCurrentConfiguration. delete checks every domain first and only then runs deleteDomain,
 * whose bulk JPQL statements remove referring rows before the rows they refer to.
 */
package de.vw.exam.server.bo.modelling.modelapi.vc;

import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.change.AssignSubjectData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.versioning.ChangeLogEntryCreator;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.po.types.IdVersionRelation;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Creates (also from packages) and deletes model domains: a model domain is a package that is its
 * own domain, with the branch Main, the latest and latest published pickers of that branch, the
 * rights and user circles of the domain and the domains it uses.
 */
final class ModelDomainWriter {

	/**
	 * Session used for rights, id generation, change log entries and configuration lines.
	 */
	private final String sessionId;

	/**
	 * Creates the configuration line that adds a new domain's latest picker to the caller's
	 * configuration.
	 */
	private final VersionConfigAPI api;

	private final EntityManager em;

	ModelDomainWriter(final String sessionId, final VersionConfigAPI api) {
		this.sessionId = sessionId;
		this.api = api;
		this.em = VcSupport.em(sessionId);
	}

	/**
	 * Stores the new model domains and adds them to the caller's model configuration.
	 *
	 * @param checkParentRights whether the caller must be allowed to change the parent packages
	 * @return the new domains
	 */
	List<IElement> save(final List<ModelDomainData> domains, final ParentHierarchy parentHierarchy,
			final boolean checkParentRights) {
		// One AuthAccess serves all domains; its user's full name is the writer of every new
		// version and picker, and all share one timestamp.
		final AuthAccess access = new AuthAccess(sessionId);
		final String writer = access.getCurrentUserFullName();
		final long now = System.currentTimeMillis();
		final List<IElement> result = new ArrayList<>(domains.size());
		for (final ModelDomainData data : domains) {
			final XmPackagePO pkg = data.getDomainPackage();
			// The parent's write right is checked only when asked, and only if the package has a
			// parent.
			if (checkParentRights && pkg.getParentId() != null) {
				access.checkWritableWithoutSoftLock(Collections.singleton(pkg.getParentId()));
			}
			final XmElementVersionPO version = pkg.getElementVersion();
			final XmElementPO element = version.getElement();
			// The domain id is the package's element id, and the element becomes its own domain.
			final long domainId = element.getId();
			element.setDomainId(Long.valueOf(domainId));

			final XmVersionBranchPO branch = createBranch(domainId);

			// The version sits on the new branch with a version number of at least 1. Example: no
			// id gives 1, version 0 gives 1, and version 3 keeps 3.
			final IdObjBranchVersion versionId = new IdObjBranchVersion(domainId, branch.getId(),
					version.getId() == null ? 1 : Math.max(1, version.getId().getVersionId()));
			version.setId(versionId);
			// The package PO shares the version's key; element, branch and package are persisted
			// here, but the version is not persisted on its own.
			pkg.setId(versionId);
			version.setLastWriteDate(now);
			version.setLastWriteBy(writer);
			em.persist(element);
			em.persist(branch);
			em.persist(pkg);

			final XmVersionPickerPO latest = createPicker(VersionPickerKind.LATEST, domainId, branch.getId(), writer, now);
			final XmVersionPickerPO published = createPicker(VersionPickerKind.LATEST_PUBLISHED, domainId, branch.getId(),
					writer, now);
			// Both pickers start by picking the same first version.
			pick(latest, versionId);
			pick(published, versionId);

			// One row per subject and right, granted on the domain element.
			for (final AssignSubjectData rights : data.getRightsData()) {
				for (final AuthRight right : rights.getRights()) {
					em.persist(AuthorizationPOFactory.createXmAuthRelUser2ElementPO(right, rights.getSubjectId().intValue(),
							domainId));
				}
			}
			for (final Integer circleId : data.getCircleIds()) {
				em.persist(AuthorizationPOFactory.createXmAuthRelDomain2CirclePO(domainId, circleId.intValue()));
			}
			// The used domains are the given ones plus those used by the domain named by
			// getCopyDependenciesFrom, without duplicates; the domain itself is removed, so it
			// never uses itself.
			final Set<Long> uses = new LinkedHashSet<>(data.getDependenciesTo());
			if (data.getCopyDependenciesFrom() != null) {
				for (final XmModelDomainRelationPO r : em.createQuery(
						"SELECT R FROM XmModelDomainRelationPO R WHERE R.id.fromElementId = :d", XmModelDomainRelationPO.class) //$NON-NLS-1$
						.setParameter("d", data.getCopyDependenciesFrom()).getResultList()) { //$NON-NLS-1$
					uses.add(Long.valueOf(r.getId().getToElementId()));
				}
			}
			uses.remove(Long.valueOf(domainId));
			for (final Long to : uses) {
				final XmModelDomainRelationPO rel = new XmModelDomainRelationPO();
				// The domain relation is keyed by the latest picker's id as well as the two
				// domains.
				rel.setId(new IdVersionRelation(latest.getId(), domainId, to.longValue()));
				em.persist(rel);
				// the dependency itself is a relation of the domain version (the properties
				// show it with the baseline range of the domain relation above)
				em.persist(new XmElementRelationPO(new IdRelation(domainId, versionId.getBranchId(),
						versionId.getVersionId(), to.longValue(), RelationKind.DOMAIN_TO_DOMAIN)));
			}
			// Flushed before the configuration line pointing at the new latest picker is created.
			em.flush();

			addToCurrentConfiguration(latest, domainId, branch.getId());
			if (parentHierarchy != null) {
				// A given parentHierarchy learns of the new version.
				parentHierarchy.addElement(version);
			}
			result.add(new ElementImpl(element, pkg));
		}
		em.flush();
		return result;
	}

	/**
	 * Makes a package outside every model domain a model domain of the given kind, with everything
	 * it contains: each element gets version 1 on the new domain's branch Main, a copy of the given
	 * version with its detail and outgoing relations (the package's with the domain kind), picked by
	 * the domain's latest and latest published pickers; the pickers of the given versions (the
	 * non-versioned one) no longer pick them, and they go (the non-versioned state keeps no
	 * history). Relations to the elements and their rights refer to the elements and stay. The
	 * caller's model configuration gets the domain as a new one.
	 *
	 * @param versions the versions of the package (first) and of the elements it contains
	 * @return the domain
	 */
	IElement convert(final List<IdObjBranchVersion> versions, final ElementKind domainKind) {
		final String writer = new AuthAccess(sessionId).getCurrentUserFullName();
		final long now = System.currentTimeMillis();
		// The first version is the package's, so its element id becomes the domain id.
		final long domainId = versions.get(0).getElementId();
		// Pending changes are written before ids are generated and the old versions are found and
		// queried.
		em.flush();
		final XmVersionBranchPO branch = createBranch(domainId);
		em.persist(branch);
		final XmVersionPickerPO latest = createPicker(VersionPickerKind.LATEST, domainId, branch.getId(), writer, now);
		final XmVersionPickerPO published = createPicker(VersionPickerKind.LATEST_PUBLISHED, domainId, branch.getId(),
				writer, now);
		final ChangeLogEntryCreator changes = new ChangeLogEntryCreator(sessionId, writer, now);
		// For each version: copy it to version 1 on the new branch, move its picks to the new
		// pickers, then remove the old version.
		for (final IdObjBranchVersion oldId : versions) {
			final XmElementVersionPO old = em.find(XmElementVersionPO.class, oldId);
			if (old == null) {
				throw new NonExistentElementException(Long.valueOf(oldId.getElementId()));
			}
			final XmElementPO element = old.getElement();
			// Every element, the package included, now belongs to the new domain; only the package
			// changes its kind.
			final boolean isDomain = element.getId() == domainId;
			element.setDomainId(Long.valueOf(domainId));
			// the package's new version is written by the caller, the others keep their writer
			final XmElementVersionPO copy = ElementVersions.duplicate(em, oldId, null, 1, branch.getId(),
					isDomain ? writer : null);
			if (isDomain) {
				element.setElementKind(domainKind);
				copy.setElementKind(domainKind);
			}
			// Every pick of exactly this old version, by any picker, is logged as a removal for
			// that picker and deleted.
			for (final XmVersionPickedElementPO oldPick : em.createQuery("SELECT P FROM XmVersionPickedElementPO P" //$NON-NLS-1$
					+ " WHERE P.id.elementId = :e AND P.branchId = :b AND P.versionId = :v", XmVersionPickedElementPO.class) //$NON-NLS-1$
					.setParameter("e", Long.valueOf(oldId.getElementId())) //$NON-NLS-1$
					.setParameter("b", Integer.valueOf(oldId.getBranchId())) //$NON-NLS-1$
					.setParameter("v", Integer.valueOf(oldId.getVersionId())).getResultList()) { //$NON-NLS-1$
				changes.createChangeLogEntry(old, null, oldPick.getId().getPickerId());
				em.remove(oldPick);
			}
			pick(latest, copy.getId());
			pick(published, copy.getId());
			// The new version is logged as added only for the latest picker, although the
			// published picker picks it too.
			changes.createChangeLogEntry(null, copy, latest.getId());
			// The copy and the new picks are written before the old version with its detail and
			// outgoing relations is deleted.
			em.flush();
			ElementVersions.delete(em, oldId, null);
		}
		// The change log entries collected for all versions are stored together.
		changes.persist(em);
		addToCurrentConfiguration(latest, domainId, branch.getId());
		em.flush();
		// The domain is read back as version 1 on the new branch, with its detail when its kind
		// has one.
		final XmElementVersionPO domainVersion = em.find(XmElementVersionPO.class,
				new IdObjBranchVersion(domainId, branch.getId(), 1));
		final XmElementDetailPO detail = ElementVersions.detail(em, domainVersion);
		return new ElementImpl(domainVersion.getElement(), detail != null ? detail : domainVersion);
	}

	/**
	 * The branch is not persisted here; save and convert persist it themselves.
	 */
	private XmVersionBranchPO createBranch(final long domainId) {
		final XmVersionBranchPO branch = new XmVersionBranchPO();
		branch.setId(IdGeneratorSharedUtil.generateNextId(sessionId, XmVersionBranchPO.class, em).intValue());
		branch.setDomainId(Long.valueOf(domainId));
		branch.setName(XmVersionBranchPO.MAIN);
		branch.setUuid(RandomIDGenerator.get().randomUUID());
		branch.setVisible(true);
		branch.setWritable(true);
		return branch;
	}

	private XmVersionPickerPO createPicker(final VersionPickerKind kind, final long domainId, final int branchId,
			final String writer, final long now) {
		// Each picker is also an element of kind VERSION_PICKER in the domain; the element is
		// persisted first and the picker takes its id.
		final XmElementPO element = new XmElementPO();
		element.setId(IdGeneratorSharedUtil.generateNextId(sessionId, XmElementPO.class, em).longValue());
		element.setDomainId(Long.valueOf(domainId));
		element.setElementKind(ElementKind.VERSION_PICKER);
		element.setUuid(RandomIDGenerator.get().randomUUID());
		em.persist(element);
		final XmVersionPickerPO picker = new XmVersionPickerPO();
		picker.setId(element.getId());
		picker.setElement(element);
		picker.setPickerKind(kind);
		picker.setDomainId(Long.valueOf(domainId));
		picker.setTargetBranchId(branchId);
		// The picker covers the domain from its package as root and writes to the new branch.
		picker.setRootPackageId(Long.valueOf(domainId));
		picker.setName(EnumPresentationUtil.getEnglishText(kind));
		picker.setVisible(true);
		picker.setLastWriteBy(writer);
		picker.setLastWriteDate(now);
		em.persist(picker);
		return picker;
	}

	private void pick(final XmVersionPickerPO picker, final IdObjBranchVersion versionId) {
		final XmVersionPickedElementPO p = new XmVersionPickedElementPO();
		// The key combines picker and element, so a picker holds at most one pick per element;
		// deleted is set to false.
		p.setId(new IdPickerElementRelation(picker.getId(), versionId.getElementId()));
		p.setBranchId(versionId.getBranchId());
		p.setVersionId(versionId.getVersionId());
		p.setDeleted(false);
		em.persist(p);
	}

	/**
	 * Lets the caller's model configuration (if it is a model configuration) change the new domain
	 * through its latest picker.
	 */
	private void addToCurrentConfiguration(final XmVersionPickerPO latest, final long domainId, final int branchId) {
		// Nothing happens without a model session or a current model configuration, or when the
		// configuration is not of kind MODEL_CONFIG.
		final Long configId = CallerContext.hasSessionIdWithModel() ? CallerContext.getCurrentModelConfigurationId() : null;
		if (configId == null) {
			return;
		}
		final XmVersionConfigPO config = em.find(XmVersionConfigPO.class, configId);
		if (config == null || config.getConfigKind() != VersionConfigKind.MODEL_CONFIG) {
			return;
		}
		final XmVersionConfigLinePO line = new XmVersionConfigLinePO();
		line.setId(new IdVersionConfigLine(configId.longValue(), (short) 0));
		line.setPickerId(latest.getId());
		line.setWritable(true);
		api.createConfigLines(sessionId, Collections.singletonList(line));
		// The picker is also registered in the caller context, alongside the new configuration
		// line.
		CallerContext.addVersionPicker(
				new VersionPicker(latest.getId(), branchId, Long.valueOf(domainId), VersionPickerKind.LATEST, true));
	}

	/**
	 * Deletes the model domains with all their elements, versions, pickers and branches, and removes
	 * them from all configurations.
	 */
	void delete(final List<Long> domainIds) {
		final AuthAccess access = new AuthAccess(sessionId);
		for (final Long domainId : domainIds) {
			// An id is accepted only if its element exists and is its own domain; otherwise
			// NonExistentElementException is thrown before anything is deleted.
			final XmElementPO domain = em.find(XmElementPO.class, domainId);
			if (domain == null || domain.getDomainId() == null || !domainId.equals(domain.getDomainId())) {
				throw new NonExistentElementException(domainId, domain == null ? ElementKind.LIBRARY : domain.getElementKind());
			}
			// Rights are checked for all domains before the first deletion, so one refused domain
			// leaves every domain in place.
			access.checkManagable(domainId);
			// Detached because the bulk statements below bypass the persistence context and would
			// leave this managed entity stale.
			em.detach(domain);
		}
		// Pending changes are written before the bulk statements run.
		em.flush();
		for (final Long domainId : domainIds) {
			deleteDomain(domainId);
		}
		em.flush();
	}

	private void deleteDomain(final Long domainId) {
		// The element ids also cover the pickers' own elements, since pickers are elements of
		// their domain.
		final List<Long> elementIds = em.createQuery("SELECT E.id FROM XmElementPO E WHERE E.domainId = :d", Long.class) //$NON-NLS-1$
				.setParameter("d", domainId).getResultList(); //$NON-NLS-1$
		final List<Long> pickerIds = em.createQuery("SELECT P.id FROM XmVersionPickerPO P WHERE P.domainId = :d", Long.class) //$NON-NLS-1$
				.setParameter("d", domainId).getResultList(); //$NON-NLS-1$
		// Config lines and picks pointing at the pickers go first, then branches stop naming them
		// as root baseline, and only then are the pickers deleted.
		bulk(pickerIds, "DELETE FROM XmVersionConfigLinePO L WHERE L.pickerId IN :ids"); //$NON-NLS-1$
		bulk(pickerIds, "DELETE FROM XmVersionPickedElementPO P WHERE P.id.pickerId IN :ids"); //$NON-NLS-1$
		// Picks of the domain's elements by pickers of other domains are removed as well.
		bulk(elementIds, "DELETE FROM XmVersionPickedElementPO P WHERE P.id.elementId IN :ids"); //$NON-NLS-1$
		bulk(pickerIds, "UPDATE XmVersionBranchPO B SET B.rootBaselineId = NULL WHERE B.rootBaselineId IN :ids"); //$NON-NLS-1$
		bulk(pickerIds, "DELETE FROM XmVersionPickerPO P WHERE P.id IN :ids"); //$NON-NLS-1$
		// Domain relations in both directions go, then element relations in both directions.
		bulk(Collections.singleton(domainId),
				"DELETE FROM XmModelDomainRelationPO R WHERE R.id.fromElementId IN :ids OR R.id.toElementId IN :ids"); //$NON-NLS-1$
		bulk(elementIds, "DELETE FROM XmElementRelationPO R WHERE R.id.fromElementId IN :ids"); //$NON-NLS-1$
		bulk(elementIds, "DELETE FROM XmElementRelationPO R WHERE R.id.toElementId IN :ids"); //$NON-NLS-1$
		// Detail rows of every kind are deleted before the versions they belong to, and the
		// versions before the elements.
		for (final Class<?> detailClass : detailClasses()) {
			bulk(elementIds, "DELETE FROM " + detailClass.getSimpleName() + " D WHERE D.id.elementId IN :ids"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		bulk(elementIds, "DELETE FROM XmElementVersionPO V WHERE V.id.elementId IN :ids"); //$NON-NLS-1$
		// The elements' rights, soft locks and inconsistencies, the pickers' inconsistencies and
		// the domain's circle assignments are removed.
		bulk(elementIds, "DELETE FROM XmAuthRelUser2ElementPO R WHERE R.id.elementId IN :ids"); //$NON-NLS-1$
		bulk(elementIds, "DELETE FROM XmSoftLockPO L WHERE L.id.elementId IN :ids"); //$NON-NLS-1$
		bulk(elementIds, "DELETE FROM XmModelInconsistencyPO M WHERE M.elementId IN :ids"); //$NON-NLS-1$
		bulk(pickerIds, "DELETE FROM XmModelInconsistencyPO M WHERE M.configOrPickerId IN :ids"); //$NON-NLS-1$
		bulk(Collections.singleton(domainId), "DELETE FROM XmAuthRelDomain2CirclePO R WHERE R.id.fromId IN :ids"); //$NON-NLS-1$
		// Branches go after the pickers that target them; the elements, picker elements included,
		// go last.
		bulk(Collections.singleton(domainId), "DELETE FROM XmVersionBranchPO B WHERE B.domainId IN :ids"); //$NON-NLS-1$
		bulk(elementIds, "DELETE FROM XmElementPO E WHERE E.id IN :ids"); //$NON-NLS-1$
	}

	private void bulk(final Collection<Long> ids, final String jpql) {
		// Runs the statement once per part; the empty list is returned only to fit the function
		// shape VcSupport.inParts expects.
		VcSupport.inParts(ids, part -> {
			em.createQuery(jpql).setParameter("ids", part).executeUpdate(); //$NON-NLS-1$
			return Collections.emptyList();
		});
	}

	/**
	 * @return the detail classes of all element kinds
	 */
	private static Set<Class<?>> detailClasses() {
		final Set<Class<?>> result = new LinkedHashSet<>();
		for (final ElementKind kind : ElementKind.values()) {
			final Class<? extends IElementVersionPO> cls;
			try {
				// Kinds without a PO class throw IllegalArgumentException and are skipped; kinds
				// sharing a detail class yield it once.
				cls = MapElementKindToPODao.getPOClass(kind);
			} catch (final IllegalArgumentException e) {
				continue;
			}
			if (XmElementDetailPO.class.isAssignableFrom(cls)) {
				result.add(cls);
			}
		}
		return result;
	}
}
