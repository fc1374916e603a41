package de.vw.exam.server.data.design.po.structure;

/**
 * A persistent object that is backed by an element row (XMELMT) with the same id: element
 * versions and their details, version pickers and version configurations.
 */
public interface IWithElementPO {

	/** @return the element row of this object */
	XmElementPO getElement();
}
