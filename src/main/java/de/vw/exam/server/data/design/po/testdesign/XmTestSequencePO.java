/*
 * Maps the test sequence table; all stored columns come from the flow base class, and only the
 * implementation kind is fixed here, to a sequence diagram.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test sequence (XMELMTTESTSEQUENCE): a flow implemented by a sequence diagram.
 */
@Entity
@Table(name = "XMELMTTESTSEQUENCE")
public class XmTestSequencePO extends XmAbstractFlowPO {

	/** A test sequence is always implemented by a sequence diagram. */
	@Override
	public XmImplementedAsKind getImplementedAs() {
		// A constant answer, so no column or setter backs this kind and it cannot change per row.
		return XmImplementedAsKind.SEQUENCE_DIAGRAM;
	}
}
