/*
 * Loads branches by an Integer key through the shared DAO base; the key function boxes the
 * branch's id with Integer.valueOf so that it matches that key type.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;

/** Finds branches ({@link XmVersionBranchPO}) by id. */
public class XmVersionBranchPODao extends AbstractPODao<Integer, XmVersionBranchPO> {

	/** The DAO. */
	public static final XmVersionBranchPODao INSTANCE = new XmVersionBranchPODao();

	/** Creates the DAO. */
	public XmVersionBranchPODao() {
		super(XmVersionBranchPO.class, po -> Integer.valueOf(po.getId()));
	}
}
