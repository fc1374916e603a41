/*
 * Group subtype of the shared subject table, loaded for DISCRIMINATOR "G". It adds the CIRCLEID
 * column, which rows of users and circles in the same table do not map and leave empty.
 */
package de.vw.exam.server.data.design.po.authorization;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/** A user group: users (and groups) are its members; it belongs to a user circle. */
@Entity
@DiscriminatorValue("G")
public class XmAuthGroupPO extends XmAuthUserGroupOrCirclePO {

	private static final long serialVersionUID = 1L;

	/** The circle the group belongs to. */
	@Column(name = "CIRCLEID")
	private Integer circleId;

	public Integer getCircleId() {
		return circleId;
	}

	public void setCircleId(final Integer circleId) {
		this.circleId = circleId;
	}
}
