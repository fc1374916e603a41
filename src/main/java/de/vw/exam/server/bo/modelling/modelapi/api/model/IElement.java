/*
 * Read view of a model element under the caller's configuration. It separates the unversioned
 * element data (ids, uuid, domain) from the data of the picked version (kind, name, parent,
 * deprecation, detail). ElementImpl, the implementation in this package, returns null or false for
 * the version data when no version is picked, and getDetail there may load data on demand.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A model element as the caller's model configuration sees it: the element itself, the version
 * its version picker picks (if any) and, if loaded, the version's detail.
 */
public interface IElement {

	/**
	 * @return the element id
	 */
	Long getId();

	/**
	 * @return the element id (the id of the persistent objects)
	 */
	Long getPOId();

	/**
	 * @return the element PO
	 */
	XmElementPO getElement();

	/**
	 * In ElementImpl, this is the kind of the picked version, or the element's own kind when no
	 * version is picked.
	 */
	ElementKind getElementKind();

	/**
	 * In ElementImpl this comes from the element, not the version, so it does not change with the
	 * picked version.
	 */
	String getUuid();

	/**
	 * @return the id of the model domain the element belongs to, <code>null</code> outside domains
	 */
	Long getDomainId();

	/**
	 * @return whether the configuration picks a version of the element
	 */
	boolean hasVersion();

	/**
	 * @return whether the detail of the picked version is loaded
	 */
	boolean hasVersionDetail();

	/**
	 * @return the picked version; <code>null</code> if there is none
	 */
	XmElementVersionPO getVersion();

	/**
	 * @return the most specific PO of the picked version: the detail if loaded, else the version
	 */
	IElementVersionPO getIElementVersionPO();

	/**
	 * @return the detail of the picked version, loaded on demand; <code>null</code> for kinds
	 *         without detail or elements without version
	 */
	XmElementDetailPO getDetail();

	/**
	 * @return name of the picked version
	 */
	String getName();

	/**
	 * @return parent id of the picked version
	 */
	Long getParentId();

	/**
	 * @return deprecation flag of the picked version
	 */
	boolean isDeprecated();
}
