/*
 * Wraps an element PO together with the version picked for it and, when known, that version's
 * detail. The constructor accepts either a version or a detail and derives the version from a
 * detail, so both paths end with a consistent version and an optional detail. Kind, name, parent
 * and deprecation come from the version when one is picked, while id, uuid and domain always come
 * from the element. getDetail loads a missing detail through the session's current entity manager
 * on first use and caches it in the only mutable field.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * An element with the version picked for it (or none) and the version's detail. A detail that was
 * not loaded with the element is loaded through the current entity manager when it is asked for.
 */
public class ElementImpl implements IElement {

	private final XmElementPO element;
	private final XmElementVersionPO version;
	/**
	 * Not final, because getDetail fills it lazily.
	 */
	private XmElementDetailPO detail;

	/**
	 * @param versionOrDetail an element version or a detail PO
	 */
	public ElementImpl(IElementVersionPO versionOrDetail) {
		// Takes the element from the given version or detail, so a null argument fails here,
		// unlike with the two-argument constructor.
		this(versionOrDetail.getElement(), versionOrDetail);
	}

	/**
	 * @param element the element
	 * @param versionOrDetail the picked version or its detail, <code>null</code> if none is picked
	 */
	public ElementImpl(XmElementPO element, IElementVersionPO versionOrDetail) {
		this.element = element;
		// A detail is checked first because it carries its version; anything else, null included,
		// is treated as a version, so null means that no version is picked.
		if (versionOrDetail instanceof XmElementDetailPO) {
			this.detail = (XmElementDetailPO) versionOrDetail;
			this.version = this.detail.getElementVersion();
		} else {
			this.detail = null;
			this.version = (XmElementVersionPO) versionOrDetail;
		}
	}

	@Override
	public Long getId() {
		return element.getId();
	}

	@Override
	public Long getPOId() {
		return element.getId();
	}

	@Override
	public XmElementPO getElement() {
		return element;
	}

	@Override
	public ElementKind getElementKind() {
		// The version's kind wins; without a version, the element's own kind is used.
		return version != null ? version.getElementKind() : element.getElementKind();
	}

	@Override
	public String getUuid() {
		return element.getUuid();
	}

	@Override
	public Long getDomainId() {
		return element.getDomainId();
	}

	@Override
	public boolean hasVersion() {
		return version != null;
	}

	@Override
	public boolean hasVersionDetail() {
		// True when a detail is already present or the element kind maps to a detail class at all;
		// the second case is what lets getDetail decide to load.
		return version != null && (detail != null || MapElementKindToPODao.hasDetail(getElementKind()));
	}

	@Override
	public XmElementVersionPO getVersion() {
		return version;
	}

	@Override
	public IElementVersionPO getIElementVersionPO() {
		if (version == null) {
			return null;
		}
		// Calls getDetail, so this can trigger the lazy load.
		XmElementDetailPO d = getDetail();
		return d != null ? d : version;
	}

	@Override
	public XmElementDetailPO getDetail() {
		// Loads only while detail is still null; a find that returns null leaves it null, so the
		// next call tries again.
		if (detail == null && hasVersionDetail()) {
			@SuppressWarnings("unchecked")
			Class<? extends XmElementDetailPO> detailClass = (Class<? extends XmElementDetailPO>) MapElementKindToPODao
					.getPOClass(getElementKind());
			// Looks up the class mapped for the element kind by the version's id, in the entity
			// manager of the current caller context's session.
			detail = ExamEntityManagerProvider.getInstance(CallerContext.getSessionIdWithModel())
					.getCurrentEntityManager().find(detailClass, version.getId());
		}
		return detail;
	}

	@Override
	public String getName() {
		return version != null ? version.getName() : null;
	}

	@Override
	public Long getParentId() {
		return version != null ? version.getParentId() : null;
	}

	@Override
	public boolean isDeprecated() {
		return version != null && version.isDeprecated();
	}

	@Override
	public String toString() {
		// Uses getElementKind and getName but never getDetail, so printing an element triggers no
		// load.
		return getElementKind() + " " + getPOId() + (version != null ? " '" + getName() + "'" : " (no version)");
	}
}
