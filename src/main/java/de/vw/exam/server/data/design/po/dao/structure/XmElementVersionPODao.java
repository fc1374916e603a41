/*
 * Loads element versions by their element, branch and version key through the shared DAO base,
 * which is given the entity class and a function reading an entity's key. The get method adds a
 * completeness check on top of the base's find and throws NonExistentVersionException for any
 * requested key without a result.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;

import java.util.Collection;
import java.util.Map;

import javax.persistence.EntityManager;

/** Finds element versions ({@link XmElementVersionPO}) by their keys. */
public class XmElementVersionPODao extends AbstractPODao<IdObjBranchVersion, XmElementVersionPO> {

	/** The DAO. */
	public static final XmElementVersionPODao INSTANCE = new XmElementVersionPODao();

	/** Creates the DAO. */
	public XmElementVersionPODao() {
		super(XmElementVersionPO.class, XmElementVersionPO::getId);
	}

	/**
	 * @return the versions, by key
	 * @throws NonExistentVersionException when one of them does not exist
	 */
	public Map<IdObjBranchVersion, XmElementVersionPO> get(final EntityManager em,
			final Collection<IdObjBranchVersion> ids) {
		Map<IdObjBranchVersion, XmElementVersionPO> result = find(em, ids);
		// Keys are checked in the collection's order, so the first missing one is the one
		// reported. Duplicate keys repeat a passing check, and an empty collection never throws.
		for (IdObjBranchVersion id : ids) {
			if (!result.containsKey(id)) {
				throw new NonExistentVersionException(id);
			}
		}
		return result;
	}
}
