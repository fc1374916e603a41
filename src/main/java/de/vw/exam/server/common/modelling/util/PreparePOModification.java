package de.vw.exam.server.common.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

/**
 * Prepares an element version (or its detail) for a change within the caller's model
 * configuration, before the caller changes it:
 * <ul>
 * <li>its changed features are recorded from now on (for the change log);</li>
 * <li>if the version may not be changed in place - it lies on another branch than the one the
 * caller's writable picker of its domain works on, or another picker (published state, a baseline)
 * picks it too - a new version of the element is made on the picker's branch (a copy with its
 * relations), the picker picks it instead, and the given object becomes that new version (it is
 * detached and carries the new version's key; storing it writes the new version).</li>
 * </ul>
 */
public final class PreparePOModification {

	private static final String COUNT_OTHER_PICKS = "select count(*) from XMVERSIONRELPICKER2ELEMENT" //$NON-NLS-1$
			+ " where ELEMENTID=:e and BRANCHID=:b and VERSIONID=:v and PICKERID<>:p"; //$NON-NLS-1$

	private static final String MAX_VERSION = "select max(VERSIONID) from XMELMTVERSION where ELEMENTID=:e and BRANCHID=:b"; //$NON-NLS-1$

	private static final String REPICK = "update XMVERSIONRELPICKER2ELEMENT set BRANCHID=:b, VERSIONID=:v" //$NON-NLS-1$
			+ " where PICKERID=:p and ELEMENTID=:e"; //$NON-NLS-1$

	private static final String VERSION_CONFIG_API = "java:global/exam/VersionConfigAPILocal"; //$NON-NLS-1$

	private PreparePOModification() {
		// static access only
	}

	/**
	 * @param sessionId
	 *            session id with model
	 * @param po
	 *            an element version or detail the caller is going to change
	 */
	public static void prepare(final String sessionId, final IElementVersionPO po) {
		if (!po.isRecording()) {
			po.startRecording();
		}
		final XmElementVersionPO version = po.getElementVersion();
		final IdObjBranchVersion id = po.getId();
		if (version == null || id == null) {
			return;
		}
		final VersionPicker picker = CallerContext.getVersionPickerForDomain(po.getDomainId());
		if (picker == null || !picker.isWritable()) {
			return;
		}
		final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
		if (!em.contains(version) && em.find(XmElementVersionPO.class, id) == null) {
			// a version new to the database
			return;
		}
		em.flush();
		final int branchId = picker.getTargetBranchId();
		if (id.getBranchId() == branchId && !isPickedByOthers(em, id, picker.getId())) {
			return;
		}
		final Number max = (Number) em.createNativeQuery(MAX_VERSION).setParameter("e", Long.valueOf(id.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(branchId)).getSingleResult(); //$NON-NLS-1$
		final int newVersionId = max == null ? 1 : max.intValue() + 1;
		versionConfigAPI().duplicateElementVersionWithRelations(sessionId, id, version.getElementKind(), newVersionId,
				branchId);
		em.createNativeQuery(REPICK).setParameter("b", Integer.valueOf(branchId)) //$NON-NLS-1$
				.setParameter("v", Integer.valueOf(newVersionId)).setParameter("p", Long.valueOf(picker.getId())) //$NON-NLS-1$ //$NON-NLS-2$
				.setParameter("e", Long.valueOf(id.getElementId())).executeUpdate(); //$NON-NLS-1$
		final IdObjBranchVersion newId = new IdObjBranchVersion(id.getElementId(), branchId, newVersionId);
		if (po instanceof XmElementDetailPO) {
			em.detach(po);
		}
		em.detach(version);
		version.setId(newId);
		if (po instanceof XmElementDetailPO) {
			final XmElementDetailPO detail = (XmElementDetailPO) po;
			detail.setId(new IdObjBranchVersion(id.getElementId(), branchId, newVersionId));
			detail.setElementVersion(version);
		}
	}

	/**
	 * @param em
	 *            entity manager of the current call (flushed)
	 * @param id
	 *            an element version
	 * @param pickerId
	 *            a picker picking it
	 * @return whether another picker picks the version too
	 */
	public static boolean isPickedByOthers(final EntityManager em, final IdObjBranchVersion id, final long pickerId) {
		final Number count = (Number) em.createNativeQuery(COUNT_OTHER_PICKS).setParameter("e", Long.valueOf(id.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(id.getBranchId())).setParameter("v", Integer.valueOf(id.getVersionId())) //$NON-NLS-1$ //$NON-NLS-2$
				.setParameter("p", Long.valueOf(pickerId)).getSingleResult(); //$NON-NLS-1$
		return count != null && count.longValue() > 0;
	}

	/**
	 * @return the module's version configuration API
	 */
	public static VersionConfigAPILocal versionConfigAPI() {
		try {
			return (VersionConfigAPILocal) new InitialContext().lookup(VERSION_CONFIG_API);
		} catch (final NamingException e) {
			throw new IllegalStateException("The version configuration API is not deployed", e); //$NON-NLS-1$
		}
	}
}
