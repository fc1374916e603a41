/*
 * Writes the changes gathered for one session into its database, always through the entity manager
 * that is current for that session. save is the main path. It first checks write rights and
 * optimistic lock versions. It then destroys elements, deletes relations and marks versions
 * deleted. Next it stores new, converted and modified POs and rebuilds their content and
 * stereotype relations. Finally it writes the modified SOs, creates relations, persists the change
 * log entries and flushes. Versions are tied to the caller's version picker of their domain by
 * native statements on XMVERSIONRELPICKER2ELEMENT, and a relation is moved onto the source version
 * the caller works on.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.versioning.ChangeLogEntryCreator;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.eclipse.emf.ecore.EObject;
import org.hibernate.Hibernate;

/**
 * Writes model changes through the current entity manager of a session: new elements with their
 * picks, modified POs and SOs, relations, deletions in the current configuration and destruction
 * of whole elements.
 */
public class ModelWriter {

	/** Name written as last writer when no user session is known. */
	public static final String SYSTEM_USER = "SYSTEM"; //$NON-NLS-1$

	/**
	 * Every method reaches the entity manager through this id via em(); it is also handed to
	 * PreparePOModification, the change log and the authorization checks.
	 */
	private final String sessionId;
	/**
	 * Used only to build the full names that the exceptions report.
	 */
	private final IModelAPI modelAPI;
	private final ModelElement me;
	/**
	 * Null until the first call of currentUserName and never null after it, since the fallback is
	 * SYSTEM_USER; one writer keeps reporting the name it read first.
	 */
	private String userName;

	/**
	 * @param sessionId session id with model
	 * @param modelAPI reading access (full names for messages)
	 */
	public ModelWriter(String sessionId, IModelAPI modelAPI) {
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
		this.me = new ModelElement(sessionId);
	}

	/**
	 * Fetched again on every call instead of being kept, so each step works in whichever entity
	 * manager is current for the session at that moment.
	 */
	public EntityManager em() {
		return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
	}

	/**
	 * @return full name of the user of the session, {@link #SYSTEM_USER} without user session
	 */
	public String currentUserName() {
		if (userName == null) {
			String name = null;
			// A null here means there is no user session, so the database is not queried and the
			// name becomes SYSTEM_USER.
			if (ModelAndSessionId.getSessionId(sessionId) != null) {
				XmSessionPO session = em().find(XmSessionPO.class, sessionId);
				if (session != null) {
					// The session row holds the user's numeric id; a missing session row or user
					// row also ends in SYSTEM_USER instead of an exception.
					XmAuthUserPO user = em().find(XmAuthUserPO.class, Integer.valueOf(session.getUserId()));
					if (user != null) {
						name = UserUtil.getFullName(user);
					}
				}
			}
			userName = name != null ? name : SYSTEM_USER;
		}
		return userName;
	}

	/**
	 * A detail carries its version; any other PO passed here must itself be an XmElementVersionPO,
	 * otherwise the cast throws ClassCastException.
	 */
	private static XmElementVersionPO versionOf(IElementVersionPO po) {
		return po instanceof XmElementDetailPO ? ((XmElementDetailPO) po).getElementVersion() : (XmElementVersionPO) po;
	}

	/**
	 * The fetcher pairs the model API with the PO so that an exception can name the element.
	 */
	private IFullNameFetcher fullName(IElementVersionPO po) {
		return new FullNameModelAPIFetcher(modelAPI, po);
	}

	/**
	 * @return the caller's picker for the element's domain
	 * @throws OperationNotPossibleException if the configuration does not let the caller write it
	 */
	public VersionPicker writablePicker(IElementVersionPO po, boolean ignoreVersioning, RejectedOperation op) {
		// The picker is chosen by the element's domain in the static CallerContext. A domain
		// missing from the configuration is refused even with ignoreVersioning, while a read-only
		// picker is accepted when ignoreVersioning is set.
		Long domainId = po.getElement().getDomainId();
		VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
		if (picker == null) {
			throw new OperationNotPossibleException(op, fullName(po),
					"The model domain is not part of the current model configuration"); //$NON-NLS-1$
		}
		if (!picker.isWritable() && !ignoreVersioning) {
			throw new OperationNotPossibleException(op, fullName(po),
					"The model domain is read-only in the current model configuration"); //$NON-NLS-1$
		}
		return picker;
	}

	/**
	 * Every version written here gets the current time and the cached user name: in persistNew,
	 * modify and convert, and in changeableSource when it made a new source version.
	 */
	private void touch(XmElementVersionPO version) {
		version.setLastWriteDate(System.currentTimeMillis());
		version.setLastWriteBy(currentUserName());
	}

	// ---------------------------------------------------------------------------------------------
	// save

	/**
	 * Stores a save context.
	 *
	 * @param checkLocks whether lock versions of modified SOs are checked (not on imports)
	 * @return the new, modified and SO-modified elements as stored
	 */
	public List<IElement> save(SaveContext ctx, boolean checkLocks) {
		EntityManager em = em();
		// Keyed by PO id in insertion order. A PO stored by several steps, for example modified
		// and then SO-modified, appears once: at the position of its first entry, holding the last
		// stored element.
		Map<Long, IElement> result = new LinkedHashMap<>();
		// the lock versions of modified POs and SOs are those the client read: they are checked
		// against the stored ones before this save changes anything (a change raises them)
		if (checkLocks) {
			// Rights are checked before any lock and before any write, so a refused save leaves
			// the database untouched; for a detail, lockv2 is compared as well as the element's
			// lockv.
			checkWriteRights(ctx);
			for (IElementVersionPO po : ctx.getUnmodifiableModifyElements()) {
				checkLock(po, po.getLockv(), false);
				if (po instanceof XmElementDetailPO) {
					checkLock(po, ((XmElementDetailPO) po).getLockv2(), true);
				}
			}
			for (ModifySOData<?> data : ctx.getUnmodifiableModifySOData()) {
				checkSOLock(data);
			}
		}
		// destroyElements flushes and then clears the entity manager, so every entity loaded
		// before this point is detached afterwards.
		if (!ctx.getElementsToDestroy().isEmpty()) {
			destroyElements(ctx.getElementsToDestroy());
		}
		for (IdRelation id : ctx.getUnmodifiableRelationsToDelete()) {
			deleteRelation(id);
		}
		// the generator learns of each change through a change log entry of the version
		ChangeLogEntryCreator changes = new ChangeLogEntryCreator(sessionId, currentUserName(),
				System.currentTimeMillis());
		// Entries for deleted elements are recorded before deleteVersions marks them, each with
		// its old version and a null new version.
		if (!ctx.getVersionsToDelete().isEmpty()) {
			for (IElement deleted : me.getElementsById(ctx.getVersionsToDelete(), null, false, false).values()) {
				if (deleted.hasVersion()) {
					recordChange(changes, deleted.getVersion(), null);
				}
			}
			deleteVersions(ctx.getVersionsToDelete(), ctx.isIgnoreVersioning());
		}
		// POs stored as a whole may carry new content: their content relations follow it
		List<IElementVersionPO> storedPOs = new ArrayList<>();
		// Holds the ids of new elements, whose creation entry (no old version) is already
		// recorded; the final loop skips them so they do not get a second entry.
		Set<Long> newIds = new HashSet<>();
		for (IElementVersionPO po : ctx.getUnmodifiableNewElements()) {
			IElementVersionPO stored = persistNew(po, ctx.isIgnoreVersioning());
			storedPOs.add(stored);
			newIds.add(IdUtilPO.asPO(stored));
			result.put(IdUtilPO.asPO(stored), new ElementImpl(stored.getElement(), stored));
			recordChange(changes, null, versionOf(stored));
		}
		// Converted elements get no entry here; the final loop records one for them because they
		// are not in newIds.
		for (IElementVersionPO po : ctx.getUnmodifiableConvertElements()) {
			IElementVersionPO stored = convert(po);
			storedPOs.add(stored);
			result.put(IdUtilPO.asPO(stored), new ElementImpl(stored.getElement(), stored));
		}
		for (IElementVersionPO po : ctx.getUnmodifiableModifyElements()) {
			IElementVersionPO stored = modify(po);
			storedPOs.add(stored);
			result.put(IdUtilPO.asPO(stored), new ElementImpl(stored.getElement(), stored));
		}
		// Runs only after all new, converted and modified POs are stored; POs written only as SOs
		// have their relations rebuilt in modifySO instead.
		for (IElementVersionPO stored : storedPOs) {
			ContentRelations.update(em, stored);
			// the stereotype assignments of the stored versions give their ASSIGNED_STEREOTYPE
			// relations (modifySO keeps those of the SOs it stores)
			StereotypeRelations.update(em, versionOf(stored));
		}
		for (ModifySOData<?> data : ctx.getUnmodifiableModifySOData()) {
			// No check here: when checkLocks is set, both rights and locks were checked at the
			// start, before any lock version was raised.
			IElement stored = modifySO(data, false);
			result.put(stored.getPOId(), stored);
		}
		for (XmElementRelationPO relation : ctx.getUnmodifiableNewRelations()) {
			// createRelation may prepare a new version of the relation's source, so relations are
			// created after all POs are stored.
			createRelation(relation);
		}
		// Every stored element that is not new gets an entry whose old and new version are both
		// its current version. Example: result holds id 5 (new) and id 7 (modified), so only 7
		// gets an entry here, with 7's version on both sides.
		for (Map.Entry<Long, IElement> stored : result.entrySet()) {
			if (!newIds.contains(stored.getKey())) {
				recordChange(changes, stored.getValue().getVersion(), stored.getValue().getVersion());
			}
		}
		// The entries are persisted before the flush, so they are written together with the model
		// changes.
		changes.persist(em);
		em.flush();
		return new ArrayList<>(result.values());
	}

	/**
	 * Records the change of a version for the caller's picker of its domain (none without one).
	 */
	private static void recordChange(ChangeLogEntryCreator changes, XmElementVersionPO oldVersion,
			XmElementVersionPO newVersion) {
		// The domain is taken from the new version when there is one, else from the old; when
		// there is no picker for it, no entry is written and no error is raised.
		XmElementVersionPO version = newVersion != null ? newVersion : oldVersion;
		VersionPicker picker = CallerContext.getVersionPickerForDomain(version.getElement().getDomainId());
		if (picker != null) {
			changes.createChangeLogEntry(oldVersion, newVersion, picker.getId());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// elements

	/**
	 * Stores a new element: element, version, detail and the pick by the caller's picker of its
	 * domain.
	 *
	 * @return the stored PO
	 */
	public IElementVersionPO persistNew(IElementVersionPO po, boolean ignoreVersioning) {
		EntityManager em = em();
		XmElementVersionPO version = versionOf(po);
		XmElementPO element = po.getElement();
		// Rights on the domain are checked before anything is written.
		VersionPicker picker = writablePicker(po, ignoreVersioning, RejectedOperation.CREATE);
		// An element without a kind takes the kind of its version.
		if (element.getElementKind() == null) {
			element.setElementKind(version.getElementKind());
		}
		// The element row may already exist when a new version of a known element is stored; in
		// that case the stored row is reused and only its domain is changed.
		XmElementPO storedElement = em.find(XmElementPO.class, Long.valueOf(element.getId()));
		if (storedElement == null) {
			em.persist(element);
			storedElement = element;
		} else if (!java.util.Objects.equals(storedElement.getDomainId(), element.getDomainId())) {
			// a new version of an existing element in another domain moves the element there
			storedElement.setDomainId(element.getDomainId());
		}
		// The version must refer to the managed element, not to the instance passed in, before it
		// is persisted.
		version.setElement(storedElement);
		touch(version);
		em.persist(version);
		// A detail is its own row and is persisted after its version; for a plain version, po is
		// the version persisted just above.
		if (po instanceof XmElementDetailPO) {
			em.persist(po);
		}
		// pick flushes first, so the element, version and detail are in the database before the
		// native pick statements run.
		pick(picker.getId(), version.getId());
		return po;
	}

	/**
	 * Lets the picker pick the version (replacing an older pick of the element).
	 */
	public void pick(long pickerId, IdObjBranchVersion version) {
		EntityManager em = em();
		// The native statements bypass the persistence context, so pending changes, such as a
		// version just persisted, are flushed first.
		em.flush();
		// Deleting and then inserting replaces this picker's earlier pick of any branch or version
		// of the element. ISDELETED is written as null, so picking again also clears a deletion
		// mark set by deleteVersions.
		em.createNativeQuery("delete from XMVERSIONRELPICKER2ELEMENT where PICKERID=:p and ELEMENTID=:e") //$NON-NLS-1$
				.setParameter("p", Long.valueOf(pickerId)).setParameter("e", Long.valueOf(version.getElementId())) //$NON-NLS-1$ //$NON-NLS-2$
				.executeUpdate();
		em.createNativeQuery("insert into XMVERSIONRELPICKER2ELEMENT(PICKERID,ELEMENTID,BRANCHID,VERSIONID,ISDELETED)" //$NON-NLS-1$
				+ " values(:p,:e,:b,:v,null)").setParameter("p", Long.valueOf(pickerId)) //$NON-NLS-1$ //$NON-NLS-2$
				.setParameter("e", Long.valueOf(version.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(version.getBranchId())) //$NON-NLS-1$
				.setParameter("v", Integer.valueOf(version.getVersionId())).executeUpdate(); //$NON-NLS-1$
	}

	/**
	 * Writes a modified element version or detail; a version new to the database (made by
	 * {@link PreparePOModification}) is stored as new version.
	 *
	 * @return the managed PO
	 */
	public IElementVersionPO modify(IElementVersionPO po) {
		EntityManager em = em();
		XmElementVersionPO version = versionOf(po);
		// storeVersion returns the managed instance, which may be a copy made by merge; every
		// change below goes to that instance.
		XmElementVersionPO managedVersion = storeVersion(version);
		// Raised by one on every write; short arithmetic wraps, so 32767 becomes -32768.
		managedVersion.setLockv((short) (managedVersion.getLockv() + 1));
		touch(managedVersion);
		// A plain version is done once it is counted up and touched.
		if (!(po instanceof XmElementDetailPO)) {
			return managedVersion;
		}
		XmElementDetailPO detail = (XmElementDetailPO) po;
		XmElementDetailPO managedDetail;
		// Three cases: the detail is already managed, it is stored but detached (merged), or it is
		// new to the database (persisted under the managed version).
		if (em.contains(detail)) {
			managedDetail = detail;
		} else if (em.find(detail.getClass(), detail.getId()) != null) {
			// the merge cascades to the version: the detached version (merged above) must not be
			// copied again over the stored one just counted up and touched
			detail.setElementVersion(managedVersion);
			managedDetail = em.merge(detail);
		} else {
			detail.setElementVersion(managedVersion);
			em.persist(detail);
			managedDetail = detail;
		}
		// Set again in every case, so an already managed detail also points to the version
		// instance that storeVersion returned.
		managedDetail.setElementVersion(managedVersion);
		managedDetail.setLockv2((short) (managedDetail.getLockv2() + 1));
		return managedDetail;
	}

	/**
	 * Returns the object itself if it is managed, the merge result if the row exists, and
	 * otherwise the object persisted under its stored element; callers must go on with the
	 * returned instance.
	 */
	private XmElementVersionPO storeVersion(XmElementVersionPO version) {
		EntityManager em = em();
		if (em.contains(version)) {
			return version;
		}
		if (em.find(XmElementVersionPO.class, version.getId()) != null) {
			return em.merge(version);
		}
		// a new version of an existing element
		XmElementPO element = em.find(XmElementPO.class, Long.valueOf(version.getId().getElementId()));
		// A new version needs an existing element row; otherwise NonExistentElementException with
		// the element id.
		if (element == null) {
			throw new NonExistentElementException(Long.valueOf(version.getId().getElementId()));
		}
		version.setElement(element);
		em.persist(version);
		return version;
	}

	/**
	 * Replaces the detail of an element by a detail of another class (kind conversion).
	 *
	 * @return the stored new detail or version
	 */
	public IElementVersionPO convert(IElementVersionPO po) {
		EntityManager em = em();
		XmElementVersionPO version = versionOf(po);
		IdObjBranchVersion id = version.getId();
		// Only a version already in the database can have an old detail to drop; for a version new
		// to the database this step is skipped.
		XmElementVersionPO stored = em.find(XmElementVersionPO.class, id);
		if (stored != null) {
			// the old detail goes, whatever its class was
			ElementKind oldKind = stored.getElementKind();
			// The old detail is looked up by the PO class of the old kind, with the same id as the
			// version; the identity check keeps it when it is the very object being stored.
			if (MapElementKindToPODao.hasDetail(oldKind)) {
				Object oldDetail = em.find(MapElementKindToPODao.getPOClass(oldKind), id);
				if (oldDetail != null && oldDetail != po) {
					em.remove(oldDetail);
					// Flushed at once, so the delete reaches the database before the new detail
					// with the same id is inserted.
					em.flush();
				}
			}
		}
		XmElementVersionPO managedVersion = storeVersion(version);
		// The version and the element both take the new kind, and the version lock is raised as in
		// modify.
		managedVersion.setElementKind(po.getElementKind());
		managedVersion.setLockv((short) (managedVersion.getLockv() + 1));
		touch(managedVersion);
		managedVersion.getElement().setElementKind(po.getElementKind());
		if (po instanceof XmElementDetailPO) {
			XmElementDetailPO detail = (XmElementDetailPO) po;
			detail.setElementVersion(managedVersion);
			// Not in the database: persisted. Stored but detached: merged, and the merged copy is
			// returned. Already managed: returned as it is.
			if (em.find(detail.getClass(), id) == null) {
				em.persist(detail);
			} else if (!em.contains(detail)) {
				return em.merge(detail);
			}
			return detail;
		}
		return managedVersion;
	}

	/**
	 * @return whether the SO is stored in the element version (not in the detail)
	 */
	public static boolean isVersionSO(EObject so) {
		// Only these two SO classes live in the version and all other SOs live in the detail; this
		// decides both where holderOf looks and which relations modifySO rebuilds.
		return so instanceof DocSO || so instanceof TagAssignmentsSO;
	}

	/**
	 * Writes an SO into the PO of the element visible to the caller.
	 *
	 * @param checkLock whether the lock version the SO was read with must still be current
	 * @return the element as stored
	 */
	public IElement modifySO(ModifySOData<?> data, boolean checkLock) {
		if (checkLock) {
			// Rights are checked for this one element only, before its lock.
			checkWriteRights(Collections.singleton(data.getPOId()));
			checkSOLock(data);
		}
		IElementVersionPO po = holderOf(data);
		EObject so = data.getSO();
		// prepare may give po the id of a new version of the caller's picker; setSO then writes
		// into that PO, not into a version that may not change in place.
		PreparePOModification.prepare(sessionId, po);
		SOGetterSetter.setSO(fullName(po), po, so);
		IElementVersionPO stored = modify(po);
		if (!isVersionSO(so)) {
			// the relations that follow from the content (calls, references) change with it
			ContentRelations.update(em(), stored.getId(), stored.getElementKind(), so);
		} else if (so instanceof TagAssignmentsSO) {
			// so do the ASSIGNED_STEREOTYPE relations with the tag assignments (also when no save
			// context is stored, ChangeModelAPI.modifySOs)
			StereotypeRelations.update(em(), versionOf(stored));
		}
		return new ElementImpl(stored.getElement(), stored);
	}

	/**
	 * Checks that the user of the session may change the elements the context changes: the
	 * modified, converted, deleted and destroyed ones and the sources of the relations it deletes
	 * or creates (new elements are checked at their parents by their creators). Work without a
	 * user session (timers, maintenance) is not checked.
	 */
	private void checkWriteRights(SaveContext ctx) {
		// A set, so an element both modified and the source of a new relation is checked once.
		Set<Long> ids = new LinkedHashSet<>();
		for (IElementVersionPO po : ctx.getUnmodifiableModifyElements()) {
			ids.add(Long.valueOf(po.getElement().getId()));
		}
		for (IElementVersionPO po : ctx.getUnmodifiableConvertElements()) {
			ids.add(Long.valueOf(po.getElement().getId()));
		}
		for (ModifySOData<?> data : ctx.getUnmodifiableModifySOData()) {
			ids.add(data.getPOId());
		}
		ids.addAll(ctx.getVersionsToDelete());
		ids.addAll(ctx.getElementsToDestroy());
		for (IdRelation id : ctx.getUnmodifiableRelationsToDelete()) {
			ids.add(Long.valueOf(id.getFromElementId()));
		}
		for (XmElementRelationPO relation : ctx.getUnmodifiableNewRelations()) {
			ids.add(Long.valueOf(relation.getId().getFromElementId()));
		}
		// New elements are removed last. Example: an element created in this context that is also
		// the source of a new relation is not checked here, because its creator checks it at its
		// parent.
		for (IElementVersionPO po : ctx.getUnmodifiableNewElements()) {
			ids.remove(Long.valueOf(po.getElement().getId()));
		}
		checkWriteRights(ids);
	}

	private void checkWriteRights(Collection<Long> ids) {
		// Nothing is checked without a user session or when the set is empty.
		if (!ids.isEmpty() && ModelAndSessionId.getSessionId(sessionId) != null) {
			new AuthAccess(sessionId).checkWriteRights(ids);
		}
	}

	/**
	 * @throws OptimisticLockingException if the SO's element changed since the client read it
	 */
	private void checkSOLock(ModifySOData<?> data) {
		// For a version SO of an element that has a detail, the holder is the version, so the
		// element's lockv is compared, not lockv2.
		IElementVersionPO po = holderOf(data);
		checkLock(po, data.getLockVersion(), po instanceof XmElementDetailPO);
	}

	/**
	 * @return the PO the SO is stored in: the version the caller sees or its detail
	 */
	private IElementVersionPO holderOf(ModifySOData<?> data) {
		Long id = data.getPOId();
		// The PO returned is the version visible to the caller, so locks and writes apply to the
		// version the caller read.
		IElement element = me.getElementsById(Collections.singleton(id), null, true, false).get(id);
		if (!element.hasVersion()) {
			throw new NonExistentElementException(id);
		}
		// Version SOs and elements without a detail use the version; every other SO uses the
		// detail.
		return isVersionSO(data.getSO()) || !element.hasVersionDetail() ? element.getVersion() : element.getDetail();
	}

	/**
	 * Compares a lock version the client read with the one stored in the database (lockv2 of a
	 * detail, else the element's lockv); a PO not stored yet passes. Where the caller set the
	 * client's lock version into the detail, the value the detail had before counts: a flush
	 * since (before queries of this work) has written the client's value into the database.
	 *
	 * @throws OptimisticLockingException if they differ
	 */
	private void checkLock(IElementVersionPO po, int lockVersion, boolean detail) {
		Query query;
		if (detail) {
			// The entity name comes from the real class via Hibernate.getClass, because po may be
			// a proxy whose class name is not an entity name.
			query = em().createQuery("SELECT D.lockv2 FROM " + Hibernate.getClass(po).getSimpleName() //$NON-NLS-1$
					+ " D WHERE D.id = :id").setParameter("id", ((XmElementDetailPO) po).getId()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			query = em().createQuery("SELECT E.lockv FROM XmElementPO E WHERE E.id = :id") //$NON-NLS-1$
					.setParameter("id", Long.valueOf(po.getElement().getId())); //$NON-NLS-1$
		}
		// the stored value, not the one of the managed PO the caller may have set
		List<?> stored = query.setFlushMode(FlushModeType.COMMIT).getResultList();
		// No row means nothing is stored yet, so there is nothing to conflict with.
		if (stored.isEmpty()) {
			return;
		}
		Object read = detail ? ((XmElementDetailPO) po).getOldValue(XmElementDetailPO.F_LOCKV2) : null;
		// Example: the client read 4 and the stored value is 5, so OptimisticLockingException is
		// thrown; if both are 4, the check passes.
		if (((Number) (read != null ? read : stored.get(0))).intValue() != lockVersion) {
			throw new OptimisticLockingException(fullName(po));
		}
	}

	/**
	 * Marks the elements deleted in the caller's pickers of their domains.
	 */
	public void deleteVersions(Collection<Long> elementIds, boolean ignoreVersioning) {
		EntityManager em = em();
		// Pending changes are flushed so that the native updates below do not run ahead of them.
		em.flush();
		Map<Long, XmElementPO> elements = me.findElementPOs(elementIds);
		for (Long id : elementIds) {
			XmElementPO element = elements.get(id);
			if (element == null) {
				throw new NonExistentElementException(id);
			}
			VersionPicker picker = CallerContext.getVersionPickerForDomain(element.getDomainId());
			// A missing picker is always refused; a read-only picker is refused unless
			// ignoreVersioning is set.
			if (picker == null || (!picker.isWritable() && !ignoreVersioning)) {
				throw new OperationNotPossibleException(RejectedOperation.DELETE,
						new FullNameModelAPIFetcher(modelAPI, id), "The element is read-only in the current model configuration"); //$NON-NLS-1$
			}
			// Only the pick row of the caller's picker is marked; the element rows and the picks
			// of other pickers stay, so other configurations still show the element.
			em.createNativeQuery("update XMVERSIONRELPICKER2ELEMENT set ISDELETED='1' where PICKERID=:p and ELEMENTID=:e") //$NON-NLS-1$
					.setParameter("p", Long.valueOf(picker.getId())).setParameter("e", id).executeUpdate(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Removes elements with all versions, details, relations, domain relations and picks.
	 */
	@SuppressWarnings("unchecked")
	public void destroyElements(Collection<Long> elementIds) {
		EntityManager em = em();
		// Pending changes reach the database before the bulk deletes, and the clear drops the
		// managed entities whose rows these deletes remove.
		em.flush();
		em.clear();
		// The statements run once for each part returned by ModelElement.partition, with that part
		// as their in-list.
		for (List<Long> part : ModelElement.partition(elementIds)) {
			// Every distinct kind of any version in the part adds its detail table once; unknown
			// kind numbers and kinds without a detail add no table.
			List<Number> kinds = em.createNativeQuery("select distinct ELEMENTKIND from XMELMTVERSION where ELEMENTID in (:ids)") //$NON-NLS-1$
					.setParameter("ids", part).getResultList(); //$NON-NLS-1$
			Set<String> tables = new LinkedHashSet<>();
			for (Number kindValue : kinds) {
				ElementKind kind = ElementKind.get(kindValue.intValue());
				if (kind != null && MapElementKindToPODao.hasDetail(kind)) {
					tables.add(MapElementKindToPODao.getTablename(kind));
				}
			}
			// Rows that refer to elements (relations, domain relations, details, picks, versions)
			// are deleted before the element rows themselves.
			execute(em, "delete from XMRELATION where FROMELEMENTID in (:ids) or TOELEMENTID in (:ids)", part); //$NON-NLS-1$
			// Domain relations are deleted through JPQL on the entity, the other tables through
			// native SQL.
			em.createQuery("delete from XmModelDomainRelationPO r where r.id.fromElementId in (:ids) or r.id.toElementId in (:ids)") //$NON-NLS-1$
					.setParameter("ids", part).executeUpdate(); //$NON-NLS-1$
			for (String table : tables) {
				execute(em, "delete from " + table + " where ELEMENTID in (:ids)", part); //$NON-NLS-1$ //$NON-NLS-2$
			}
			execute(em, "delete from XMVERSIONRELPICKER2ELEMENT where ELEMENTID in (:ids)", part); //$NON-NLS-1$
			execute(em, "delete from XMELMTVERSION where ELEMENTID in (:ids)", part); //$NON-NLS-1$
			execute(em, "delete from XMELMT where ID in (:ids)", part); //$NON-NLS-1$
		}
	}

	/**
	 * Runs one native bulk statement whose single parameter ids is bound to the list.
	 */
	private static void execute(EntityManager em, String sql, List<Long> ids) {
		Query query = em.createNativeQuery(sql);
		query.setParameter("ids", ids); //$NON-NLS-1$
		query.executeUpdate();
	}

	// ---------------------------------------------------------------------------------------------
	// relations

	/**
	 * Stores a relation unless it exists. A relation belongs to the version of its source the
	 * caller works on (see {@link #changeableSource(IdRelation)}).
	 */
	public void createRelation(XmElementRelationPO relation) {
		EntityManager em = em();
		IdRelation id = relation.getId();
		// Example: a mapping variable created without a default short name yields a relation with
		// a null target, which is skipped.
		if (IdUtil.isNull(id.getToElementId())) {
			// a relation to no element (such as the default short name of a mapping variable
			// created without one) is not stored
			return;
		}
		// A relation that already exists is left as it is, so a duplicate in the list of new
		// relations does no harm.
		if (em.find(XmElementRelationPO.class, id) == null) {
			// When the source version the caller works on differs, a fresh relation under the
			// rekeyed id is stored instead of the PO passed in, and only if that key is not taken
			// yet.
			IdRelation changeable = changeableSource(id);
			if (changeable.equals(id)) {
				em.persist(relation);
			} else if (em.find(XmElementRelationPO.class, changeable) == null) {
				em.persist(new XmElementRelationPO(changeable));
			}
		}
	}

	/**
	 * Removes a relation if it exists, from the version of its source the caller works on (see
	 * {@link #changeableSource(IdRelation)}).
	 */
	public void deleteRelation(IdRelation id) {
		EntityManager em = em();
		// The relation must exist under the given key; the row removed is the one at the key of
		// the version the caller works on, if that row exists.
		if (em.find(XmElementRelationPO.class, id) == null) {
			return;
		}
		XmElementRelationPO stored = em.find(XmElementRelationPO.class, changeableSource(id));
		if (stored != null) {
			em.remove(stored);
		}
	}

	/**
	 * A changed relation changes the version of its source: when the caller sees another version
	 * of the source than the relation's (it made a new one in this work), the relation is moved
	 * there; a version the caller may not change in place (published, in a baseline) is first
	 * copied to a new version of the caller's picker ({@link PreparePOModification}), which then
	 * counts as written by the caller.
	 *
	 * @return the key of the relation at the version the caller works on
	 */
	private IdRelation changeableSource(IdRelation id) {
		Long sourceId = Long.valueOf(id.getFromElementId());
		IElement element = me.getElementsById(Collections.singleton(sourceId), null, true, false).get(sourceId);
		// An unknown source, or one without a visible version, leaves the key unchanged.
		if (element == null || !element.hasVersion()) {
			return id;
		}
		// the detail (if any) is prepared, so it moves to the new version together with its version
		IElementVersionPO source = element.hasVersionDetail() ? element.getDetail() : element.getVersion();
		IdObjBranchVersion seen = source.getId();
		// prepare may change the id of source in place to the id of a new version of the caller's
		// picker.
		PreparePOModification.prepare(sessionId, source);
		IdObjBranchVersion changeable = source.getId();
		// A changed id means prepare made a new version; touching it records the caller as its
		// writer.
		if (!changeable.equals(seen)) {
			touch(em().find(XmElementVersionPO.class, changeable));
		}
		// Example: a relation from element 10, branch 1, version 2. If the caller works on 10/1/3,
		// the result has the same target and type but starts at 10/1/3; if the caller works on
		// 10/1/2, the given key is returned.
		if (changeable.equals(id.getFromVersion())) {
			return id;
		}
		return new IdRelation(changeable.getElementId(), changeable.getBranchId(), changeable.getVersionId(),
				id.getToElementId(), id.getRelationType());
	}

	/**
	 * @return the ids of the given elements and of everything they contain
	 */
	public List<Long> withContained(Collection<Long> ids) {
		// The result starts with the given ids in their order, followed by one id for each
		// contained version; duplicates are not removed.
		List<Long> result = new ArrayList<>(ids);
		for (IdObjBranchVersion contained : me.findContained(ids)) {
			result.add(Long.valueOf(contained.getElementId()));
		}
		return result;
	}
}
