/*
 * DAO for users. Key lookups come from AbstractPODao with the int id boxed as Integer, and getAll
 * adds one JPQL query over all users sorted by name.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

import java.util.List;

import javax.persistence.EntityManager;

/** Finds users ({@link XmAuthUserPO}). */
public class XmAuthUserPODao extends AbstractPODao<Integer, XmAuthUserPO> {

	/** Creates the DAO. */
	public XmAuthUserPODao() {
		super(XmAuthUserPO.class, po -> Integer.valueOf(po.getId()));
	}

	/** @return all users, ordered by name */
	public List<XmAuthUserPO> getAll(final EntityManager em) {
		return em.createQuery("SELECT U FROM XmAuthUserPO U ORDER BY U.name", XmAuthUserPO.class).getResultList();
	}
}
