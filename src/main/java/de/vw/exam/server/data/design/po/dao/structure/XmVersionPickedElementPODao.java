/*
 * Loads the rows that record which element version a picker shows, keyed by the picker–element
 * relation. The entity's own id accessor is the key function, so stored entities and requested
 * keys are matched by that relation object.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;

/** Finds picked elements ({@link XmVersionPickedElementPO}) by picker and element. */
public class XmVersionPickedElementPODao extends AbstractPODao<IdPickerElementRelation, XmVersionPickedElementPO> {

	/** The DAO. */
	public static final XmVersionPickedElementPODao INSTANCE = new XmVersionPickedElementPODao();

	/** Creates the DAO. */
	public XmVersionPickedElementPODao() {
		super(XmVersionPickedElementPO.class, XmVersionPickedElementPO::getId);
	}
}
