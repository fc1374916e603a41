/*
 * Loads version pickers by a Long key through the shared DAO base; the key function wraps the
 * picker's id with Long.valueOf so that it matches the key type.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;

/** Finds version pickers ({@link XmVersionPickerPO}) by id. */
public class XmVersionPickerPODao extends AbstractPODao<Long, XmVersionPickerPO> {

	/** The DAO. */
	public static final XmVersionPickerPODao INSTANCE = new XmVersionPickerPODao();

	/** Creates the DAO. */
	public XmVersionPickerPODao() {
		super(XmVersionPickerPO.class, po -> Long.valueOf(po.getId()));
	}
}
