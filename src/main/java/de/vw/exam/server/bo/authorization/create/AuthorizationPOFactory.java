/*
 * Builds authorization relation objects that carry only their composite id. Nothing is stored, so
 * the caller must persist them. The id field order matches the queries in AuthAccess: for
 * memberships and administration relations the member or manager is fromId and the group or circle
 * is toId; for domain-circle relations the domain comes first.
 */
package de.vw.exam.server.bo.authorization.create;

import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.types.IdAuthRelation;
import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.shared.ws1.basetypes.AuthRight;

/**
 * Creates (not yet stored) relation objects of the authorization data.
 */
public final class AuthorizationPOFactory {

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private AuthorizationPOFactory() {
		// static factory
	}

	/**
	 * @param right the data right
	 * @param subjectId the user, group or circle holding it
	 * @param elementId the element it holds it on (with its children)
	 * @return the new right
	 */
	public static XmAuthRelUser2ElementPO createXmAuthRelUser2ElementPO(final AuthRight right, final int subjectId,
			final long elementId) {
		XmAuthRelUser2ElementPO po = new XmAuthRelUser2ElementPO();
		// AuthAccess queries this id by subjectId, rightImpl and elementId. A right on elementId
		// counts for every element below it.
		po.setId(new IdUserElementRelation(subjectId, right, elementId));
		return po;
	}

	/**
	 * @param memberId the user or group that becomes member
	 * @param groupOrCircleId the group or circle
	 * @return the new membership
	 */
	public static XmAuthRelUser2GroupPO createXmAuthRelUser2GroupPO(final int memberId, final int groupOrCircleId) {
		XmAuthRelUser2GroupPO po = new XmAuthRelUser2GroupPO();
		// The member becomes fromId and the group or circle becomes toId, the direction in which
		// findMembership walks them.
		po.setId(new IdAuthRelation(memberId, groupOrCircleId));
		return po;
	}

	/**
	 * @param managerId the user or group that becomes manager
	 * @param groupOrCircleId the group or circle it manages
	 * @return the new administration relation
	 */
	public static XmAuthRelAdmin2GroupPO createXmAuthRelAdmin2GroupPO(final int managerId, final int groupOrCircleId) {
		XmAuthRelAdmin2GroupPO po = new XmAuthRelAdmin2GroupPO();
		// Same key shape as a membership, but in the administration table: fromId manages toId.
		po.setId(new IdAuthRelation(managerId, groupOrCircleId));
		return po;
	}

	/**
	 * @param domainId the model domain
	 * @param circleId the user circle that sees it
	 * @return the new relation
	 */
	public static XmAuthRelDomain2CirclePO createXmAuthRelDomain2CirclePO(final long domainId, final int circleId) {
		XmAuthRelDomain2CirclePO po = new XmAuthRelDomain2CirclePO();
		// The domain becomes fromId and the circle becomes toId, matching findCirclesOfModelDomain
		// and findModelDomainsOfCircle.
		po.setId(new IdDomainCircleRelation(domainId, circleId));
		return po;
	}
}
