/*
 * Maps the test activity table; every stored column comes from the flow base class, and only the
 * implementation kind is fixed here, to an activity diagram.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test activity (XMELMTTESTACTIVITY): a flow implemented by an activity diagram.
 */
@Entity
@Table(name = "XMELMTTESTACTIVITY")
public class XmTestActivityPO extends XmAbstractFlowPO {

	/** A test activity is always implemented by an activity diagram. */
	@Override
	public XmImplementedAsKind getImplementedAs() {
		// A constant answer, so no column or setter backs this kind and it cannot change per row.
		return XmImplementedAsKind.ACTIVITY_DIAGRAM;
	}
}
