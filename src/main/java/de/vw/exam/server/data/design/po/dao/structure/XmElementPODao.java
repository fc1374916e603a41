/*
 * DAO for elements keyed by Long. INSTANCE is a shared instance, though the public constructor
 * still allows more.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.structure.XmElementPO;

/** Finds elements ({@link XmElementPO}) by id. */
public class XmElementPODao extends AbstractPODao<Long, XmElementPO> {

	/** The DAO. */
	public static final XmElementPODao INSTANCE = new XmElementPODao();

	/** Creates the DAO. */
	public XmElementPODao() {
		super(XmElementPO.class, po -> Long.valueOf(po.getId()));
	}
}
